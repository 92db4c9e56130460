package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

/**
 * Headless fragment that turns the host activity's fragment callbacks into lifecycle events for
 * its registry.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class p extends Fragment {
    private a a_3;

    /**
     * Adds the reporting fragment at most once per activity; the tag lookup makes repeated calls a
     * no-op.
     */
    public static void a(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            manager.beginTransaction().add(new p(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the add now so the fragment is attached and findable before this method
            // returns.
            manager.executePendingTransactions();
        }
    }

    static p b(Activity activity) {
        return (p) activity.getFragmentManager().findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag");
    }

    private void b(a callback) {
        if (callback != null) {
            callback.a();
        }
    }

    private void c(a callback) {
        if (callback != null) {
            callback.b();
        }
    }

    private void d(a callback) {
        if (callback != null) {
            callback.c();
        }
    }

    /**
     * The listener is told before the event is dispatched, for create, start and resume alike.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        b(this.a_3);
        a(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        c(this.a_3);
        a(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        d(this.a_3);
        a(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        super.onPause();
        a(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onStop() {
        super.onStop();
        a(Lifecycle.Event.ON_STOP);
    }

    /**
     * The listener is dropped after the last event so the fragment holds no reference past
     * destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        a(Lifecycle.Event.ON_DESTROY);
        this.a_3 = null;
    }

    /**
     * Only registry-backed lifecycles are driven; any other owner or host gets no events from
     * here.
     */
    private void a(Lifecycle.Event event) {
        Activity activity = getActivity();
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
        } else if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    void a(a activityInitializationListener) {
        this.a_3 = activityInitializationListener;
    }

    interface a {
        void a();

        void b();

        void c();
    }
}
