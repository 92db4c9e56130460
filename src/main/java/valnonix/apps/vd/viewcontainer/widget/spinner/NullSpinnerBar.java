package valnonix.apps.vd.viewcontainer.widget.spinner;

/**
 * Does nothing for every spinner bar call, so callers can skip null checks.
 */
public class NullSpinnerBar implements SpinnerBar {

    /**
     * Holds no state, so one instance can stand in for any number of containers.
     */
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
