/*
 * Gives DelegatingViewContainer a DownloadViewContainer built from the given activity, so the
 * download view is only built on the first onCreate or getView call.
 */
package valnonix.apps.vd.viewcontainer.delegate;

import android.support.v4.app.FragmentActivity;

import valnonix.apps.vd.viewcontainer.DownloadViewContainer;
import valnonix.apps.vd.viewcontainer.ViewContainer;

public class DelegatingDownloadViewContainer extends DelegatingViewContainer {
    private FragmentActivity activity;


    public DelegatingDownloadViewContainer(FragmentActivity activity) {
        this.activity = activity;
    }


    @Override
    protected ViewContainer createContainer() {
        return new DownloadViewContainer(activity);
    }

}
