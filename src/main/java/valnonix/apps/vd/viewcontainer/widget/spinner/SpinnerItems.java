/*
 * Lets a spinner bar sync the adapter's selection and read back its path.
 */
package valnonix.apps.vd.viewcontainer.widget.spinner;

public interface SpinnerItems {

    void setSelectedIndex(int idx);


    String getSelectedPath();

}
