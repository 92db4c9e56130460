/*
 * Robolectric tests of the Files view of MasterActivity, opened through drawer item 1, over a tree
 * made before each test: a folder VD under external storage set as the download root, holding
 * folders a (with inner.txt) and b, plus one.txt and two.txt. The tests work as a user would,
 * through row clicks, checkbox selections, menu item clicks, dialog buttons and back presses, then
 * check both the listed names and the files on disk. The listing is read from the adapter of the
 * topmost ListView in the file list container. Background work (file tasks, thumbnails, the
 * storage scan) is awaited by loops that alternate 10 ms sleeps with main-looper idles, for at
 * most 2000 rounds.
 */
package valnonix.apps.vd.viewcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import valnonix.apps.vd.AppProcess;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.dm.broadcast.DownloadBroadcaster;
import valnonix.apps.vd.viewcontainer.internal.filelist.FileListAdapter;
import valnonix.apps.vd.viewcontainer.widget.spinner.StorageSpinnerAdapter;

/** The Files view, opened from the left drawer of the main screen, on folders made in the download root. */
@RunWith(RobolectricTestRunner.class)
public class PathViewContainerTest {
    private File root;
    private MasterActivity activity;

    @Before
    public void setUp() throws IOException {
        AppProcess.restart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A returning user: the first run's open drawer would take the back presses.
        Settings.markApplicationLaunched();
        root = new File(Environment.getExternalStorageDirectory(), "VD");
        Settings.setDownloadDirectoryRoot(root.getPath());
        // mkdirs returns false if VD already exists, so each test must begin without that folder.
        assertTrue(root.mkdirs());
        new File(root, "a").mkdir();
        new File(root, "b").mkdir();
        write(new File(root, "a/inner.txt"), "inner");
        write(new File(root, "one.txt"), "one");
        write(new File(root, "two.txt"), "two");
    }

    @Test
    public void browsesFoldersAndStorageVolumes() throws IOException {
        // A second external volume named card, with the app's media folder on it; the storage
        // spinner is expected to list it as item 1.
        File card = new File(ShadowEnvironment.addExternalDir("card"), "Android/media/valnonix.apps.vd");
        assertTrue(card.mkdirs());
        write(new File(card, "on-card.txt"), "card");
        openFiles();
        assertEquals(Arrays.asList("a", "b", "one.txt", "two.txt"), names());

        click("a");
        assertEquals(new File(root, "a").getPath(), adapter().getDirectory());
        assertEquals(Arrays.asList("inner.txt"), names());
        activity.onBackPressed();
        assertEquals(root.getPath(), adapter().getDirectory());
        // A second back press from the download root moves to its parent, so browsing can go above
        // the root.
        activity.onBackPressed();
        assertEquals(root.getParent(), adapter().getDirectory());

        Spinner volumes = storageSpinner();
        assertEquals(2, volumes.getCount());
        assertEquals(card.getName(), volumes.getAdapter().getItem(1));
        // Choosing the second volume lists the app folder on the card rather than the card's top
        // level.
        volumes.setSelection(1);
        idle();
        assertEquals(card.getPath(), adapter().getDirectory());
        assertEquals(Arrays.asList("on-card.txt"), names());
    }

    @Test
    public void copiesMovesDeletesRenamesAndCreatesFolders() {
        openFiles();
        select("one.txt");
        menu(R.id.copy);
        click("b");
        menu(R.id.paste);
        awaitList();
        assertEquals(Arrays.asList("one.txt"), names());
        // Copy leaves the source in place, while the cut and paste below removes it.
        assertTrue(new File(root, "one.txt").isFile());

        // Returns from b to the root, where two.txt still is.
        activity.onBackPressed();
        select("two.txt");
        menu(R.id.cut);
        click("b");
        menu(R.id.paste);
        awaitList();
        assertEquals(Arrays.asList("one.txt", "two.txt"), names());
        assertFalse(new File(root, "two.txt").exists());

        menu(R.id.checkAll);
        assertEquals(2, adapter().getSelectedFiles().size());
        menu(R.id.unCheckAll);
        assertEquals(0, adapter().getSelectedFiles().size());

        select("one.txt");
        menu(R.id.delete);
        // Delete only asks first; the file must survive until the dialog's positive button is
        // pressed.
        assertTrue(new File(root, "b/one.txt").exists());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(root, "b/one.txt").exists());
        assertEquals(Arrays.asList("two.txt"), names());

        menu(R.id.createFolder);
        enter("c");
        assertTrue(new File(root, "b/c").isDirectory());
        assertEquals(Arrays.asList("c", "two.txt"), names());

        select("two.txt");
        menu(R.id.rename);
        AlertDialog rename = latestDialog();
        // The rename dialog opens with only the extension of two.txt in the field.
        assertEquals(".txt", nameField(rename).getText().toString());
        // An empty name and the name of the existing folder c each set an error and leave the
        // dialog open; a free name then closes it.
        enter("");
        assertEquals(activity.getString(R.string.renameNoNameError), nameError(rename));
        enter("c");
        assertEquals(activity.getString(R.string.renameAlreadyExistsError), nameError(rename));
        enter("three.txt");
        assertFalse(rename.isShowing());
        assertEquals(Arrays.asList("c", "three.txt"), names());
        // Rename keeps the content that two.txt had.
        assertEquals("two", read(new File(root, "b/three.txt")));
    }

    @Test
    public void showsThumbnailsAndOpensFiles() throws IOException {
        // ImageIO writes a real PNG that can be decoded into a thumbnail, while clip.mp4 holds
        // plain text, so no video frame can be read from it.
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(root, "picture.png"));
        write(new File(root, "clip.mp4"), "not a video");
        openFiles();

        ImageView picture = row("picture.png").findViewById(R.id.fileTypeImage);
        ImageView clip = row("clip.mp4").findViewById(R.id.fileTypeImage);
        Drawable videoPlaceholder = clip.getDrawable();
        assertNotNull(videoPlaceholder);
        // The thumbnail arrives from a background load, so this polls until a rounded bitmap
        // replaces the placeholder.
        for (int i = 0; i < 2000 && !(picture.getDrawable() instanceof RoundedBitmapDrawable); i++) {
            sleep();
            idle();
        }
        assertTrue(picture.getDrawable() instanceof RoundedBitmapDrawable);
        // The same placeholder object must still be shown for the unreadable video.
        assertSame(videoPlaceholder, clip.getDrawable());

        click("one.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        // Opening a file starts a view intent typed by extension, with a content URI whose path
        // ends in the file name.
        assertTrue(view.getData().getPath().endsWith("/one.txt"));
    }

    @Test
    public void pasteOnANameClashKeepsBothAndDeleteRemovesWholeFolders() throws IOException {
        openFiles();
        select("one.txt");
        menu(R.id.copy);
        // Pastes into the same folder it copied from, so the copy is stored as one_1.txt beside
        // the original.
        menu(R.id.paste);
        awaitList();
        assertEquals(Arrays.asList("a", "b", "one.txt", "one_1.txt", "two.txt"), names());
        assertEquals("one", read(new File(root, "one_1.txt")));

        // A folder holding a link to a folder elsewhere goes, the linked folder stays.
        File elsewhere = new File(root.getParentFile(), "elsewhere");
        assertTrue(elsewhere.mkdir());
        write(new File(elsewhere, "kept.txt"), "kept");
        // A link inside a to a folder outside the download root.
        Files.createSymbolicLink(new File(root, "a/link").toPath(), elsewhere.toPath());
        select("a");
        // Two selected items are deleted in one step.
        select("one_1.txt");
        menu(R.id.delete);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitList();
        assertFalse(new File(root, "a").exists());
        // Deleting a goes through the link without removing what the linked folder holds.
        assertTrue(new File(elsewhere, "kept.txt").exists());
        assertEquals(Arrays.asList("b", "one.txt", "two.txt"), names());

        // A folder cannot move into itself: the paste says so and nothing moves.
        select("b");
        menu(R.id.cut);
        click("b");
        menu(R.id.paste);
        awaitList();
        // Cutting b and pasting into b itself must fail with the unknown-file toast and leave b in
        // place.
        assertEquals(activity.getString(R.string.unknownFileErrorMsg), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "b").isDirectory());
    }

    @Test
    public void listOfTheRootRefreshesWhenADownloadFinishes() throws IOException {
        openFiles();
        write(new File(root, "downloaded.mp4"), "video");
        // A download broadcast makes the already open root listing reload, picking up the file
        // written after it opened.
        new DownloadBroadcaster(activity).sendDownloadId(1);
        idle();
        assertEquals(Arrays.asList("a", "b", "downloaded.mp4", "one.txt", "two.txt"), names());
    }

    private void openFiles() {
        activity = Robolectric.buildActivity(MasterActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.leftDrawerList);
        // Position 1 of the left drawer opens the Files view.
        drawer.performItemClick(null, 1, 1);
        idle();
    }

    private ListView topList() {
        // The container may hold more than one list; the last child is drawn on top, so it is the
        // list the user sees.
        FrameLayout lists = activity.findViewById(R.id.contentFrame).findViewById(R.id.fileListContainer);
        return (ListView) lists.getChildAt(lists.getChildCount() - 1);
    }

    private FileListAdapter adapter() {
        // ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are
        // added, so the file adapter is taken from inside it.
        return (FileListAdapter) ((HeaderViewListAdapter) topList().getAdapter()).getWrappedAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads names from the adapter, not from child views, so items scrolled off screen are
        // included.
        for (int i = 0; i < adapter().getCount(); i++) {
            names.add(adapter().getFileAt(i).getName());
        }
        return names;
    }

    private View row(String name) {
        for (int i = 0; i < adapter().getCount(); i++) {
            if (adapter().getFileAt(i).getName().equals(name)) {
                // Builds a fresh row view for that position with no view to reuse, instead of
                // finding the one on screen; fails the test when no item has that name.
                return adapter().getView(i, null, topList());
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void click(String name) {
        row(name).performClick();
        idle();
    }

    private void select(String name) {
        ((CheckBox) row(name).findViewById(R.id.fileMarkCheckBox)).setChecked(true);
    }

    private void menu(int id) {
        // Sends the menu item through the shadow activity as if it were chosen from the options
        // menu.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Background file tasks show a progress view over the list until they finish. */
    private void awaitList() {
        // The first idle lets the task start and show its progress view before the loop checks
        // visibility.
        idle();
        View progress = activity.findViewById(R.id.contentFrame).findViewById(R.id.fileProgressContainer);
        for (int i = 0; i < 2000 && progress.getVisibility() == View.VISIBLE; i++) {
            sleep();
            idle();
        }
        // The progress view must end GONE; still VISIBLE after the rounds means the task never
        // finished.
        assertEquals(View.GONE, progress.getVisibility());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText nameField(AlertDialog dialog) {
        return dialog.findViewById(R.id.name);
    }

    private static String nameError(AlertDialog dialog) {
        // String.valueOf turns a missing error into "null", which fails the equality checks
        // against the error strings.
        return String.valueOf(((TextInputLayout) dialog.findViewById(R.id.nameInputLayout)).getError());
    }

    /** Types a name into the open name dialog and presses its positive button. */
    private static void enter(String name) {
        AlertDialog dialog = latestDialog();
        nameField(dialog).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The storage list comes from a background scan; its spinner replaces the loading one. */
    private Spinner storageSpinner() {
        for (int i = 0; i < 2000; i++) {
            idle();
            // The loading spinner is replaced once the scan ends, so a spinner counts only when it
            // carries a StorageSpinnerAdapter.
            Spinner spinner = (Spinner) findSpinner(activity.findViewById(R.id.toolbarContainer));
            if (spinner != null && spinner.getAdapter() instanceof StorageSpinnerAdapter) {
                return spinner;
            }
            sleep();
        }
        throw new AssertionError("no storage spinner");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first Spinner found depth first under the view, or null when there is none.
     */
    private static View findSpinner(View view) {
        if (view instanceof Spinner) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
