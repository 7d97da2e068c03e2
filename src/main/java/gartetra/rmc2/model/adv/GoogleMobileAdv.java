/*
 * Builds a Google publisher ad view from an ad unit id and a list of size strings, which Gson can
 * fill from an "ad-unit" key. The size strings are parsed into AdSize values, and any that fail to
 * parse are dropped. The composeAdView overloads all lead to the full version. It adds the view to
 * the container, starts the load, and hides the ad until a callback arrives. On success it shows
 * the ad and reports true to the optional listener; on failure it keeps the ad hidden and reports
 * false.
 */
package gartetra.rmc2.model.adv;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import gartetra.rmc2.R;
import gartetra.rmc2.utils.AdvUtils;

public class GoogleMobileAdv implements Serializable {

    @SerializedName("ad-unit")
    private String adUnit;
    private ArrayList<String> availableSizes;

    public interface AdvLoadListener {
        void onAdvLoaded(Boolean isLoaded);
    }

    public GoogleMobileAdv(String adUnit, ArrayList<String> availableSizes){
        this.adUnit = adUnit;
        this.availableSizes = availableSizes;
    }

    public String getAdUnit() {
            return adUnit;
    }

    /**
     * Returns an empty array for a null or empty list; for example ["{320,50}", "bad"] yields a
     * single 320x50 size.
     */
    public AdSize[] getAvailableSizes() {
        if(availableSizes == null)
            return new AdSize[0];
        else if (availableSizes.size() == 0)
            return new AdSize[0];
        else {
            ArrayList<AdSize> adsizes = new ArrayList<>();
            for(String size:availableSizes){
                AdSize sizetoadd = convertStringToAdSize(size);
                if(sizetoadd != null)
                    adsizes.add(sizetoadd);
            }
            AdSize finalSizes[] = new AdSize[adsizes.size()];
            for(int i = 0; i<adsizes.size(); i++){
                finalSizes[i] = adsizes.get(i);
            }
            return  finalSizes;
        }
    }

    // Parses sizes written as "{width,height}"; returns null when the format is not valid.
    private static AdSize convertStringToAdSize(String size){
        // Example: "{300,250}" becomes "300,250" and then [300, 250]. Only the first two parts are
        // used, so "{1,2,3}" gives 1x2. "{1,}" splits to just ["1"], and the resulting index error
        // is caught and gives null, as does any non-numeric part.
        if(size.contains("{") && size.contains("}") && size.contains(",")) {
            String preCleaning = size.replace("{", "").replace("}", "");
            String data[] = preCleaning.split(",");
            try {
                return new AdSize(Integer.parseInt(data[0]), Integer.parseInt(data[1]));
            }catch (Exception e){
                return null;
            }
        }

        return null;
    }

    public enum Sections {
        video, rep, rit, fotogallerie
    }

    /**
     * Uses non-interstitial, non-detail mode.
     */
    public static void composeAdView(Context context, final ViewGroup container, final GoogleMobileAdv adv, String adviewId, final AdvLoadListener listener){
        composeAdView(context, container, adv, adviewId, false, false, listener);
    }

    /**
     * Interstitial is always false here; only the detail flag is passed through.
     */
    public static void composeAdView(Context context, final ViewGroup container, final GoogleMobileAdv adv, String adviewId, Boolean isDetail, final AdvLoadListener listener){
        composeAdView(context, container, adv, adviewId, false, isDetail, listener);
    }

    public static void composeAdView(Context context, final ViewGroup container,
                                     final GoogleMobileAdv adv, String adviewId,
                                     final Boolean isInterstitial,
                                     final Boolean isDetail,
                                     final AdvLoadListener listener){
        // A null or empty ad unit adds no view and never calls the listener.
        if(!TextUtils.isEmpty(adv.getAdUnit())){
            final PublisherAdView adView = new PublisherAdView(context);
            PublisherAdRequest adRequest = AdvUtils.Companion.getPublisherAdRequest(null, adviewId);
            adView.setAdUnitId(adv.getAdUnit());
            adView.setAdSizes(adv.getAvailableSizes());
            // The view must be in the container before the lines below, because the layout params
            // they read and change are set when it is added.
            container.addView(adView);
            adView.loadAd(adRequest);
            // Non-interstitial ads get the double padding above and below, except the ad unit
            // matching AdvUtils' banner, which gets zero.
            if(!isInterstitial) {
                Integer padding;
                padding = context.getResources().getDimensionPixelSize(R.dimen.padding_double);
                if (adv.adUnit.equals(AdvUtils.Companion.getBANNER().adUnit))
                    padding = 0;
                ((ViewGroup.MarginLayoutParams) adView.getLayoutParams()).setMargins(0, padding, 0, padding);
            }
            adView.setVisibility(View.VISIBLE);
            adView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Interstitials fill the container's height; other ads wrap their content.
            adView.getLayoutParams().height = isInterstitial?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT;

            // Until the load finishes, detail mode hides the ad view, while other modes shrink the
            // container to a height of 1 pixel.
            if(isDetail)
                adView.setVisibility(View.GONE);
            else
                container.getLayoutParams().height = 1;

            // Each callback restores or keeps the hidden state chosen above, depending on the same
            // detail flag.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if(isDetail)
                        adView.setVisibility(View.GONE);
                    else {
                        container.getLayoutParams().height = 1;
                    }
                    if(listener != null)
                        listener.onAdvLoaded(false);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if(isDetail)
                        adView.setVisibility(View.VISIBLE);
                    else
                        container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    if(listener != null)
                    listener.onAdvLoaded(true);
                }
            });

        }
    }
}
