/*
 * Lets the user browse to a folder and make it the new download root, optionally moving the old
 * root's contents there. The Select button validates the selection (exactly one entry, a writable
 * directory, not inside the old root), saves it to Settings and then asks whether to move. Either
 * answer starts a DestinationPickTask on the shared executor, which shows a progress view, creates
 * the new root, runs its step in the background and finally finishes the activity, showing a toast
 * if an exception was returned. Lifecycle and menu calls are forwarded to the path view.
 */
package valnonix.apps.vd.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import valnonix.apps.ui.util.ActivityUtils;
import valnonix.apps.files.listener.FileOperationAdapter;
import valnonix.apps.files.messages.ResourceErrorMessages;
import valnonix.apps.files.queue.FileQueue;
import valnonix.apps.files.queue.PendingFileQueue;
import valnonix.apps.files.FileUtils;
import valnonix.apps.mediastore.MediaScanner;
import valnonix.apps.a.ui.ActionBarHelper;
import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.exception.AppException;
import valnonix.apps.vd.viewcontainer.ContentView;
import valnonix.apps.vd.viewcontainer.PathViewContainer;

public class DownloadDestinationPickActivity extends AppCompatActivity
{

	private ToolbarHolder toolbarHelper;
	private PathViewContainer destinationView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_destination_pick_activity);
		setupToolbar();
		ActionBarHelper.setupWithTitle(getSupportActionBar());
		setupViews();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		destinationView.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		destinationView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		destinationView.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		destinationView.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		destinationView.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return destinationView.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return destinationView.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Back is handed to the path view first; at the root it is not consumed and leaves.
		if (!destinationView.onBackPressed())
		{
			super.onBackPressed();
		}
	}
	
	private void setupViews()
	{
		initializeFileView();
		bindButtons();
	}
	
	private void setupToolbar()
	{
		toolbarHelper = new ToolbarHolder(findViewById(R.id.toolbarContainer));
		setSupportActionBar(toolbarHelper.getToolbar());
	}

	private void initializeFileView()
	{
		boolean showSort = false;			
		// The browser starts at the current download root with sorting hidden.
		destinationView = new PathViewContainer(this, toolbarHelper, Settings.getDownloadDirectoryRoot(), showSort);
		destinationView.onCreate();
		attachFileView(destinationView);
		adjustFileListMargin(destinationView);
	}
	
	private void attachFileView(ContentView fileView)
	{
		FrameLayout container = (FrameLayout) findViewById(R.id.fileViewContainer);
		container.removeAllViews();
		container.addView(fileView.getView());
	}

	private void adjustFileListMargin(ContentView fileView)
	{
		FrameLayout listContainer = (FrameLayout) fileView.getView().findViewById(R.id.fileListContainer);
		// The cast assumes the list container sits inside a RelativeLayout; all four margins are
		// then cleared.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();
		lp.setMargins(0,0,0,0);
		listContainer.setLayoutParams(lp);
	}
	
	private void bindButtons()
	{
		findViewById(R.id.cancelButton).setOnClickListener(new CancelClickListener());
		findViewById(R.id.selectButton).setOnClickListener(new SelectClickListener());
	}
	
	private class CancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			DownloadDestinationPickActivity.this.finish();
		}
	}
	
	private class SelectClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				List<File> files = destinationView.getFiles();
				String oldDirPath = Settings.getDownloadDirectoryRoot();
				// Validation must pass before saving: a thrown AppException skips the save and the
				// dialog and only shows its message as a toast.
				validateSelection(oldDirPath, files);
				// The new root is stored before the dialog, so it stays chosen whichever dialog
				// button is pressed, and the move task later reads it back from Settings.
				saveDestination(files.get(0));
				buildConfirmDialog(oldDirPath).show();
			}
			catch (AppException ex)
			{
				Toast.makeText(DownloadDestinationPickActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		private void validateSelection(String oldDirPath, List<File> files) throws AppException
		{
			new DestinationValidator(oldDirPath).validate(files);
		}

		private void saveDestination(File file)
		{
			String path = file.getAbsolutePath();
			Settings.setDownloadDirectoryRoot(path);
		}
		
		private AlertDialog buildConfirmDialog(final String oldDirPath)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(DownloadDestinationPickActivity.this);
			dialog.setMessage(R.string.downloadDestinationPickMoveOldDirectoryContentSummary);
			dialog.setPositiveButton(R.string.moveButton, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					createMoveTask(oldDirPath).executeOnExecutor(AppExecutors.EXECUTOR);
				}
			});
			dialog.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					new NoOpTask(DownloadDestinationPickActivity.this).executeOnExecutor(AppExecutors.EXECUTOR);
				}
			});
			return dialog.create();
		}
		
		private DestinationPickTask createMoveTask(String oldDirPath)
		{
			// If the chosen folder is the old root itself, there is nothing to move and a no-op
			// task is used; it still finishes the activity when done.
			if (Settings.getDownloadDirectoryRoot().equals(oldDirPath))
			{
				return new NoOpTask(DownloadDestinationPickActivity.this);
			}
			else
			{
				return new MoveDirectoryTask(DownloadDestinationPickActivity.this, oldDirPath);
			}
		}
	}

	/**
	 * Runs only the shared steps: the destination directory is created and the activity is
	 * finished after the background work.
	 */
	private static class NoOpTask extends DestinationPickTask
	{
		public NoOpTask(Activity activity)
		{
			super(activity);
		}

		@Override
		protected void performTask()
		{
			/** No action here **/
		}
	}
	
	private static class DestinationValidator
	{
		private String oldDirPath;

		DestinationValidator(String oldDirPath)
		{
			this.oldDirPath = oldDirPath;
		}

		/**
		 * Checks run in order and stop at the first failure; the first entry is only read after
		 * checkSelection has proved the list holds exactly one.
		 */
		public void validate(List<File> files) throws AppException
		{
			checkSelection(files);
			checkWritable(files.get(0));
			checkNotSubDir(files.get(0));
		}

		private void checkSelection(List<File> files) throws AppException
		{
			if (files.size() == 0)
			{
				throw new AppException(getMessage(R.string.downloadDestinationPickNothingSelectedMsg));
			}
			else if (files.size() > 1)
			{
				throw new AppException(getMessage(R.string.downloadDestinationPickToManySelectedMsg));
			}
		}

		private void checkWritable(File file) throws AppException
		{
			if (!file.isDirectory())
			{
				throw new AppException(getMessage(R.string.downloadDestinationPickIsNotDirectoryMsg));
			}
			else if (!file.canWrite())
			{
				throw new AppException(getMessage(R.string.downloadDestinationPickIsNotWritableMsg));
			}
		}
		
		private void checkNotSubDir(File file) throws AppException
		{
			// Refuses a target inside the old root, where the moved contents would be going into a
			// directory inside the one being emptied.
			if (FileUtils.isSubDirectory(file, new File(oldDirPath)))
			{
				throw new AppException(getMessage(R.string.downloadDestinationPickIsSubDirOfOldDir));
			}
		}
		
		private String getMessage(int msgId)
		{
			return MyApplication.getInstance().getString(msgId);
		}
	}

	/**
	 * Moves everything listed in the old root into the new root, reporting each file as it goes,
	 * then removes the old directory and updates the media index.
	 */
	private static class MoveDirectoryTask extends DestinationPickTask
	{
		private String oldDirPath;
		private String newDirPath;
		
		public MoveDirectoryTask(Activity activity, String oldDirPath)
		{
			super(activity);
			this.oldDirPath = oldDirPath;
			// Read at construction, after saveDestination has already stored the new root.
			this.newDirPath = Settings.getDownloadDirectoryRoot();
		}

		@Override
		protected void performTask()
		{
			FileQueue fileQueue = new PendingFileQueue(new ResourceErrorMessages(MyApplication.getInstance())); 
			fileQueue.queueMoves(listOldFiles());
			fileQueue.transferTo(new File(newDirPath), new MoveProgressListener());
			// File.delete removes a directory only when it is empty, so the old root goes away
			// only if every entry was moved out.
			deleteOldPath();
			updateMediaStore();
		}

		private List<File> listOldFiles()
		{
			return FileUtils.listFiles(oldDirPath);
		}
		
		private void deleteOldPath()
		{
			File file = new File(oldDirPath);
			file.delete();
		}
		
		private void updateMediaStore()
		{
			// The media scanner is taken from the application.
			MediaScanner mediaScanner = MyApplication.getInstance().getMediaScanner();
			mediaScanner.scanFile(newDirPath);
			// The new root is scanned and the old path is removed so the media index reflects
			// where the files now live.
			mediaScanner.removePath(oldDirPath);
		}
		
		private class MoveProgressListener extends FileOperationAdapter
		{
			@Override
			public void onCopy(File srcFile, File destFile)
			{
				// Copies and moves both publish the source file, whose name the progress view
				// shows on the main thread.
				publishProgress(srcFile);
			}

			@Override
			public void onMove(File srcFile, File destFile)
			{
				publishProgress(srcFile);
			}
		}
	}
	
	/**
	 * Any exception from the background work becomes the task result instead of being thrown, so
	 * onPostExecute can report it on the main thread.
	 */
	private static abstract class DestinationPickTask extends AsyncTask<Void, File, Exception>
	{
		/**
		 * All views and the activity are held weakly so a running task does not keep a destroyed
		 * activity alive; each use checks that the activity is still alive.
		 */
		private WeakReference<View> contentRef;
		private WeakReference<Activity> activityRef; 
		private WeakReference<View> progressRef;
		private WeakReference<TextView> fileNameRef;

		public DestinationPickTask(Activity activity)
		{
			this.activityRef = new WeakReference<>(activity);
			this.contentRef = new WeakReference<>(activity.findViewById(R.id.contentView));
			this.progressRef = new WeakReference<>(activity.findViewById(R.id.progressContainer));
			// Requires the progress container to be present in the activity's layout when the task
			// is constructed.
			this.fileNameRef = new WeakReference<>((TextView) progressRef.get().findViewById(R.id.processedFileText));
		}
		
		@Override
		protected void onPreExecute()
		{
			if (isActivityAlive())
			{
				showProgressView();
			}
		}

		@Override
		protected Exception doInBackground(Void... arg0)
		{
			try
			{
				// The destination is created before the subclass step runs, so the move has a
				// directory to transfer into.
				createDestDir();
				performTask();
			}
			catch (Exception ex)
			{
				return ex;
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(File... values)
		{
			if (isActivityAlive())
			{
				showFileName(values[0]);
			}
		}

		@Override
		protected void onPostExecute(Exception result)
		{
			showError(result);
		}
		
		protected abstract void performTask();

		protected void showError(Exception error)
		{
			if (isActivityAlive())
			{
				if (error != null)
					Toast.makeText(activityRef.get(), error.getMessage(), Toast.LENGTH_SHORT).show();
				// The activity is finished after every run, with or without an error, as long as
				// it is still alive.
				activityRef.get().finish();
			}
		}
		
		private void showProgressView()
		{
			contentRef.get().setVisibility(View.GONE);
			progressRef.get().setVisibility(View.VISIBLE);
		}

		private void showFileName(File file)
		{
			fileNameRef.get().setText(file.getName());
		}
		
		private void createDestDir()
		{
			new File(Settings.getDownloadDirectoryRoot()).mkdirs();
		}
		
		private boolean isActivityAlive()
		{
			return ActivityUtils.isAlive(activityRef.get());
		}
	}
}
