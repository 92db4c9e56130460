package valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs;

/**
 * Notified when the selected tab is shown and when the media detected on its page change.
 */
public interface TabEventListener {
    void onTabShown();

    void onMediaChanged();
}
