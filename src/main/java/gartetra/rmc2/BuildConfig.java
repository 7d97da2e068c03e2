package gartetra.rmc2;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bitdrome.rmc2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "6.2.3";
  public static final Date BUILD_TIME = new Date(1631778073406L);
}
