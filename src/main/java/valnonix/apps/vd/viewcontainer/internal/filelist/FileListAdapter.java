/*
 * Shows the entries of one directory as list rows and runs file actions on them. The constructor
 * reads the directory once, and refresh reads it again and notifies the list after a rename,
 * delete, paste, new folder or select-all. getView fills pooled or inflated rows whose ViewHolder
 * tag ties each row to its File, and clicks and checkbox changes reach the shared selectedFiles
 * set through that tag. Menu actions read that set, queue copies or moves in the FileQueue, or
 * start background tasks that report start, progress and finish to the ProgressListener and then
 * refresh the list.
 */
package valnonix.apps.vd.viewcontainer.internal.filelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.ConfigurationCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.RecyclerListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import valnonix.apps.cache.DrawableCache;
import valnonix.apps.dialogs.DialogHelper;
import valnonix.apps.dialogs.DialogHelper.NoOpActionCallbacks;
import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.files.FileTypeDetector.FileCategory;
import valnonix.apps.files.FileUtils;
import valnonix.apps.files2.FileDeleter;
import valnonix.apps.files.listener.FileOperationAdapter;
import valnonix.apps.files.listener.FileOperationListener;
import valnonix.apps.files.queue.FileQueue;
import valnonix.apps.intent.IntentHelper;
import valnonix.apps.logging.Logger;
import valnonix.apps.mediastore.MediaScanner;
import valnonix.apps.thumbnail.ThumbnailLoader;
import valnonix.apps.thumbnail.ThumbnailTask;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.ProgressListener;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.exception.AppException;
import valnonix.apps.vd.viewcontainer.internal.filedialog.FileDialogs;
import valnonix.apps.vd.viewcontainer.internal.filedialog.FileDialogs.FileRenamer;

public class FileListAdapter extends BaseAdapter {

	/**
	 * Supplies ready-made row views ahead of inflation; a null from takeView makes inflateView
	 * inflate the layout instead.
	 */
	public interface RowViewPool {
		void addViews(List<View> views);
		View takeView();
	}
	
	/**
	 * Receives the absolute path of a clicked directory; this adapter never changes currentPath,
	 * so showing another directory depends on the navigator.
	 */
	public interface PathNavigator {
		void navigateTo(String path);
	}

	private FragmentActivity activity;
	/**
	 * Snapshot of currentPath's entries, without dot-prefixed names unless hidden files are shown,
	 * with folders first; it is replaced whole on every refresh, so positions only index the
	 * latest snapshot.
	 */
	private List<File> files;
	private String currentPath;
	private RowViewPool rowViewPool;
	private Drawable imageDrawable;
	private Drawable videoDrawable;
	private DrawableCache<File, Drawable> thumbnailCache;
	private ThumbnailLoader thumbnailLoader;
	private FileQueue fileOperations;
	/**
	 * Entries compare by path and survive refresh, so a selected file that vanished from disk
	 * stays selected until the set is cleared.
	 */
	private Set<File> selectedFiles = Collections.synchronizedSet(new HashSet<File>());
	/**
	 * One listener instance is shared by every row; each finds its file through the view or
	 * checkbox tag rather than capturing it.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener();
	private SelectionListener checkListener = new SelectionListener();
	private DeleteDialogListener deleteListener = new DeleteDialogListener();
	private MediaScanner fileRecords;
	private PathNavigator navigator;
	/**
	 * Gets onStart, one onProgress per published file, then onFinish from FileTask, all on the UI
	 * thread.
	 */
	private ProgressListener<File> taskListener;

	public FileListAdapter(FragmentActivity activity, String path,
			RowViewPool rowViewPool, Drawable imageDrawable,
			Drawable videoDrawable, DrawableCache<File, Drawable> thumbnailCache,
			FileQueue fileOperations, PathNavigator navigator,
			ProgressListener<File> listener) {
		this.activity = activity;
		this.currentPath = path;
		this.rowViewPool = rowViewPool;
		this.imageDrawable = imageDrawable;
		this.videoDrawable = videoDrawable;
		this.thumbnailCache = thumbnailCache;
		this.thumbnailLoader = new ThumbnailLoader(activity, thumbnailCache);
		this.fileOperations = fileOperations;
		this.navigator = navigator;
		taskListener = listener;
		// The directory is read synchronously on the calling thread; listFiles does not use
		// fileRecords, so assigning it afterwards is harmless.
		files = listFiles();
		fileRecords = MyApplication.getInstance().getMediaScanner();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A recycled view keeps its holder and listeners from createView; only its content is
		// rebound below.
		if (convertView == null) {
			convertView = createView();
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Rebinding the file on every call makes a click act on the file now shown, not the one
		// the view first held.
		holder.file = getFileAt(pos);
		
		bindIcon(holder, holder.file);
		holder.nameView.setText(holder.file.getName());
		holder.dateView.setText(formatDate(holder.file));
		
		// The tag must be updated before setChecked, because setChecked fires SelectionListener
		// when the state flips and that listener reads the tag; with the current file tagged, the
		// callback only re-adds or re-removes that file, which leaves the set unchanged.
		holder.checkBox.setTag(holder.file);
		holder.checkBox.setChecked(isSelected(holder.file));
		return convertView;
	}
	
	/**
	 * Formats as two-digit day, abbreviated month name in the configuration's first locale, and
	 * four-digit year; a new formatter is built per call.
	 */
	private String formatDate(File file) {
		Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = ConfigurationCompat.getLocales(configuration).get(0);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", locale);
		return sdf.format(file.lastModified());
	}

	/**
	 * Returns a new listener each call; it only cancels thumbnail tasks of rows going to the scrap
	 * heap, so it has to be registered on the list view for that to happen.
	 */
	public RecyclerListener getRecyclerListener() {
		return new RecycleListener();
	}

	/**
	 * Selection is left as it is, so rebound checkboxes take their state from selectedFiles.
	 */
	public void refresh() {
		files = listFiles();
		notifyDataSetChanged();
	}

	private View createView() {
		View view = inflateView();
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) view.findViewById(R.id.fileTypeImage);
		holder.nameView = (TextView) view.findViewById(R.id.fileName);
		holder.dateView = (TextView) view.findViewById(R.id.fileDate);
		holder.checkBox = (CheckBox) view.findViewById(R.id.fileMarkCheckBox);
		// Attached once per view, when the view is created; later rebinds in getView only change
		// the tag and checked state.
		holder.checkBox.setOnCheckedChangeListener(checkListener);

		view.setOnClickListener(itemClickListener);
		view.setTag(holder);
		return view;
	}

	private View inflateView() {
		// If the pool supplies a view, it is used as the row, and createView still looks up
		// the row ids in it. That view must therefore contain the same ids as file_vc_list_item.
		View v = rowViewPool.takeView();
		if (v != null)
			return v;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.file_vc_list_item, null);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int pos) {
		return getFileAt(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are positions, so they do not identify a file across refreshes.
		return pos;
	}

	public File getFileAt(int pos) {
		return files.get(pos);
	}

	/**
	 * Returns true for the eight handled ids and false otherwise, so the caller can handle other
	 * items.
	 */
	public boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.copy:
			copySelected();
			return true;
		case R.id.cut:
			cutSelected();
			return true;
		case R.id.paste:
			pasteFiles();
			return true;
		case R.id.delete:
			deleteSelected();
			return true;
		case R.id.checkAll:
			selectAll();
			return true;
		case R.id.unCheckAll:
			unselectAll();
			return true;
		case R.id.rename:
			renameSelected();
			return true;
		case R.id.createFolder:
			createFolder();
			return true;
		}
		return false;
	}
	
	public String getDirectory() {
		return currentPath;
	}

	/**
	 * A copy, so callers and tasks iterate a snapshot while the synchronized set keeps changing.
	 */
	public List<File> getSelectedFiles() {
		return new ArrayList<File>(selectedFiles);
	}

	/**
	 * The listing is refreshed only on the dialog's positive action.
	 */
	private void createFolder() {
		FileDialogs.createFolderDialog(activity, currentPath,
				new NoOpActionCallbacks() {
					@Override
					public void onPositiveAction() {
						refresh();
					}
				}).show();
	}

	/**
	 * Copy and cut only hand the selection to the FileQueue and keep it selected; the transfer
	 * itself happens later in PasteTask.
	 */
	private void copySelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			fileOperations.queueCopies(getSelectedFiles());
		}
	}

	private void cutSelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			fileOperations.queueMoves(getSelectedFiles());
		}
	}

	/**
	 * Paste checks the queue, not the selection, yet shows the same message when it is empty.
	 */
	private void pasteFiles() {
		if (fileOperations.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			new PasteTask().
					executeOnExecutor(AppExecutors.asyncTaskExecutor);
		}
	}

	/**
	 * Rename needs exactly one selected file; zero or several show different messages.
	 */
	private void renameSelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (selectedFiles.size() > 1) {
			Toast.makeText(activity, R.string.toManyFilesSelectedErrorMsg,
					Toast.LENGTH_SHORT).show();
			return;
		}

		File file = selectedFiles.iterator().next();
		showRenameDialog(file);
	}

	private void showRenameDialog(File file) {
		FileRenamer renamer = new FileRenamer() {

			@Override
			public void rename(String name, File file) throws AppException,
					IOException {
				// Validation happens after resolving, so "." or ".." resolve to an existing
				// directory and fail the exists check; renaming "a.txt" to an existing "b.txt"
				// throws renameAlreadyExistsError before anything is moved.
				File newFile = resolveFile(name);
				validateRename(name, file.getName());
				FileUtils.renameFile(file, newFile);
				// The old File no longer exists after the rename, so its media record is replaced
				// and the selection cleared before relisting.
				fileRecords.replaceFile(file, newFile);
				selectedFiles.clear();
				refresh();
			}

			private void validateRename(String name, String oldName)
					throws AppException {
				// Checks run in order: empty name, unchanged name, then a clash with an existing
				// entry.
				if (name.length() == 0) {
					throw new AppException(activity.getString(R.string.renameNoNameError));
				}
				if (name.equals(oldName)) {
					throw new AppException(activity.getString(R.string.renameSameNameError));
				}
				else if (resolveFile(name).exists()) {
					throw new AppException(activity.getString(R.string.renameAlreadyExistsError));
				}
			}
		};
		FileDialogs.createRenameDialog(activity, file, renamer).show();
	}

	private void deleteSelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The setting chooses between a confirmation dialog, whose button runs deleteFiles through
		// deleteListener, and deleting at once.
		if (Settings.isConfirmDelete()) {
			DialogHelper.createConfirmDialogWithMessageId(
					activity,
					R.string.deleteConfirmDialogSummary,
					R.string.deleteButton,
					deleteListener).show();
		} else {
			deleteFiles();
		}
	}

	/**
	 * Ignores which button was pressed; it acts on whatever DialogHelper calls it for.
	 */
	private class DeleteDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			deleteFiles();
		}
	}

	/**
	 * The selection is copied and cleared before deleting, so later checkbox rebinds no longer
	 * show removed files.
	 */
	private void deleteFiles() {
		List<File> files = getSelectedFiles();
		selectedFiles.clear();

		// A single regular file is deleted synchronously on the UI thread with no progress
		// reports; one folder, or two or more entries, go to DeleteTask instead.
		if (files.size() == 1 && files.get(0).isFile()) {
			new FileDeleter(files.get(0)).run();
			fileRecords.removeFile(files.get(0));
			refresh();
		} else {
			new DeleteTask(files)
					.executeOnExecutor(AppExecutors.asyncTaskExecutor);
		}
	}
	
	/**
	 * Selects every entry of the current snapshot; refresh then rebinds visible checkboxes as
	 * checked, though entries new on disk since the snapshot stay unselected.
	 */
	private void selectAll() {
		selectedFiles.clear();
		selectedFiles.addAll(files);
		refresh();
	}

	private void unselectAll() {
		selectedFiles.clear();
		refresh();
	}

	private boolean isSelected(File f) {
		return selectedFiles.contains(f);
	}

	// Resolves a name relative to the current directory; "." and ".." are handled specially.
	private File resolveFile(String name) {
		if (name.equals(".")) {
			return new File(currentPath);
		}
		if (name.equals("..")) {
			return new File(FileUtils.getParentPath(currentPath));
		}
		return new File(currentPath, name);
	}

	/**
	 * Static because it needs only the view's tag; views without a holder are skipped.
	 */
	private static class RecycleListener implements RecyclerListener {
		@Override
		public void onMovedToScrapHeap(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null) {
				holder.recycle();
			}
		}
	}

	/**
	 * Holds at most one pending thumbnail task per row, created and cancelled only through the
	 * methods below.
	 */
	private static class ViewHolder {
		private static final String TAG = "FileListAdapter$ViewHolder";
		private ThumbnailTask thumbnailTask;
		public ImageView icon;
		public TextView nameView;
		public TextView dateView;
		public CheckBox checkBox;
		public File file;

		/**
		 * An unfinished earlier task for this row is cancelled first, so only one thumbnail load
		 * per row stays pending.
		 */
		public void loadThumbnailAsync(File file, FileCategory category,
				ThumbnailLoader loader, Drawable defaultDrawable) {
			if (isThumbnailRunning()) {
				Logger.error(TAG,
						"LoadAndSetThumbnailTask already running for file item view - cancelling it");
				cancelThumbnail();
			}
			thumbnailTask = new ThumbnailTask(file, category, this.icon, loader,
					defaultDrawable);
			thumbnailTask.executeOnExecutor(AppExecutors.thumbnailExecutor);
		}

		public void recycle() {
			cancelThumbnail();
		}

		private void cancelThumbnail() {
			if (thumbnailTask != null) {
				thumbnailTask.cancel(true);
				thumbnailTask = null;
			}
		}

		private boolean isThumbnailRunning() {
			// A finished task counts as not running, yet cancelThumbnail still clears it on
			// recycle.
			return thumbnailTask != null && !thumbnailTask.isFinished();
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			File file = holder.file;
			// Navigating to a directory clears the selection first; a regular file is handed to
			// IntentHelper to open.
			if (file.isDirectory()) {
				selectedFiles.clear();
				navigator.navigateTo(file.getAbsolutePath());
			} else {
				IntentHelper.openFile(activity, file);
			}
		}
	}

	private class SelectionListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			File file = (File) view.getTag();
			if (isChecked) {
				selectedFiles.add(file);
			} else {
				selectedFiles.remove(file);
			}
		}
	}

	/**
	 * runTask runs on the executor and returns its exception instead of throwing, so onPostExecute
	 * on the UI thread can show the message after onStart and the progress calls.
	 */
	private abstract class FileTask extends AsyncTask<Void, File, Exception> {
		protected abstract Exception runTask(Void... params);

		protected void reportProgress(File... files) {
			// Each publishProgress call in the subclasses passes one file, so only the first
			// element is reported.
			taskListener.onProgress(files[0]);
		}

		/**
		 * The listing is refreshed before onFinish, and a returned exception is shown as a short
		 * toast with its message.
		 */
		protected void onFinished(Exception e) {
			refresh();
			taskListener.onFinish();
			if (e != null) {
				Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			taskListener.onStart();
		}

		@Override
		protected Exception doInBackground(Void... param) {
			return runTask(param);
		}

		@Override
		protected void onProgressUpdate(File... files) {
			reportProgress(files);
		}

		@Override
		protected void onPostExecute(Exception e) {
			onFinished(e);
		}
	}

	private class DeleteTask extends FileTask {
		private List<File> files;

		public DeleteTask(List<File> files) {
			this.files = files;
		}

		/**
		 * Any exception stops the loop, so later files are not deleted and fileRecords.removeFiles
		 * is not called.
		 */
		protected Exception runTask(Void... params) {
            try {
                performDelete();
            } catch (Exception e) {
                return e;
            }
            return null;
		}

		private void performDelete() {
			for (File f : files) {
				FileDeleter deleter = new FileDeleter(f, progressListener);
				deleter.run();
			}
			fileRecords.removeFiles(files);
		}

		/**
		 * Publishes each processed file as progress; move and copy callbacks are not used while
		 * deleting.
		 */
		private FileOperationListener progressListener = new FileOperationListener() {

			@Override
			public void onFileProcessed(File file) {
				publishProgress(file);
			}

			@Override
			public void onMove(File source, File target) {}

			@Override
			public void onCopy(File source, File target) {}
		};
	}

	private class PasteTask extends FileTask {
		/**
		 * If the transfer throws, the selection is kept and the media records are not updated.
		 */
		protected Exception runTask(Void... params) {
            try {
                PasteRecorder recorder = new PasteRecorder();
                // This runs on the executor thread and clears selectedFiles, which the UI thread
                // also changes, so the set is synchronized. Only the record update happens after the transfer.
                fileOperations.transferTo(new File(currentPath), recorder);
                selectedFiles.clear();
                updateFileRecords(recorder.getTargets(), recorder.getSources());
            } catch (Exception e) {
                return e;
            }
            return null;
		}

		/**
		 * Moved originals are dropped from the records and every target, copied or moved, is
		 * scanned.
		 */
		private void updateFileRecords(List<File> targets, List<File> sources) {
			fileRecords.removeFiles(sources);
			fileRecords.scanFileList(targets);
		}

		/**
		 * Copies record only the target while moves also record the source, so only moved
		 * originals are removed from the records.
		 */
		private class PasteRecorder extends FileOperationAdapter {

			private List<File> sources = new ArrayList<File>();
			private List<File> targets = new ArrayList<File>();

			@Override
			public void onCopy(File source, File target) {
				publishProgress(source);
				targets.add(target);
			}

			@Override
			public void onMove(File source, File target) {
				publishProgress(source);
				targets.add(target);
				sources.add(source);
			}

			public List<File> getTargets() {
				return targets;
			}

			public List<File> getSources() {
				return sources;
			}
		}
	}

	private void setIcon(ViewHolder holder, int resID) {
		holder.icon.setImageResource(resID);
	}

	private void loadThumbnail(ViewHolder holder, File file, FileCategory cat,
			Drawable defaultDrawable) {
		// On a cache hit the cached drawable is shown and no task starts; on a miss the
		// placeholder is shown while the task loads into the same icon.
		Drawable thumbnail = thumbnailCache.get(file);
		if (thumbnail == null) {
			holder.loadThumbnailAsync(file, cat, thumbnailLoader, defaultDrawable);
		} else {
			defaultDrawable = thumbnail;
		}
		holder.icon.setImageDrawable(defaultDrawable);
	}

	private void bindIcon(ViewHolder holder, File file) {
		final String ext = FileUtils.getExtension(file.getName());
		// Directories are checked before the extension category, so a folder with a dotted name
		// still gets the folder icon.
		if (file.isDirectory()) {
			setIcon(holder, R.drawable.ic_filetype_folder_with_bg);
			return;
		}
		FileCategory cat = FileTypeDetector.getCategory(ext);
		// Images and videos get thumbnails over their placeholders, audio a fixed icon, and every
		// other category the text icon.
		switch (cat) {
		case IMAGE:
			loadThumbnail(holder, file, FileCategory.IMAGE, imageDrawable);
			break;

		case VIDEO:
			loadThumbnail(holder, file, FileCategory.VIDEO, videoDrawable);
			break;

		case AUDIO:
			setIcon(holder, R.drawable.ic_filetype_audio_with_bg);
			break;

		default:
			setIcon(holder, R.drawable.ic_filetype_text_with_bg);
			break;
		}
	}

	/**
	 * Lists, filters, then sorts; refresh and the constructor both use this order.
	 */
	private List<File> listFiles() {
		List<File> files = FileUtils.listFiles(currentPath);
		files = filterHidden(files);
		files = sortFiles(files);
		return files;
	}

	/**
	 * Hidden means the name starts with a dot, as in ".nomedia"; when hidden files are shown the
	 * input list is returned unchanged.
	 */
	private List<File> filterHidden(List<File> files) {
		if (Settings.isShowHiddenFiles()) {
			return files;
		}
		List<File> visibleFiles = new ArrayList<File>(files.size());
		for (File file : files) {
			if (!file.getName().startsWith(".")) {
				visibleFiles.add(file);
			}
		}
		return visibleFiles;
	}

	/**
	 * File.compareTo compares paths, which in one directory amounts to names; on a case-sensitive
	 * system [b.txt, zdir, A.txt, adir] becomes [adir, zdir, A.txt, b.txt].
	 */
	private List<File> sortFiles(List<File> files) {
		List<File> folders = new ArrayList<File>(files.size());
		List<File> otherFiles = new ArrayList<File>(files.size());

		for (File f : files) {
			if (f.isDirectory()) {
				folders.add(f);
			} else {
				otherFiles.add(f);
			}
		}
		Collections.sort(folders);
		Collections.sort(otherFiles);

		List<File> result = new ArrayList<File>(files.size());
		result.addAll(folders);
		result.addAll(otherFiles);
		return result;
	}
}
