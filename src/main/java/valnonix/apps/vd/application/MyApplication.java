/*
 * Application subclass that stores itself in a static field when constructed, so code without a
 * Context, such as the preference helpers, can reach it through getInstance. onCreate sets the log
 * tag and turns off HTTP keep-alive. It also registers this object with its own start/stop
 * tracker, notifies the download service client and initializes mobile ads. The first-start and
 * last-stop callbacks resume or pause WebView timers and update the visibility flag. Shared
 * preferences, the media scanner and the banner ad policy are each created on first request and
 * then cached.
 */
package valnonix.apps.vd.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import valnonix.apps.ads.MobileAdsInitializer;
import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.lifecycle.ActivityStatus;
import valnonix.apps.lifecycle.LifecycleTracker;
import valnonix.apps.lifecycle.StartStopTracker;
import valnonix.apps.logging.Logger;
import valnonix.apps.mediastore.MediaScanner;
import valnonix.apps.webview.WebViewTimers;
import valnonix.apps.vd.R;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.download.DownloadServiceClient;

public class MyApplication extends Application implements ActivityStatus, StartStopTracker.Listener {

    private static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Set in the constructor, which Android runs before onCreate and before any component, so
     * getInstance throws only if called earlier.
     */
    private static MyApplication instance;

    private LifecycleTracker lifecycleDispatcher;
    private SharedPreferences prefs;
    private MediaScanner mediaScanner;
    private AdPlacementPolicy bannerAd;

    private boolean foreground = true;
    private boolean adsShown = false;

    public MyApplication() {
        instance = this;
    }

    public static MyApplication getInstance() {
        if (instance == null) {
            throw new RuntimeException("Application instance is null");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.setTag("VD_");
        // Process-wide property that stops HttpURLConnection from reusing connections.
        System.setProperty("http.keepAlive", "false");

        // Creates the lifecycle tracker on first use and registers this object, so its
        // onFirstStart and onLastStop receive the tracker's callbacks.
        addForegroundListener(this);
        foreground = true;
        adsShown = false;

        new DownloadServiceClient().onApplicationStart();

        MobileAdsInitializer
                .getInstance()
                .initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    @Override
    public void onFirstStart() {
        Logger.error(TAG, "### ENTERING FOREGROUND ###");
        // WebView timers are process-wide, so they are resumed once, when the first activity
        // starts.
        WebViewTimers.resumeTimers(this);
        new DownloadServiceClient().onApplicationEnterForeground();
        foreground = true;
    }

    @Override
    public void onLastStop() {
        Logger.error(TAG, "### ENTERING BACKGROUND ###");
        // Pausing at the last stop halts WebView timers while no activity is started. Clearing
        // foreground makes isVisible report false.
        WebViewTimers.pauseTimers(this);
        foreground = false;
    }

    @Override
    public boolean isVisible() {
        return foreground;
    }

    @Override
    public boolean isForeground() {
        return adsShown;
    }

    public void setAdsShown(boolean shown) {
        adsShown = shown;
    }

    public void addForegroundListener(StartStopTracker.Listener listener) {
        if (lifecycleDispatcher == null) {
            lifecycleDispatcher = new LifecycleTracker(this);
        }
        lifecycleDispatcher.register(listener);
    }

    /**
     * Without a tracker nothing was registered, so there is nothing to remove.
     */
    public void removeForegroundListener(StartStopTracker.Listener listener) {
        if (lifecycleDispatcher == null) {
            return;
        }
        lifecycleDispatcher.unregister(listener);
    }

    /**
     * Built on the first call and reused afterwards.
     */
    public AdPlacementPolicy getBannerAd() {
        if (bannerAd == null) {
            bannerAd = new BannerAd(this);
        }
        return bannerAd;
    }

    public MediaScanner getMediaScanner() {
        if (mediaScanner == null) {
            // GalleryUpdateCheck reads Settings on every isEnabled call, so the scanner follows
            // the current setting.
            mediaScanner = new MediaScanner(this, new GalleryUpdateCheck());
        }
        return mediaScanner;
    }

    /**
     * Default shared preferences, cached after the first call. AdBlockPreferences and
     * MinerBlockPreferences build their stores from this.
     */
    public SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }

    /**
     * Supplies the layout and ad unit id that AdPlacementPolicy needs for the banner placement.
     */
    private static class BannerAd extends AdPlacementPolicy {

        public BannerAd(Context context) {
            super(context);
        }

        /**
         * Ads for this placement are personalized whenever the personalize-ads setting is on.
         */
        @Override
        protected boolean isPersonalizationEnabled() {
            return Settings.isPersonalizeAds();
        }

        @Override
        public int getBannerLayout() {
            return R.layout.banner_adview_admob;
        }

        @Override
        public String getAdUnitId() {
            return "ca-app-pub-0000000000000000/0000000000";
        }
    }

    private static class GalleryUpdateCheck implements MediaScanner.Enabler {

        @Override
        public boolean isEnabled() {
            return Settings.isUpdateGallery();
        }
    }
}
