#!/bin/bash
# Called by Maven (generate-sources). Puts AAR classes on the class path, runs aapt,
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$1"                                    # project basedir
APP_PKG=$2                                 # manifest package (R package of the app)
EXTRA_APP_PKGS=$3                          # ':'-separated extra app R packages
ANDROID_ALL=$4                             # android-all jar (provided dependency)
WIKI_API_BASEURL=$5                        # string resource wiki_api_baseurl (build property wiki.api.baseurl)
FW=/usr/share/android-framework-res/framework-res.apk
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# unzip each AAR copied by maven-dependency-plugin into target/aar/<scope>/<name>/
for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done
# aapt (v1) cannot read two things aapt2-era AARs contain:
#  <id name="x"/>  -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/> inside declare-styleable -> drop the format
#  forward refs "@id/x" (aapt2 accepts them, aapt fails) -> "@+id/x"
# The app's own res is processed the same way, in a copy: target/app-res
rm -rf $T/app-res; cp -r src/main/res $T/app-res
cat > $T/app-res/values/build_props.xml <<X
<resources><string name="wiki_api_baseurl" translatable="false">$WIKI_API_BASEURL</string></resources>
X
find $T/aar/main/*/res $T/app-res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
find $T/aar/main $T/app-res -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
RES=(); PKGS="$EXTRA_APP_PKGS"
for d in $T/aar/main/*/; do
  # com.android.support.* AARs (unzipped after androidx.* - glob order) repeat ~50 classes that androidx
  # core/versionedparcelable/browser also ship (android/support/v4/os/ResultReceiver, IconCompatParcelizer,
  # android/support/customtabs/ICustomTabs*, androidx/browser/browseractions/*): -n keeps the androidx copies.
  case "$(basename "$d")" in com.android.support.*) UZ=-qn;; *) UZ=-qo;; esac
  [ -f "$d/classes.jar" ] && unzip $UZ "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip $UZ "$j" -d $T/classes ; done
  # legacy com.android.support / android.arch AARs (needed only by OneSignal 3.x's android.support.*
  # classes) declare the same attrs as their androidx successors with other formats -> aapt "Attribute ...
  # already defined with incompatible format". Use their classes only; their R classes are still generated
  # (package added to --extra-packages) from the androidx copies of the same resources.
  case "$(basename "$d")" in com.android.support.*|android.arch.*) ;; *) [ -d "$d/res" ] && RES+=(-S "$d/res");; esac
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
# AARs only on the test class path (e.g. androidx.test:monitor from Robolectric)
for d in $T/aar/test/*/; do
  [ -d "$T/aar/main/$(basename "$d")" ] && continue
  # androidx.test:monitor 1.8.0 carries a metadata-1.9 .kotlin_module that kotlinc 1.7 rejects
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*.kotlin_module' || [ $? -eq 11 ]; }
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/test-classes ; done
done
PKGS=$(echo "$PKGS" | tr ':' '\n' | grep -v -x "$APP_PKG" | sort -u | paste -sd:)

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I $FW -S $T/app-res "${RES[@]}" "${ASSETS[@]}" \
  -J $T/generated-sources/r --extra-packages "$PKGS" \
  -F $T/resources.ap_

# Kotlin <= 1.7 (last with android-extensions) rejects android-all 15's META-INF/*.kotlin_module
# (metadata 1.9): give kotlinc a copy without them.
if [ ! -f $T/android-all-kotlinc.jar ]; then
  cp "$ANDROID_ALL" $T/android-all-kotlinc.jar.tmp
  zip -q -d $T/android-all-kotlinc.jar.tmp 'META-INF/*.kotlin_module'
  mv $T/android-all-kotlinc.jar.tmp $T/android-all-kotlinc.jar
fi

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
P
