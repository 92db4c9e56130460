/*
 * Drives the download destination picker through the app's own screens under Robolectric. Before
 * each test the process singletons are reset, storage permission is granted, the app is marked
 * launched and the download root is set to a VD folder in external storage holding one subfolder
 * and one file. openPicker reaches the picker from the drawer through the settings screen, and the
 * helpers read and act on the file list in front. One test selects a sibling folder and checks the
 * setting and the moved content; the other climbs to "/", is refused a folder that cannot be
 * written, and leaves on back.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.viewcontainer.internal.filelist.FileListAdapter;

/** The download destination picker, opened from the settings screen of the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDestinationPickActivityTest {
    private File root;
    private DownloadDestinationPickActivity picker;

    @Before
    public void setUp() throws IOException {
        // Runs first, so this test does not reuse the database, the preference bindings or other
        // singletons of an earlier test.
        AppProcess.restart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.markApplicationLaunched();
        root = new File(Environment.getExternalStorageDirectory(), "VD");
        Settings.setDownloadDirectoryRoot(root.getPath());
        // The content that must follow a move: one folder and one 5-byte file.
        assertTrue(new File(root, "album").mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(root, "video.mp4"))) {
            out.write("video".getBytes("UTF-8"));
        }
    }

    @Test
    public void savesTheChosenFolderAndMovesTheOldContent() {
        File chosen = new File(root.getParentFile(), "Chosen");
        assertTrue(chosen.mkdir());
        openPicker();

        // Back in the picker goes up one level, from VD to its parent, where Chosen sits.
        picker.onBackPressed();
        assertEquals(root.getParent(), adapter().getDirectory());
        select("Chosen");
        picker.findViewById(R.id.selectButton).performClick();
        // The setting changes on Select, before the dialog about the old content is answered.
        assertEquals(chosen.getPath(), Settings.getDownloadDirectoryRoot());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls: each round sleeps 10 ms and runs pending main-thread tasks, at most 2000 rounds
        // or about 20 s, until the picker is finishing.
        for (int i = 0; i < 2000 && !picker.isFinishing(); i++) {
            sleep();
            idle();
        }

        assertTrue(picker.isFinishing());
        assertTrue(new File(chosen, "album").isDirectory());
        assertTrue(new File(chosen, "video.mp4").isFile());
        // The old root is gone once its content has moved.
        assertFalse(root.exists());
    }

    @Test
    public void refusesANonWritableFolderAndLeavesOnBackAtTheRoot() {
        openPicker();
        // Stops at "/", because a back press there finishes the picker instead of going up.
        while (!adapter().getDirectory().equals("/")) {
            picker.onBackPressed();
        }
        assertFalse(picker.isFinishing());
        // Opens /proc so that its sys entry can be selected.
        openRow("proc");
        // Not writable even for root: the kernel refuses writes to the sysctl root directory.
        select("sys");
        picker.findViewById(R.id.selectButton).performClick();
        // The refusal shows a toast and leaves the stored root unchanged.
        assertEquals(picker.getString(R.string.downloadDestinationPickIsNotWritableMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(root.getPath(), Settings.getDownloadDirectoryRoot());

        picker.onBackPressed();
        assertEquals("/", adapter().getDirectory());
        // At "/" back finishes the activity.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    /** Drawer footer Settings -> settings screen -> its download folder entry -> the picker. */
    private void openPicker() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        master.findViewById(R.id.leftDrawerSettingsFooterItem).performClick();
        // A click only records the intent it starts, so each next activity is built by hand from
        // that intent.
        Intent settingsIntent = shadowOf(master).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // Runs queued main-thread work so the preference fragment is attached and its list filled
        // before it is searched.
        idle();
        PreferenceFragment fragment = null;
        // If no PreferenceFragment is found, fragment stays null and the lookup below throws.
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                fragment = (PreferenceFragment) f;
            }
        }
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter entries = list.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Finds the row by comparing each list item to the "downloadDirectoryRoot" preference
            // by identity, not by a fixed position.
            if (fragment.findPreference("downloadDirectoryRoot") == entries.getItem(i)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent pickIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DownloadDestinationPickActivity.class.getName(), pickIntent.getComponent().getClassName());
        picker = Robolectric.buildActivity(DownloadDestinationPickActivity.class, pickIntent).setup().get();
        idle();
        // The picker opens in the folder currently set as the root.
        assertEquals(root.getPath(), adapter().getDirectory());
    }

    private FileListAdapter adapter() {
        FrameLayout lists = picker.findViewById(R.id.fileListContainer);
        // The container can hold several lists; the last child is read as the one in front.
        ListView top = (ListView) lists.getChildAt(lists.getChildCount() - 1);
        // The list has header views, so its adapter wraps the FileListAdapter; positions used here
        // are the wrapped adapter's, without headers.
        return (FileListAdapter) ((HeaderViewListAdapter) top.getAdapter()).getWrappedAdapter();
    }

    private int position(String name) {
        for (int i = 0; i < adapter().getCount(); i++) {
            // Returns the first row whose name matches exactly; no match fails the test.
            if (adapter().getFileAt(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Ticks the checkbox in a freshly made view for the row; the Select button then acts on that
     * mark.
     */
    private void select(String name) {
        ((CheckBox) adapter().getView(position(name), null, null).findViewById(R.id.fileMarkCheckBox)).setChecked(true);
    }

    private void openRow(String name) {
        // Clicks a fresh view of the row, then idles so the folder has opened before the next
        // lookup.
        adapter().getView(position(name), null, null).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper at this moment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
