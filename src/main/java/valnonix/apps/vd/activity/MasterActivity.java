/*
 * Hosts three content containers (browser, file storage and downloads) in one frame and swaps
 * between them from the left navigation drawer, from the "APP_START_VIEW" intent extra, or from
 * the back and menu keys. switchView pauses and stops the outgoing container and creates, starts
 * and resumes the incoming one, checking its state before each step. The activity's own start,
 * resume, pause and stop are then forwarded to whichever container is current. A right drawer is
 * lent to containers through public lock, unlock, set and clear methods, and every switch locks
 * it. Preference changes, permission results and activity results are routed back to containers or
 * settings, and app-wide foreground changes add or drop the adblock error receiver.
 */
package valnonix.apps.vd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.device.DeviceInfo;
import valnonix.apps.device.permission.PermissionRequester;
import valnonix.apps.files.FileUtils;
import valnonix.apps.intent.IntentHelper;
import valnonix.apps.lifecycle.StartStopTracker;
import valnonix.apps.newapp.NewAppDialog;
import valnonix.apps.ratings.RateUsPrefs;
import valnonix.apps.files2.FileDeleter;
import valnonix.apps.a.ui.ActionBarHelper;
import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.ui.util.callback.ActivityResultRouter;
import valnonix.apps.vd.R;
import valnonix.apps.vd.adblock.AdBlockManager;
import valnonix.apps.vd.adblock.MinerBlockManager;
import valnonix.apps.vd.adblock.broadcast.AdblockIntents;
import valnonix.apps.vd.adblock.broadcast.ReceiverRegistrar;
import valnonix.apps.vd.ads.InterstitialAds;
import valnonix.apps.vd.ads.MarketAppHelper;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db.DbHelper;
import valnonix.apps.vd.helpers.AlbumPath;
import valnonix.apps.vd.helpers.IntentLauncher;
import valnonix.apps.vd.helpers.YoutubeTutorial;
import valnonix.apps.vd.cache3.BookmarkItem;
import valnonix.apps.vd.notification.NewVersionNotifier;
import valnonix.apps.vd.progress.ProgressBarController;
import valnonix.apps.vd.progress.ProgressListener;
import valnonix.apps.vd.viewcontainer.ContentView;
import valnonix.apps.vd.viewcontainer.delegate.DelegatingDownloadViewContainer;
import valnonix.apps.vd.viewcontainer.delegate.MasterViewContainer;
import valnonix.apps.vd.viewcontainer.delegate.StorageViewContainer;

public class MasterActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityResultRouter,
        StartStopTracker.Listener {

    private MasterViewContainer browserView;
    private StorageViewContainer fileView;
    private DelegatingDownloadViewContainer downloadView;

    /**
     * Container whose view fills contentFrame and which receives lifecycle and menu callbacks;
     * assigned only by switchView, first during onCreate.
     */
    private ContentView currentView;

    private ToolbarHolder toolbar;
    private ProgressListener progressIndicator;
    private FrameLayout contentFrame;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView leftDrawer;
    private NavigationView rightDrawer;
    private ListView drawerList;
    /**
     * Always replaced together with the adapter, so a click position indexes the same list the
     * adapter's rows were built from.
     */
    private List<MenuEntry> menuItems;


    private PermissionRequester permissionHelper;
    private NewVersionNotifier updateChecker;

    /**
     * Created lazily on the first app-wide foreground and reused on later ones.
     */
    private ReceiverRegistrar adblockErrorRegistrar;

    /**
     * Request code to callback for dispatch; a second dispatch with the same code replaces the
     * earlier callback, and each entry is removed once its result arrives.
     */
    private Map<Integer, ResultCallback> pendingResults = new HashMap<>();

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the start-view extra; an unrecognised or missing value switches to the browser,
        // which is a no-op if it is already current.
        handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_activity);

        // Cleared here and again after onStart loads the interstitial; only the exit action sets
        // it to true, just before finish.
        MyApplication.getInstance().setAdsShown(false);

        // Opens the database on a background thread, so the rest of onCreate does not wait for it.
        initDatabase();
        // Must run before initDrawers, because buildMenuItems asks updateChecker whether to add
        // the new-version entry.
        initUpdateChecker();
        initToolbar();
        initProgressIndicator();
        ActionBarHelper.setupWithTitle(getSupportActionBar());
        // The containers take toolbar and progressIndicator, so initToolbar and
        // initProgressIndicator must come first.
        initViewContainers();
        initDrawers();
        // Needs contentFrame and rightDrawer from initDrawers, since switchView locks the right
        // drawer and fills the frame.
        showStartView();
        initPermissions();

        registerPreferenceListener();

        // Relies on permissionHelper from initPermissions and on drawerLayout, both set above.
        handleFirstRun();
        createRootDirectory();

        new AdBlockManager().initialize();
        new MinerBlockManager().initialize();

        InterstitialAds.resetDelay();

        // Subscribes to onFirstStart and onLastStop for the whole app; removed again in onDestroy.
        MyApplication.getInstance().addForegroundListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toolbar's drawer indicator in line with the drawer state after any restored
        // state is applied.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        InterstitialAds.load();
        MyApplication.getInstance().setAdsShown(false);

        showUpdateDialog();
        // Forwarded only when the container reports the state that precedes starting, the same
        // check activateCurrentView makes.
        if (currentView != null && currentView.isCreated()) {
            currentView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentView != null && currentView.isStarted()) {
            currentView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentView != null && currentView.isResumed()) {
            currentView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (currentView != null && currentView.isStarted()) {
            currentView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialAds.release();
        // Every container is destroyed here, including ones never shown; the isDestroyed checks
        // keep each from being destroyed twice.
        if (!browserView.isDestroyed()) browserView.onDestroy();
        if (!fileView.isDestroyed()) fileView.onDestroy();
        if (!downloadView.isDestroyed()) downloadView.onDestroy();

        MyApplication.getInstance().removeForegroundListener(this);
        // Pairs with registerPreferenceListener called from onCreate.
        MyApplication.getInstance().getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called when the whole app comes to the foreground, not per activity, so adblock broadcasts
     * are received only while some screen is visible.
     */
    @Override
    public void onFirstStart() {
        registerAdblockErrorReceiver();
        if (currentView != null) currentView.onShown();
    }

    @Override
    public void onLastStop() {
        unregisterAdblockErrorReceiver();
        if (currentView != null) currentView.onHidden();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed to toggle the drawers instead of opening an options
        // menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleNavigationDrawer();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes entirely from the current container; updateToolbar invalidates it on each
        // switch so the new container rebuilds it.
        return currentView.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled before drawerToggle, so a tap goes through toggleNavigationDrawer and
        // its lock check.
        if (item.getItemId() == android.R.id.home) {
            toggleNavigationDrawer();
            return true;
        }
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return currentView.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the right drawer first, then the left, then lets the container consume it,
        // and otherwise opens the left drawer. It never falls through to super, so back alone does
        // not finish the activity.
        if (drawerLayout.isDrawerVisible(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
        } else if (drawerLayout.isDrawerVisible(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else if (currentView.onBackPressed()) {
            return;
        } else {
            drawerLayout.openDrawer(leftDrawer);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        currentView.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void dispatch(Intent intent, int requestCode, ResultCallback callback) {
        // The callback is stored before starting, so onActivityResult can find it under the same
        // request code.
        pendingResults.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for codes not stored by dispatch are ignored here. The entry is removed before
        // the callback runs, so a callback that dispatches again with the same code keeps its new
        // entry.
        if (pendingResults.containsKey(requestCode)) {
            ResultCallback callback = pendingResults.get(requestCode);
            pendingResults.remove(requestCode);
            callback.onResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled; on a grant, ensureDownloadDirectory may move the
        // download root.
        if (permissionHelper.isStorageRequestCode(requestCode)) {
            if (permissionHelper.isGranted(grantResults)) {
                ensureDownloadDirectory();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The user-agent key updates the browser; both the root key and the path-display key reset
        // the file container to the configured root.
        if (key.equals("browserUserAgent")) {
            browserView.applyUserAgent();
        } else if (key.equals("downloadDirectoryRoot")) {
            fileView.setPath(Settings.getDownloadDirectoryRoot());
        } else if (key.equals("fileShowCurrentFilePath")) {
            fileView.setPath(Settings.getDownloadDirectoryRoot());
        }
    }

    public void lockDrawers() {
        // No gravity argument, so both drawers are locked closed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawers() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public boolean areDrawersLocked() {
        // True only when neither drawer is unlocked. Locking just the right drawer, as switchView
        // does, leaves this false, so the left drawer can still be toggled.
        return drawerLayout.getDrawerLockMode(leftDrawer) != DrawerLayout.LOCK_MODE_UNLOCKED &&
                drawerLayout.getDrawerLockMode(rightDrawer) != DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    public void openRightDrawer() {
        drawerLayout.openDrawer(rightDrawer);
    }

    public void closeRightDrawer() {
        drawerLayout.closeDrawer(rightDrawer);
    }

    /**
     * Closes a visible left drawer first, then flips the right one.
     */
    public void toggleDrawers() {
        if (drawerLayout.isDrawerVisible(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        }
        if (drawerLayout.isDrawerVisible(rightDrawer)) {
            closeRightDrawer();
        } else {
            openRightDrawer();
        }
    }

    public void lockRightDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
    }

    public void unlockRightDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightDrawer);
    }

    public void setRightDrawerView(View view) {
        // Adds on top of any existing children; clearRightDrawer removes them.
        rightDrawer.addView(view);
    }

    public void clearRightDrawer() {
        rightDrawer.removeAllViews();
    }


    private void initToolbar() {
        toolbar = new ToolbarHolder(findViewById(R.id.toolbarContainer));
        setSupportActionBar(toolbar.getToolbar());
    }

    private void initProgressIndicator() {
        progressIndicator = new ProgressBarController(
                (ProgressBar) findViewById(R.id.toolbarProgressBar));
    }

    private void initDrawers() {
        drawerLayout = (DrawerLayout) findViewById(R.id.menuDrawer);
        contentFrame = (FrameLayout) drawerLayout.findViewById(R.id.contentFrame);

        // The toggle supplies the toolbar's drawer indicator and follows drawer events through the
        // listener added next.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar.getToolbar(),
                R.string.menuDrawerOpen, R.string.menuDrawerClose);
        drawerLayout.addDrawerListener(drawerToggle);
        // Replaces the toggle's own navigation click, so taps also respect the drawer lock check.
        toolbar.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNavigationDrawer();
            }
        });

        leftDrawer = (NavigationView) drawerLayout.findViewById(R.id.leftMenuDrawer);
        rightDrawer = (NavigationView) drawerLayout.findViewById(R.id.rightMenuDrawer);
        initMainMenuItems();
        initFooterItems();
    }

    private void initMainMenuItems() {
        // Menu entries are rebuilt from current conditions each time; see buildMenuItems.
        menuItems = buildMenuItems();

        drawerList = (ListView) leftDrawer.findViewById(R.id.leftDrawerList);
        drawerList.setAdapter(new MenuAdapter(menuItems, getLayoutInflater()));
        drawerList.setOnItemClickListener(new MenuItemClickListener());
    }

    private void refreshMenuItems() {
        // Called when the update dialog is shown, so a newly found app version adds its drawer
        // entry.
        menuItems = buildMenuItems();
        drawerList.setAdapter(new MenuAdapter(menuItems, getLayoutInflater()));
    }

    private List<MenuEntry> buildMenuItems() {
        // Three fixed entries plus up to three conditional ones, so at most six entries.
        List<MenuEntry> items = new ArrayList<>(8);

        items.add(new MenuEntry(R.drawable.ic_menu_browser, R.string.initEntryBrowser,
                new BrowserMenuItem()));
        items.add(new MenuEntry(R.drawable.ic_menu_files, R.string.initEntryFiles,
                new FilesMenuItem()));
        items.add(new MenuEntry(R.drawable.ic_menu_downloads, R.string.initEntryDownloads,
                new DownloadsMenuItem()));
        // Each conditional entry is re-evaluated on every rebuild: a newer app version, a pending
        // rating prompt, or the promoted app not being installed.
        if (updateChecker.hasNewApp()) {
            items.add(new MenuEntry(R.drawable.ic_menu_new_app_version, R.string.initEntryNewAppVersion,
                    new NewVersionMenuItem()));
        }
        if (new RateUsPrefs(this).shouldPromptRating()) {
            items.add(new MenuEntry(R.drawable.ic_menu_rate_us, R.string.initEntryRateUsVersion,
                    new RateUsMenuItem()));
        }
        if (MarketAppHelper.isAppNotInstalled()) {
            items.add(new MenuEntry(R.drawable.ic_menu_inhause_ad, R.string.initEntryIvdAd,
                    new AdMenuItem()));
        }
        return items;
    }

    private void initFooterItems() {
        // The footer listeners are also DrawerActions, so each closes the left drawer after
        // acting.
        leftDrawer.findViewById(R.id.leftDrawerShareFooterItem).setOnClickListener(new ShareClickListener());
        leftDrawer.findViewById(R.id.leftDrawerTutorialFooterItem).setOnClickListener(new TutorialClickListener());
        leftDrawer.findViewById(R.id.leftDrawerSettingsFooterItem).setOnClickListener(new SettingsClickListener());
        leftDrawer.findViewById(R.id.leftDrawerExitFooterItem).setOnClickListener(new ExitClickListener());
    }

    private void initViewContainers() {
        browserView = new MasterViewContainer(this, toolbar, progressIndicator);
        fileView = new StorageViewContainer(this, toolbar, true);
        downloadView = new DelegatingDownloadViewContainer(this);
    }

    private void showStartView() {
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        // The first matching value wins; for example "SHOW_FILE_VIEW_PARAM" picks fileView, and
        // any other value or none picks browserView.
        if (hasStartViewExtra(intent, "SHOW_BROWSER_VIEW_PARAM")) {
            switchView(browserView);
        } else if (hasStartViewExtra(intent, "SHOW_FILE_VIEW_PARAM")) {
            switchView(fileView);
        } else if (hasStartViewExtra(intent, "SHOW_DOWNLOAD_VIEW_PARAM")) {
            switchView(downloadView);
        } else {
            switchView(browserView);
        }
    }

    private void switchView(ContentView view) {
        // Reselecting the current container does nothing, so it is not paused, resumed or
        // re-added.
        if (view == currentView) {
            return;
        }
        // The outgoing container is paused and stopped but not destroyed, so it keeps its state
        // until onDestroy.
        deactivateCurrentView();
        // The right drawer is locked on every switch; a container that needs it has to unlock it
        // again.
        lockRightDrawer();
        currentView = view;
        activateCurrentView();
        displayView(currentView);
    }

    private void activateCurrentView() {
        if (currentView == null) {
            return;
        }
        updateToolbar();
        // Each check runs after the previous call, so an idle container can move through create,
        // start and resume in one pass, while a stopped one resumes from start.
        if (currentView.isIdle()) {
            currentView.onCreate();
        }
        if (currentView.isCreated()) {
            currentView.onStart();
        }
        if (currentView.isStarted()) {
            currentView.onResume();
        }
    }

    private void deactivateCurrentView() {
        if (currentView == null) {
            return;
        }
        // Steps down in reverse order: pause, then stop.
        if (currentView.isResumed()) {
            currentView.onPause();
        }
        if (currentView.isStarted()) {
            currentView.onStop();
        }
    }

    private void displayView(ContentView view) {
        // The frame holds only the current container's view.
        contentFrame.removeAllViews();
        contentFrame.addView(view.getView());
    }

    private void updateToolbar() {
        // Clears what the old container put in the toolbar and makes the framework call
        // onCreateOptionsMenu again for the new one.
        toolbar.clearToolbar();
        supportInvalidateOptionsMenu();
    }

    private void toggleNavigationDrawer() {
        // Locked drawers ignore the toggle. A visible right drawer is only closed; otherwise the
        // left drawer flips.
        if (areDrawersLocked()) {
            return;
        }
        if (drawerLayout.isDrawerVisible(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
            return;
        }
        if (drawerLayout.isDrawerVisible(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else  {
            drawerLayout.openDrawer(leftDrawer);
        }
    }


    private void handleFirstRun() {
        // The launch is marked first, so this setup runs only once: the menu opens, defaults are
        // applied, a tutorial bookmark is added and storage access is requested.
        if (Settings.isFirstLaunch()) {
            Settings.markApplicationLaunched();
            drawerLayout.openDrawer(leftDrawer);
            applyStartupSettings();
            addTutorialBookmark();
            permissionHelper.requestStorageDefault();
        }
    }

    private void applyStartupSettings() {
        // Low-RAM devices get 1 active download and 8 connections; others get 2 and 12.
        if (new DeviceInfo(this).isLowRamDevice()) {
            Settings.setMaxActiveDownloads(1);
            Settings.setMaxConnections(8);
        } else {
            Settings.setMaxActiveDownloads(2);
            Settings.setMaxConnections(12);
        }
    }

    private void addTutorialBookmark() {
        // Stores the tutorial URL with its name, a fixed icon key and the decoded icon bitmap.
        DaoProvider.getBookmarkDao().add(new BookmarkItem(getString(R.string.tutorialBookmarkName),
                YoutubeTutorial.getTutorialUrl(), "AppTutorialVideoIcon",
                loadTutorialIcon()));
    }

    private class BrowserMenuItem extends DrawerAction {
        @Override
        protected void performAction() {
            // The three container entries each try an interstitial before switching; the other
            // drawer entries do not.
            InterstitialAds.tryShow();
            switchView(browserView);
        }
    }

    private class FilesMenuItem extends DrawerAction {
        @Override
        protected void performAction() {
            InterstitialAds.tryShow();
            switchView(fileView);
        }
    }

    private class DownloadsMenuItem extends DrawerAction {
        @Override
        protected void performAction() {
            InterstitialAds.tryShow();
            switchView(downloadView);
        }
    }


    private class NewVersionMenuItem extends DrawerAction {
        @Override
        protected void performAction() {
            IntentHelper.openUrlOrStore(MasterActivity.this, updateChecker.getNewAppUrl());
        }
    }

    private class RateUsMenuItem extends DrawerAction {

        @Override
        protected void performAction() {
            IntentHelper.openUrlOrStore(MasterActivity.this, marketUrl());
            // Recorded after the store opens; RateUsPrefs decides whether later rebuilds still
            // show this entry.
            new RateUsPrefs(MasterActivity.this).markRatingGiven();
        }

        private String marketUrl() {
            // Store link built from this app's own package name.
            return "market://details?id=" + getPackageName();
        }
    }

    private class AdMenuItem extends DrawerAction {
        @Override
        protected void performAction() {
            IntentHelper.openUrlOrStore(MasterActivity.this, MarketAppHelper.getStoreUrl());
        }
    }

    private class ShareClickListener extends DrawerAction {
        @Override
        protected void performAction() {
            IntentLauncher.shareApp(MasterActivity.this);
        }
    }

    private class TutorialClickListener extends DrawerAction {
        @Override
        protected void performAction() {
            IntentLauncher.openVideoApp(MasterActivity.this);
            // Records that the tutorial was opened.
            YoutubeTutorial.markShown();
        }
    }

    private class SettingsClickListener extends DrawerAction {
        @Override
        protected void performAction() {
            IntentLauncher.openSettings(MasterActivity.this);
        }
    }

    private class ExitClickListener extends DrawerAction {
        @Override
        protected void performAction() {
            MyApplication.getInstance().setAdsShown(true);
            finish();
        }
    }

    private Bitmap loadTutorialIcon() {
        // Decoded each time a tutorial bookmark is added; in this class that is only on first
        // launch.
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_tutorial);
    }

    private void showUpdateDialog() {
        // A dialog click opens the new version's link. onShown rebuilds the drawer menu, which
        // re-evaluates hasNewApp.
        NewAppDialog.DialogListener dialogListener = new NewAppDialog.DialogListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                IntentHelper.openUrlOrStore(MasterActivity.this, updateChecker.getNewAppUrl());
            }

            @Override
            public void onShown() {
                refreshMenuItems();
            }
        };
        // Runs on every onStart; NewAppDialog and updateChecker decide whether anything appears.
        NewAppDialog.show(this, updateChecker, dialogListener);
    }

    private void initPermissions() {
        permissionHelper = new PermissionRequester(this);
    }

    private void initUpdateChecker() {
        updateChecker = new NewVersionNotifier(this);
        // The check starts at creation; buildMenuItems and the update dialog read its result
        // later.
        updateChecker.checkForNewApp();
    }

    private void registerPreferenceListener() {
        MyApplication.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(this);
    }


    private void registerAdblockErrorReceiver() {
        if (adblockErrorRegistrar == null) {
            // Reuses the single receiver field, so register and unregister always act on the same
            // instance.
            adblockErrorRegistrar = new ReceiverRegistrar(this, receiver);
        }
        adblockErrorRegistrar.register();
    }

    private void unregisterAdblockErrorReceiver() {
        // Called from onLastStop, which pairs with the registration made in onFirstStart.
        adblockErrorRegistrar.unregister();
    }

    private void initDatabase() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DbHelper.getInstance().getWritableDatabase();
            }
        }).start();
    }


    private boolean hasStartViewExtra(Intent intent, String startView) {
        // A missing extras bundle or extra gives null, which matches no start view.
        String appStartView = intent.getExtras() != null ?
                intent.getExtras().getString("APP_START_VIEW") : null;
        return appStartView != null && appStartView.equals(startView);
    }

    private void ensureDownloadDirectory() {
        String currentPath = Settings.getDownloadDirectoryRoot();
        // A missing or empty root moves the setting to the album directory. For example, an empty
        // old root and a different album path update the setting, create the album folders and run
        // FileDeleter on the old path; a matching path changes nothing.
        if (!FileUtils.exists(currentPath) || FileUtils.isEmptyDirectory(currentPath)) {
            String newPath = AlbumPath.getAlbumDirectory();
            if (!currentPath.equals(newPath)) {
                Settings.setDownloadDirectoryRoot(newPath);
                new File(newPath).mkdirs();
                new FileDeleter(currentPath).run();
            }
        }
    }

    private void createRootDirectory() {
        // Creates any missing parent folders; the result is not checked.
        new File(Settings.getDownloadDirectoryRoot()).mkdirs();
    }

    /**
     * Inflates one row per entry up front and returns those same views from getView, ignoring the
     * recycled view; this works because the list is short and rebuilt wholesale.
     */
    private static class MenuAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getViewAt(i);
        }

        private List<View> views = new ArrayList<>();

        public MenuAdapter(List<MenuEntry> items, LayoutInflater inflater) {
            for (MenuEntry item : items) {
                // Inflated with no parent, so each row stands alone until the ListView adds it.
                View view = inflater.inflate(R.layout.master_activity_main_menu_item, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                imageView.setImageResource(item.getIconRes());
                TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(item.getTitleRes());
                views.add(view);
            }
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, which matches the index into menuItems.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return getViewAt(i);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        public View getViewAt(int i) {
            return views.get(i);
        }
    }

    /**
     * Runs the action and then closes the left drawer. It serves both as a footer click listener
     * and as the action behind a MenuEntry.
     */
    private abstract class DrawerAction implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            runAndCloseDrawer();
        }

        public void runAndCloseDrawer() {
            performAction();
            drawerLayout.closeDrawer(leftDrawer);
        }

        protected abstract void performAction();
    }

    /**
     * Pairs an icon and a title resource with the action run when its row is tapped.
     */
    private static class MenuEntry {

        private int iconRes;
        private int titleRes;
        private DrawerAction action;

        public MenuEntry(int iconRes, int titleRes, DrawerAction action) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.action = action;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public void triggerAction() {
            action.runAndCloseDrawer();
        }
    }

    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes menuItems, the same list this adapter was built from.
            menuItems.get(position).triggerAction();
        }
    }


    private class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts that carry a parsing error open the adblock error screen; all others
            // are ignored.
            if (AdblockIntents.hasParsingError(intent)) {
                IntentLauncher.openAdBlockError(MasterActivity.this, intent);
            }
        }
    }

    /**
     * Set when the activity is constructed, before any foreground callback can register it.
     */
    private MasterActivity.IntentReceiver receiver = new MasterActivity.IntentReceiver();
}
