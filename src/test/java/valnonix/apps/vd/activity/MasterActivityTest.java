package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {
    @Test
    public void launcherStartsOnTheBrowserView() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("valnonix.apps.vd");
        assertEquals(MasterActivity.class.getName(), launch.getComponent().getClassName());
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, launch).setup().get();

        assertTrue(activity.getApplication() instanceof MyApplication);
        ViewGroup content = activity.findViewById(R.id.contentFrame);
        assertEquals(1, content.getChildCount());
        assertNotNull(content.getChildAt(0).findViewById(R.id.browserViewContainer));
    }
}
