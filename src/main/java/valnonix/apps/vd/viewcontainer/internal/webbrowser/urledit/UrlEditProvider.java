/*
 * Contract for building a UrlEdit bound to a Callback whose onAction handles its action.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

public interface UrlEditProvider {

    public static interface Callback {

        void onAction();
    }

    UrlEdit createUrlEdit(Callback callback);
}
