/*
 * Callbacks for resume, pause and changes to multi-window mode.
 */
package valnonix.apps.ads.lifecycle;

public interface LifecycleListener
{
    void resume();
    void onMultiWindowChanged(boolean isWindowed);
    void pause();
}
