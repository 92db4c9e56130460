/*
 * Wraps a ViewContainer that a subclass builds in createContainer, and creates it lazily on the
 * first onCreate or getView. Every other lifecycle, menu, back and visibility call is passed on
 * only once the wrapped container exists. Until then such calls are dropped, not replayed later.
 * The delegate is never cleared, so one instance builds at most one container. Subclasses reach it
 * through getContainer for calls the interface lacks.
 */
package valnonix.apps.vd.viewcontainer.delegate;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import valnonix.apps.vd.viewcontainer.ContentView;
import valnonix.apps.vd.viewcontainer.ViewContainer;

public abstract class DelegatingViewContainer implements ContentView {

    /**
     * Null until attach runs, and isAttached is just a null check on it.
     */
    private ViewContainer delegate;


    @Override
    public void onCreate() {
        // onCreate forces creation, so the wrapped container gets onCreate as its first lifecycle
        // call unless getView came earlier.
        attach();
        delegate.onCreate();
    }

    @Override
    public void onStart() {
        if (isAttached()) {
            delegate.onStart();
        }
    }

    @Override
    public void onResume() {
        if (isAttached()) {
            delegate.onResume();
        }
    }

    @Override
    public void onPause() {
        if (isAttached()) {
            delegate.onPause();
        }
    }

    @Override
    public void onStop() {
        if (isAttached()) {
            delegate.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (isAttached()) {
            delegate.onDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before attach, the boolean queries return neutral defaults: nothing handled, idle and in
        // no other state.
        return isAttached() ? delegate.onCreateOptionsMenu(menu) : false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return isAttached() ? delegate.onOptionsItemSelected(item) : false;
    }

    @Override
    public boolean onBackPressed() {
        return isAttached() ? delegate.onBackPressed() : false;
    }

    @Override
    public boolean isIdle() {
        return isAttached() ? delegate.isIdle() : true;
    }

    @Override
    public boolean isCreated() {
        return isAttached() ? delegate.isCreated() : false;
    }

    @Override
    public boolean isStarted() {
        return isAttached() ? delegate.isStarted() : false;
    }

    @Override
    public boolean isResumed() {
        return isAttached() ? delegate.isResumed() : false;
    }

    @Override
    public boolean isDestroyed() {
        return isAttached() ? delegate.isDestroyed() : false;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (isAttached()) {
            delegate.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @Override
    public void onShown() {
        if (isAttached()) {
            delegate.onShown();
        }
    }

    @Override
    public void onHidden() {
        if (isAttached()) {
            delegate.onHidden();
        }
    }

    @Override
    public View getView() {
        // A view can be asked for before onCreate, so this also creates the container, and a later
        // onCreate then reuses it.
        attach();
        return delegate.getView();
    }


    protected boolean isAttached() {
        return delegate != null;
    }

    protected ViewContainer getContainer() {
        return delegate;
    }


    // Creates the wrapped container on first use.
    private void attach() {
        if (!isAttached()) {
            delegate = createContainer();
        }
    }


    /**
     * Called at most once, from attach, after the subclass constructor has finished, so subclass
     * fields are set by then.
     */
    protected abstract ViewContainer createContainer();

}
