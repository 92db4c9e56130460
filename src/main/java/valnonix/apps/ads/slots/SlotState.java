package valnonix.apps.ads.slots;

/**
 * An ad slot driven by its container: load once, show or hide with the container, and follow the
 * host's resume (onShown) and pause (onHidden) until release.
 */
public interface SlotState
{
    void load();
    void show();
    void hide();
    void onShown();
    void onHidden();
    /**
     * ViewContainer calls this from onDestroy, whether or not load ran.
     */
    void release();
}
