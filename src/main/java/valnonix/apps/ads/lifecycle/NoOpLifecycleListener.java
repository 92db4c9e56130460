/*
 * Lifecycle listener whose three callbacks all do nothing.
 */
package valnonix.apps.ads.lifecycle;

public class NoOpLifecycleListener implements LifecycleListener
{
    @Override public void resume() { }

    @Override public void onMultiWindowChanged(boolean isWindowed) { }

    @Override public void pause() { }
}
