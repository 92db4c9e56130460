package valnonix.apps.vd.viewcontainer.widget.spinner;

/**
 * Does nothing for every spinner callback, so callers can skip null checks.
 */
public class NullSpinnerCallbacks implements SpinnerCallbacks {

    @Override
    public void attach() {
        // nothing
    }


    @Override
    public void selectPath(String path) {
        // nothing
    }


    @Override
    public void clear() {
        // nothing
    }

}
