/*
 * Launches the app as a device would and prints what the main screen shows, with no assertions.
 * The package manager's launch intent names the launcher activity, which is loaded by name and
 * brought up by Robolectric; then the drawer rows, the four footer items and the kind of view in
 * the content frame are written to standard output.
 */
package valnonix.apps.vd;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: Robolectric creates the manifest's application and launches the
 * manifest's launcher activity, as a device would; then the main screen is printed. Not a test of
 * jobs (its name keeps it out of the default test run): `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Android returns null here when the package declares no launcher activity, and the next
        // statement would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("valnonix.apps.vd");
        // Loaded by name so the run follows whatever activity the manifest declares; asSubclass
        // throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible, so its
        // views exist before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity:    " + activity.getClass().getName());
        System.out.println("title:       " + activity.getTitle());
        ListView drawer = activity.findViewById(R.id.leftDrawerList);
        ListAdapter entries = drawer.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each row is built fresh with no recycled view; a row lacking R.id.text would fail on
            // the next line.
            View row = entries.getView(i, null, drawer);
            System.out.println("drawer:      " + ((TextView) row.findViewById(R.id.text)).getText());
        }
        for (int id : new int[] {R.id.leftDrawerShareFooterItem, R.id.leftDrawerTutorialFooterItem,
                R.id.leftDrawerSettingsFooterItem, R.id.leftDrawerExitFooterItem}) {
            // A footer item can be a group of views, so texts joins all the text found inside it.
            System.out.println("drawer:      " + texts(activity.findViewById(id)));
        }
        ViewGroup content = activity.findViewById(R.id.contentFrame);
        View current = content.getChildAt(0);
        // Chooses the layout name by which marker the first child contains: browserViewContainer
        // gives browser_vc, downloadList gives download_vc, and anything else is printed as
        // file_vc without a check.
        System.out.println("current view: " + activity.getResources().getResourceEntryName(
                current.findViewById(R.id.browserViewContainer) != null ? R.layout.browser_vc
                        : current.findViewById(R.id.downloadList) != null ? R.layout.download_vc
                        : R.layout.file_vc));
    }

    /**
     * Depth-first joining of every TextView's text with no separator; a view that is neither a
     * TextView nor a ViewGroup adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
