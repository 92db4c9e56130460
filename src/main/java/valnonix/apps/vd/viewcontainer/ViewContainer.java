/*
 * Base lifecycle for content views, kept in one state field. Each step but onDestroy requires
 * exactly one prior state and throws IllegalStateException otherwise. The banner ad is tied in:
 * setupBannerAd replaces the default slot and tracker so resume, pause and multi-window changes
 * reach the ad, and onDestroy releases it. Subclasses must call super in each lifecycle override.
 */
package valnonix.apps.vd.viewcontainer;

import android.app.Activity;
import android.support.annotation.CallSuper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import valnonix.apps.ads.lifecycle.ActivityLifecycleHandler;
import valnonix.apps.ads.lifecycle.LifecycleListener;
import valnonix.apps.ads.lifecycle.NoOpLifecycleListener;
import valnonix.apps.ads.policy.AdPlacementPolicy;
import valnonix.apps.ads.slots.SlotBase;
import valnonix.apps.ads.slots.SlotState;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.AdMobBannerView;
import valnonix.apps.vd.application.MyApplication;

public abstract class ViewContainer implements ContentView {

	/**
	 * States move IDLE, CREATED, STARTED, RESUMED and back: onPause returns to STARTED and onStop
	 * to CREATED, so a stopped container can start again. DESTROYED is final.
	 */
	private static final int IDLE = 0;
	private static final int CREATED = 1;
	private static final int STARTED = 2;
	private static final int RESUMED = 3;
	private static final int DESTROYED = 4;
	
	private int state = IDLE;
	
	/**
	 * Defaults used until setupBannerAd replaces them. When hideBannerAd is used instead, they
	 * stay in place.
	 */
	private SlotState bannerAd = new SlotBase();
	private LifecycleListener tracker = new NoOpLifecycleListener();
	
	@Override
	@CallSuper
	public void onCreate() {
		if (!isIdle()) {
			throw new IllegalStateException("onCreate() called in wrong state: " + state);
		}
		this.state = CREATED;
	}

	@Override
	@CallSuper
	public void onStart() {
		if (!isCreated()) {
			throw new IllegalStateException("onStart() called in wrong state: " + state);
		}
		this.state = STARTED;
	}

	@Override
	@CallSuper
    public void onResume() {
		if (!isStarted()) {
			throw new IllegalStateException("onResume() called in wrong state: " + state);
		}
		this.state = RESUMED;
		tracker.resume();
	}
	
	@Override
	@CallSuper
	public void onPause() {
		if (!isResumed()) {
			throw new IllegalStateException("onPause() called in wrong state: " + state);
		}
		this.state = STARTED;
		tracker.pause();
	}

	@Override
	@CallSuper
	public void onStop() {
		// Requires STARTED, so a resumed container must be paused before it is stopped.
		if (!isStarted()) {
			throw new IllegalStateException("onStop() called in wrong state: " + state);
		}
		this.state = CREATED;
	}
	
	@Override
	@CallSuper
    public void onDestroy() {
		// Allowed from any state but DESTROYED, so a container can be destroyed without ever being
		// created or after a stop.
		if (isDestroyed()) {
			throw new IllegalStateException("onDestroy() called in wrong state: " + state);
		}
		this.state = DESTROYED;		
		bannerAd.release();
    }
	
	@Override
	@CallSuper
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		tracker.onMultiWindowChanged(isInMultiWindowMode);
	}
	
	@Override
	@CallSuper
	public void onShown() {}

	@Override
	@CallSuper
	public void onHidden() {}
	
	@Override
	public boolean isIdle() {
		return state == IDLE;
	}
	
	@Override
	public boolean isCreated() {
		return state == CREATED;
	}

	@Override
	public boolean isStarted() {
		return state == STARTED;
	}
	
	@Override
	public boolean isResumed() {
		return state == RESUMED;
	}
	
	@Override
	public boolean isDestroyed() {
		return state == DESTROYED;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// By default every item counts as handled; PathViewContainer falls back to this for items
		// its adapter does not handle.
		return true;
	}

	public abstract String getName();
	
	/**
	 * getActivity must already return the activity, because the lifecycle handler is built from
	 * it. Throws if the layout has no bannerAdContainer.
	 */
	protected void setupBannerAd(View rootView, String name) {
		AdPlacementPolicy policy = MyApplication.getInstance().getBannerAd();
		ViewGroup container = (ViewGroup)rootView.findViewById(R.id.bannerAdContainer);
		if (container == null) {
			throw new RuntimeException("bannerAdContainer not found");
		}
		
		bannerAd = new AdMobBannerView(container, policy, name);
		bannerAd.load();
		tracker = new ActivityLifecycleHandler(getActivity(), bannerAd);
	}
	
	/**
	 * Unlike setupBannerAd, a missing container is ignored here.
	 */
	protected void hideBannerAd(View rootView) {
		View container = rootView.findViewById(R.id.bannerAdContainer);
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}
	
	public abstract Activity getActivity();

	/**
	 * Is called on back press action.
	 * @return True if event was consumed. False if it wasn't. 
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

}
