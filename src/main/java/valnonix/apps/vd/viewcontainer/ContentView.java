package valnonix.apps.vd.viewcontainer;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * What the activity drives on its current view: the lifecycle calls, the state queries, app
 * visibility, the options menu and back.
 */
public interface ContentView {

	void onCreate();

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	/**
	 * In ViewContainer exactly one of these five state queries is true at any time.
	 */
	boolean isIdle();

	boolean isCreated();

	boolean isStarted();

	boolean isResumed();

	boolean isDestroyed();

	void onMultiWindowModeChanged(boolean isInMultiWindowMode);

	/**
	 * onShown and onHidden follow app visibility and are separate from the resume and pause calls.
	 */
	void onShown();

	void onHidden();

	boolean onCreateOptionsMenu(Menu menu);

	boolean onOptionsItemSelected(MenuItem item);

	/**
	 * @return True if event was consumed.
	 */
	boolean onBackPressed();

	View getView();

}
