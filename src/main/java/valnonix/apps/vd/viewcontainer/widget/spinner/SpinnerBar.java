/*
 * Toolbar widget: attach shows it, selectPath selects, and clear removes it.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

public interface SpinnerBar {

    void attach();


    void selectPath(String path);


    void clear();

}
