/*
 * Shows a stack of directory listings, one ListView per directory opened, with only the top list
 * visible inside listContainer. Opening a folder pushes a new list through NavigateListener, and
 * back pops it. Home, the storage spinner and navigateTo clear the stack and start a new one. The
 * top adapter supplies the current directory to the menu, the message bar, the header and download
 * refreshes. Spinner selection is queued until the container is resumed, and row views move
 * between lists through one shared pool.
 */
package valnonix.apps.vd.viewcontainer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.cache.DrawableCache;
import valnonix.apps.device.permission.PermissionChecker;
import valnonix.apps.files.FileUtils;
import valnonix.apps.files.messages.ResourceErrorMessages;
import valnonix.apps.files.queue.FileQueue;
import valnonix.apps.files.queue.PendingFileQueue;
import valnonix.apps.logging.Logger;
import valnonix.apps.menutint.MenuTinter;
import valnonix.apps.storage.StorageFacade;
import valnonix.apps.a.ui.ToolbarHolder;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.AppExecutors;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.common.ProgressListener;
import valnonix.apps.vd.common.Settings;
import valnonix.apps.vd.download.DownloadActions;
import valnonix.apps.vd.viewcontainer.internal.MessageView;
import valnonix.apps.vd.viewcontainer.internal.StorageHelper;
import valnonix.apps.vd.viewcontainer.internal.filelist.FileListAdapter;
import valnonix.apps.vd.viewcontainer.widget.queue.DeferredActionQueue;
import valnonix.apps.vd.viewcontainer.widget.spinner.LoadingSpinnerBar;
import valnonix.apps.vd.viewcontainer.widget.spinner.NullSpinnerBar;
import valnonix.apps.vd.viewcontainer.widget.spinner.SpinnerBar;
import valnonix.apps.vd.viewcontainer.widget.spinner.StorageSpinnerBar;

public class PathViewContainer extends ViewContainer {

	public static final String TAG = "PathViewContainer";
	
	/**
	 * The start or home path, set by the constructor and navigateTo and reloaded by goHome. The
	 * directory actually shown comes from the top adapter, not from this field.
	 */
	private String currentPath;
	
	private View rootView;
	private FrameLayout listContainer;
	private View emptyView;
	private TextView emptyHeader;
	private View progressContainer;
	private TextView progressText;
	
	/**
	 * Action bar display options captured in onStart and put back in onStop.
	 */
	private int savedDisplayOptions;
	/**
	 * Path selector in the action bar. It may begin as a loading spinner that ContainerLoadTask
	 * replaces once storage dirs are known.
	 */
	private SpinnerBar pathLoader;
	
	/**
	 * One cache shared by every adapter this container creates, so thumbnails survive when lists
	 * are pushed and popped.
	 */
	private DrawableCache<File, Drawable> thumbnailCache = new DrawableCache<File, Drawable>(); 
	private NavigateListener navigateListener = new NavigateListener();
	private FileQueue fileQueue = new PendingFileQueue(new ResourceErrorMessages(MyApplication.getInstance()));
	private ProgressListener<File> fileProgressListener = new FileProgressListener();
	/**
	 * Holds PathLoadCallbacks until ResumedCheck reports resumed. onResume drains it.
	 */
	private DeferredActionQueue pendingSpinnerUpdates = new DeferredActionQueue(new ResumedCheck());
	private PathChangeListener pathChangeListener = new PathChangeListener();
	/**
	 * Stack of directory lists; the last element is the visible top list.
	 */
	private List<ListView> listViews = new ArrayList<ListView>();
	
	/**
	 * Pool shared by all adapters, so rows reclaimed from a removed list can be reused by the next
	 * one.
	 */
	private FileListAdapter.RowViewPool viewPool = new ThumbnailViewPool();
	
	private MessageHandler messageHandler;
	
	/**
	 * Registered in onStart and unregistered in onStop, so download broadcasts are handled only
	 * while started.
	 */
	private BroadcastReceiver downloadReceiver = new DownloadFinishedReceiver();
	private IntentFilter downloadFilter = new IntentFilter(DownloadActions.ACTION_DOWNLOAD_FINISHED_IND);
	
	/**
	 * Loaded lazily on first use and then reused by every adapter.
	 */
	private Drawable imageIcon;
	private Drawable videoIcon; 
	
	private AppCompatActivity activity;
	
	/**
	 * No list is created here; onStart pushes the first one. activity is assigned before
	 * inflating, because setupBannerAd reaches it through getActivity, and rootView must exist
	 * before findViews and initMessageHandler.
	 */
	public PathViewContainer(AppCompatActivity activity, ToolbarHolder toolbarHolder, String startPath, boolean showAds) {
		
		currentPath = startPath;
		this.activity = activity;
		rootView = activity.getLayoutInflater().inflate(R.layout.file_vc, null, false);
		findViews(rootView);
		initLoader(toolbarHolder, startPath);
		initMessageHandler();

		if (showAds) {
			setupBannerAd(rootView, getName());
		} else {
			hideBannerAd(rootView);
		}
	}

	@Override
	public String getName() {
		return "Files";
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.fileViewContainerTitle);
		setupActionBar();
		registerDownloadReceiver();

		// Only when the stack is empty, as on the first start. A restart after onStop keeps the
		// lists already built.
		if (listViews.isEmpty()) {
			pushListView(currentPath);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Spinner updates queued while not resumed run here. This relies on super.onResume having
		// already set the resumed state that ResumedCheck reads.
		pendingSpinnerUpdates.runPending();
		// Storage and permission messages are checked again, since their conditions may have
		// changed while paused.
		messageHandler.update();
		
		// Refresh the list on the next pass of the message loop.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshList();
			}
		}, 0);

	}

	@Override
	public void onStop() {
		super.onStop();
		// Puts back the action bar options saved in onStart and hides the path spinner.
		restoreActionBar();
		// Paired with registration in onStart; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterDownloadReceiver();
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed while the top directory is not the root separator. At the root it falls
		// through to ViewContainer, which returns false.
		if (!FileUtils.isSeparator(getCurrentPath()) ) {
			goUp();
			return true;
		}
		
		return super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflateMenu(menu);
		// Change color of icons within popup menu popup.
		MenuTinter.tintMenuIcons(activity, menu.getItem(0).getSubMenu(), R.color.popupIconColorTint);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Home reloads the start path as a single fresh list rather than going up one level.
	        case R.id.home:
	            goHome();
	            return true;
	        default:
	        	// The top adapter gets the item first. Only items it does not handle reach the
	        	// base class, which reports them as handled.
	        	if (!getTopAdapter().handleMenuItem(item)) {
	        		return super.onOptionsItemSelected(item);	
	        	} else {
	        		return true;
	        	}
	    }
	}
	
	/**
	 * Replaces both the home path and the whole stack with one list for path.
	 */
	public void navigateTo(String path) {
		currentPath = path;
		loadPath(path);
	}
	
	/**
	 * Returns the selection from the visible top list only.
	 */
	public List<File> getFiles() {
		return getTopAdapter().getSelectedFiles();
	}
	
	private String getCurrentPath() {
		return getTopAdapter().getDirectory();
	}
		
	private void inflateMenu(Menu menu) {
		MenuInflater menuInflater = activity.getMenuInflater();
		menuInflater.inflate(R.menu.file_vc_actions, menu);
	}
	
	private void goHome() {
		loadPath(currentPath);
	}
	
	/**
	 * With two or more lists, the previous one is shown again as it was. With one list, the stack
	 * is rebuilt at the parent directory, for example /a/b becomes /a.
	 */
	private void goUp() {
		if (listViews.size() >= 2) {
			popListView();
		} else {
			loadPath(FileUtils.getParentPath(getTopAdapter().getDirectory()));
		}
	}
	
	/**
	 * The stack is emptied first, so showListView sees no old top list and the new list becomes
	 * the only entry. clearListViews recycles rows from the list it finds by id, then removes
	 * every child. The spinner selection is queued to run only while resumed.
	 */
	private void loadPath(String path) {
		listViews.clear();
		clearListViews();
		pendingSpinnerUpdates.enqueue(new PathLoadCallback(path));
		pushListView(path);
	}
	
	/**
	 * Requires at least one list on the stack; when it is empty, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private ListView getTopListView() {
		return listViews.get(listViews.size() - 1);
	}
	
	/**
	 * The final cast assumes every list on the stack was built by pushListView.
	 */
	private FileListAdapter getTopAdapter() {
		ListAdapter adapter = getTopListView().getAdapter();
		
		// Check if there is a header view and unwrap the original adapter.
		if (adapter instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)adapter;
			adapter = headerViewListAdapter.getWrappedAdapter();
		}
		
		return (FileListAdapter)adapter;
	}
	
	/**
	 * addHeader runs before setAdapter, since ListView required header views to be added first
	 * before Android 4.4. All lists share emptyView, and the adapter's recycler listener is told
	 * when its rows go to the scrap heap.
	 */
	private void pushListView(String path) {
		
		FileListAdapter adapter = createAdapter(path);
		ListView listView = (ListView)activity.getLayoutInflater().inflate(R.layout.file_vc_list, null, false);
		
		addHeader(listView, adapter, path);
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		listView.setRecyclerListener(adapter.getRecyclerListener());
		showListView(listView);
	}
	
	private FileListAdapter createAdapter(String path) {
		return new FileListAdapter(activity, path, viewPool, getImageDrawable(), getVideoDrawable(), thumbnailCache, fileQueue, 
								   navigateListener, fileProgressListener);
	}
		
	private Drawable getImageDrawable() {
		if (imageIcon == null) {
			imageIcon = AppCompatResources.getDrawable(activity, R.drawable.ic_filetype_image_with_bg);
		}
		
		return imageIcon;
	}
	
	private Drawable getVideoDrawable() {
		if (videoIcon == null) {
			videoIcon = AppCompatResources.getDrawable(activity, R.drawable.ic_filetype_video_with_bg);
		}
		
		return videoIcon;
	}
	
	/**
	 * When the path setting is on, the path appears both in the shared empty-state header and in a
	 * list header. HeaderObserver keeps both equal to the adapter's directory. Adding a header
	 * makes ListView wrap the adapter in HeaderViewListAdapter, which getTopAdapter unwraps.
	 */
	private void addHeader(ListView listView, FileListAdapter adapter, String path) {
		if (Settings.isShowCurrentFilePath()) {
			emptyHeader.setVisibility(View.VISIBLE);
			emptyHeader.setText(path);
			TextView header = (TextView)activity.getLayoutInflater().inflate(R.layout.file_vc_list_header, null);
			header.setText(path);
			
			// Keep header updated based on list changes.
			adapter.registerDataSetObserver(new HeaderObserver(adapter, header));
			listView.addHeaderView(header);
		} else {
			emptyHeader.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The previous top is hidden, not removed, so popping shows it again without reloading.
	 */
	private void showListView(ListView listView) {
		if (listViews.size() > 0) {
			getTopListView().setVisibility(ListView.GONE);
		}
		
		listViews.add(listView);
		listContainer.addView(listView);
		messageHandler.update();
	}
	
	/**
	 * emptyView is shared by all lists, so after removal its state is recomputed for the new top
	 * list.
	 */
	private void popListView() {
		if (listViews.size() > 0) {
			ListView prevListView = getTopListView();
			listViews.remove(prevListView);
			removeListView(prevListView);
		}
		
		if (listViews.size() > 0) {
			getTopListView().setVisibility(ListView.VISIBLE);
			updateEmptyState();
		}
		
		messageHandler.update();
	}
	
	private void removeListView(ListView listView) {
		recycleViews(listView);
		listContainer.removeView(listView);
	}

	private void clearListViews() {
		ListView listView = (ListView)listContainer.findViewById(R.id.fileList);
		recycleViews(listView);
		listContainer.removeAllViews();		
	}
	
	/**
	 * Row views the list still holds are reclaimed into the pool. The pool takes at most
	 * POOL_LIMIT of them and leaves the rest in the local list.
	 */
	private void recycleViews(ListView listView) {
		if (listView != null) {
			ArrayList<View> views = new ArrayList<View>(50);
			
			listView.reclaimViews(views);
			viewPool.addViews(views);
		}
	}
	
	private void findViews(View rootView) {
		listContainer = (FrameLayout)rootView.findViewById(R.id.fileListContainer);
		emptyView = rootView.findViewById(R.id.fileEmptyMsg);
		emptyHeader = (TextView)rootView.findViewById(R.id.fileEmptyMsgHeader);
		progressContainer = rootView.findViewById(R.id.fileProgressContainer);
		progressText = (TextView)progressContainer.findViewById(R.id.fileProcessedFileText);
	}
	
	private void initMessageHandler() {
		FrameLayout container = (FrameLayout)rootView.findViewById(R.id.messageContainer);
		messageHandler = new MessageHandler(new PathProvider(), activity.getLayoutInflater(), container);
	}
	
	/**
	 * Must be paired with restoreActionBar. onStart saves the options here, and onStop writes them
	 * back.
	 */
	private void setupActionBar() {
		savedDisplayOptions = activity.getSupportActionBar().getDisplayOptions();
		pathLoader.attach();
	}
	
	private void restoreActionBar() {
		activity.getSupportActionBar().setDisplayOptions(savedDisplayOptions);
		pathLoader.clear();
	}
		
	/**
	 * Reloads the top adapter and recomputes the empty state. It runs from the post in onResume
	 * and when a download into the current directory finishes.
	 */
	private void refreshList() {
		getTopAdapter().refresh();
		updateEmptyState();
	}
	
	/**
	 * The list container stays hidden behind the progress view until hideProgress runs.
	 */
	private void showProgress() {
		progressText.setText("");
		listContainer.setVisibility(View.GONE);
		progressContainer.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress() {
		progressText.setText("");
		progressContainer.setVisibility(View.GONE);
		listContainer.setVisibility(View.VISIBLE);
	}
	
	private void setProgressFile(File file) {
		progressText.setText(file.getName());
	}
	
	/**
	 * Shows either the shared emptyView or the top list, never both.
	 */
	private void updateEmptyState() {
		ListView listView = getTopListView();
		if (!listView.getAdapter().isEmpty()) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Without external file info a loading spinner is shown first; it is replaced
	 * once the info has been refreshed in the background.
	 */
	private void initLoader(ToolbarHolder toolbar, String startPath) {
		StorageFacade checker = new StorageFacade(MyApplication.getInstance());
		if (checker.hasStorageDirs()) {
			pathLoader = createLoader(toolbar, startPath);
		} else {
			pathLoader = new LoadingSpinnerBar(activity.getSupportActionBar(), toolbar);
			// The task runs on the app's AsyncTask executor. Its onPostExecute, on the main
			// thread, replaces pathLoader.
			new ContainerLoadTask(toolbar, startPath).executeOnExecutor(AppExecutors.asyncTaskExecutor);
		}
	}

	private SpinnerBar createLoader(ToolbarHolder toolbarHolder, String startPath) {
		StorageFacade fileChecker = new StorageFacade(MyApplication.getInstance());
		// The storage spinner is offered only when there is more than one storage dir.
		if (fileChecker.hasMultipleStorageDirs()) {
			return new StorageSpinnerBar(activity.getSupportActionBar(), toolbarHolder, startPath, pathChangeListener);
		} else {
			return new NullSpinnerBar();
		}
	}
	
	private void registerDownloadReceiver() {
		activity.registerReceiver(downloadReceiver, downloadFilter);
	}
	
	private void unregisterDownloadReceiver() {
		activity.unregisterReceiver(downloadReceiver);
	}

	/**
	 * Called by adapters when a folder is opened. It pushes a list so back returns to the parent,
	 * and unlike the container's navigateTo it leaves currentPath unchanged.
	 */
	private class NavigateListener implements FileListAdapter.PathNavigator {

		@Override
		public void navigateTo(String path) {
			pushListView(path);
		}
	}
	
	/**
	 * A last-in, first-out pool of row views, shared by the adapters. As a static class it holds
	 * no reference to the container.
	 */
	private static class ThumbnailViewPool implements FileListAdapter.RowViewPool {
		
		/**
		 * Upper bound on pooled rows. For example, with 20 pooled and 10 offered, 5 are taken from
		 * the end of the offered list and 5 stay in it.
		 */
		private static final int POOL_LIMIT = 25;

		private List<View> pooledViews = new ArrayList<View>(POOL_LIMIT);
		
		@Override
		public void addViews(List<View> views) {
			while (pooledViews.size() < POOL_LIMIT && !views.isEmpty()) {
				View view = views.remove(views.size() - 1);
				addToPool(view);
			}
		}

		@Override
		public View takeView() {
			// Returns null when the pool is empty; otherwise returns the most recently added view.
			return pooledViews.isEmpty() ? null : pooledViews.remove(pooledViews.size() - 1);
		}

		private void addToPool(View view) {
			// Views without a fileListItem child are dropped. The contains check stops one view
			// from being pooled twice.
			if (view.findViewById(R.id.fileListItem) != null) {
				if (!pooledViews.contains(view)) {
					resetView(view);
					pooledViews.add(view);
				}
			}
		}
		
		/**
		 * Clears the tag and type image so a reused row keeps no data or drawable from its
		 * previous file.
		 */
		private void resetView(View view) {
			view.setTag(null);
			
			ImageView typeImage = (ImageView)view.findViewById(R.id.fileTypeImage);
            typeImage.setImageDrawable(null);
		}
	}
	
	/**
	 * Deferred action queued by loadPath that makes the path spinner select path once the
	 * container is resumed.
	 */
	private class PathLoadCallback implements DeferredActionQueue.Action {
		
		private String path;
		
		public PathLoadCallback(String path) {
			this.path = path;
		}
		
		@Override
		public void run() {
			pathLoader.selectPath(path);
		}
	}
	
	/**
	 * Lets deferred actions run only between onResume and onPause.
	 */
	private class ResumedCheck implements DeferredActionQueue.Condition {

		@Override
		public boolean isReady() {
			return isResumed();
		}
	}
	
	/**
	 * Picking a storage root in the spinner rebuilds the stack at that root. currentPath is left
	 * as it is, so home still returns to the start path.
	 */
	private class PathChangeListener implements StorageSpinnerBar.PathSelectionListener {
		@Override
		public void onPathSelected(String path) {
			loadPath(path);
		}
	}
	
	/**
	 * Gives the static MessageHandler a way to read the current top directory.
	 */
	private class PathProvider {
		public String getPath() {
			return getTopAdapter().getDirectory();
		}		
	}
	
	/**
	 * Shows at most one message, in priority order: storage unusable, then the
	 * files-deleted-on-uninstall notice, then storage permission, then SD card root; when none
	 * applies, the message is hidden. Each cancel button saves the dismissal in Settings and calls
	 * reset.
	 */
	private static class MessageHandler extends MessageView {
		
		private PathProvider pathProvider;
		private PermissionChecker storageAccess;
		private StorageFacade fileChecker;
		
		public MessageHandler(PathProvider pathProvider, LayoutInflater inflater, FrameLayout container) {
			super(inflater, container);
			this.pathProvider = pathProvider;
			this.storageAccess = new PermissionChecker(MyApplication.getInstance());
			this.fileChecker = new StorageFacade(MyApplication.getInstance());
		}
		
		@Override
		public void update() {
			// Checked first; while storage is unusable, none of the later messages are considered.
			if (StorageHelper.isStorageUnusable()) {
				StorageHelper.showStorageNotMounted(this);
			} else if (needsDeleteFilesMsg()) {
				showCancelMessage(R.string.filesDeletedOnAppUninstallMsg, R.id.cancelButton, deletedListener);
			} else if (needsStoragePermission()) {
				showCancelMessage(R.string.storagePermissionNeededMsg, R.id.cancelButton, permissionListener);
			} else if (needsSdCardRoot()){
				showCancelMessage(R.string.sdCardNeedsRoot, R.id.cancelButton, sdCardListener);
			} else {
				hide();
			}
		}

		/**
		 * Shown for an accessible path whose location is not yet recorded. Dismissing it stores
		 * the path's storage root, computed by toRootPath in deletedListener.
		 */
		private boolean needsDeleteFilesMsg() {
			String path = pathProvider.getPath();
			return !Settings.isInDeleteFilesMsgLocations(path) && fileChecker.isAccessible(path);
		}

		/**
		 * Only from API 23 on, when the permission is missing, the message was not dismissed, and
		 * the path is on removable storage.
		 */
		private boolean needsStoragePermission() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !storageAccess.hasStoragePermission()
					&& !Settings.isStoragePermissionMsgCancelled()
					&& fileChecker.isRemovable(pathProvider.getPath());
		}

		/**
		 * Shown from KitKat on for a secondary storage path that cannot be written even though
		 * storage permission is granted, unless already dismissed.
		 */
		private boolean needsSdCardRoot() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				return false;
			} else if (Settings.isSdCardNeedsRootMsgCancelled() ||
					!storageAccess.hasStoragePermission() ||
					new File(pathProvider.getPath()).canWrite() ||
					!fileChecker.isSecondary(pathProvider.getPath())
					) {
				return false;
			} else {
				return true;
			}
		}
		
		private View.OnClickListener deletedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.addDeleteFilesMsgLocation(new StorageFacade(MyApplication.getInstance()).toRootPath(pathProvider.getPath()));
				MessageHandler.this.reset();
			}
		};
		
		private View.OnClickListener sdCardListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.markSdCardNeedsRootMsgCancelled();
				MessageHandler.this.reset();
			}
		};
		
		private View.OnClickListener permissionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.markStoragePermissionMsgCancelled();
				MessageHandler.this.reset();
			}
		};
	}
	
	/**
	 * Adapters report long file operations here. From onStart to onFinish the list is hidden
	 * behind the progress view, and onProgress shows the current file's name.
	 */
	private class FileProgressListener implements ProgressListener<File> {

		@Override
		public void onStart() {
			showProgress();
		}

		@Override
		public void onProgress(File file) {
			setProgressFile(file);
		}

		@Override
		public void onFinish() {
			hideProgress();
		}
	}
	
	/**
	 * The adapter registers this observer and so holds it, and the weak reference keeps the
	 * observer from also holding the adapter. Once the adapter is collected, changes are ignored.
	 */
	private class HeaderObserver extends DataSetObserver {
		private TextView header;
		private WeakReference<FileListAdapter> adapterRef;
		
		public HeaderObserver(FileListAdapter adapter, TextView header) {
			this.header = header;
			this.adapterRef = new WeakReference<FileListAdapter>(adapter);
		}
		
		@Override
		public void onChanged() {
			if (adapterRef.get() != null) {
				header.setText(adapterRef.get().getDirectory());
				emptyHeader.setText(adapterRef.get().getDirectory());
			}
		}		
	}
	
	/**
	 * Refreshes the storage dirs off the main thread, then replaces the loading spinner with the
	 * proper path loader.
	 */
	private class ContainerLoadTask extends AsyncTask<Void, Void, Void> {
		private ToolbarHolder toolbarHolder;
		private String startPath;
		
		public ContainerLoadTask(ToolbarHolder toolbarHolder, String startPath) {
			this.toolbarHolder = toolbarHolder;
			this.startPath = startPath;
		}

		@Override
		protected Void doInBackground(Void... params) {
            StorageFacade fileChecker = new StorageFacade(MyApplication.getInstance());
			// Checked again because the dirs may have been found after the task was created.
			if (!fileChecker.hasStorageDirs()) {
				fileChecker.refresh();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String startPath;
			// Uses the directory now shown if any list exists, so the new spinner matches where
			// the user went while loading.
			if (listViews.size() > 0) {
				startPath = getTopAdapter().getDirectory();
			} else {
				startPath = this.startPath;
			}
			
			// When resumed, the old bar is cleared and the new one attached right away. Otherwise
			// only the field changes, and setupActionBar attaches it on the next onStart.
			if (isResumed()) {
				switchLoader(startPath);
			} else {
				setLoader(startPath);
			}
		}
		
		private void switchLoader(String startPath) {
			pathLoader.clear();
			pathLoader = createLoader(toolbarHolder, startPath);
			pathLoader.attach();
		}
		
		private void setLoader(String startPath) {
			pathLoader = createLoader(toolbarHolder, startPath);
		}
	}

    /**
     * Refreshes the listing when a download finishes. Exceptions are logged so none leave
     * onReceive.
     */
    private class DownloadFinishedReceiver extends BroadcastReceiver {
        private final String tag = DownloadFinishedReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (isDownloadFinished(intent)) {
                	refreshIfCurrent();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(tag, "Exception while handling msgType: " + intent.getAction(), e);
            }
        }

		private boolean isDownloadFinished(Intent intent) {
			return DownloadActions.parseAction(intent.getAction()) == DownloadActions.Action.DOWNLOAD_FINISHED_IND; 
		}

        private void refreshIfCurrent() {
        	// Exact string match, so a subfolder of the download root is not refreshed.
        	if (PathViewContainer.this.getCurrentPath().equals(Settings.getDownloadDirectoryRoot())) {
        		refreshList();
        	}
        }
    }
	
}
