package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

/**
 * Notified when the tab strip is shown or hidden.
 */
public interface TabsVisibilityListener {
    void onShown();

    void onHidden();
}
