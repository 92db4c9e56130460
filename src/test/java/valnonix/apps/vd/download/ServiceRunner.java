package valnonix.apps.vd.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.Callable;


/**
 * Plays the system's part for DownloadService in a test: every start request the app sends to the
 * service is delivered to one live instance, as the system would.
 */
public class ServiceRunner {
    /**
     * Null while no instance is alive; service() then builds and creates a new one, so a request
     * after kill() reaches a fresh instance that went through onCreate.
     */
    private ServiceController<DownloadService> controller;
    /**
     * Never reset by kill(), so start ids keep rising across instances, as the system's ids do.
     */
    private int startId;

    public DownloadService service() {
        if (controller == null) {
            controller = Robolectric.buildService(DownloadService.class).create();
        }
        return controller.get();
    }

    /** The system kills the service (and its process) without any callback. */
    public void kill() {
        // The old instance gets no onDestroy; it is just dropped.
        controller = null;
    }

    /** A START_STICKY service restarted by the system gets a null intent. */
    public void restartSticky() {
        service().onStartCommand(null, 0, ++startId);
    }

    /** Hands every start request sent to DownloadService so far to the service, then runs the main looper. */
    public void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Start requests for other services are taken off the queue too, and dropped.
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, ++startId);
            }
        }
        // Lets the main looper's clock run a little, so timed refreshes (the Downloads list) run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Delivers requests until the condition holds; fails after 30 s. */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            deliver();
            if (condition.call()) {
                return;
            }
            // Checked only after the condition failed, so the condition always gets at least one
            // try.
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            // Real time passes between rounds so work on other threads can move on.
            Thread.sleep(20);
        }
    }

    /** Wi-Fi (the default download interface) up or down, as the connectivity service reports it. */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Only a connected Wi-Fi becomes the active network; going down leaves the active network
        // info as it was.
        if (connected) {
            shadowOf(cm).setActiveNetworkInfo(wifi);
        }
    }
}
