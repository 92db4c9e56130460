/*
 * Backs a list of downloads read from the download DAO and sorted with NameComparator. Each row
 * shows a name, status, speed, a tinted progress bar and action buttons. getView binds a row and
 * records its holder under the download id, so refreshActiveDownloads can rebind just the bound
 * rows from fresh DAO reads without rebuilding the list. reload re-reads everything, drops the
 * recorded holders and notifies the list. Each action button carries its download as a tag, and
 * one shared listener per action sends the matching request to a new DownloadServiceClient.
 */
package valnonix.apps.vd.viewcontainer.internal.downloadlist;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.vd.R;
import valnonix.apps.vd.db.DaoProvider;
import valnonix.apps.vd.db2.DownloadDb;
import valnonix.apps.vd.download.DownloadServiceClient;
import valnonix.apps.vd.dm.engine.progress.DownloadSizeCalculator;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.dm.model.comparators.NameComparator;
import valnonix.apps.vd.helpers.DownloadStatusText;

public class DownloadListAdapter extends BaseAdapter {

    private Context context;

    /**
     * One listener instance per action is shared by every row. Each listener reads its target
     * download from the clicked button's tag, which getView sets.
     */
    private DownloadListAdapter.PauseListener pauseListener = new DownloadListAdapter.PauseListener();
    private DownloadListAdapter.ResumeListener resumeListener = new DownloadListAdapter.ResumeListener();
    private DownloadListAdapter.RestartListener restartListener = new DownloadListAdapter.RestartListener();
    private DownloadListAdapter.CancelListener cancelListener = new DownloadListAdapter.CancelListener();

    /**
     * Holds only rows that have been bound since the last reload, each under the id it shows.
     */
    private Map<Long, DownloadListAdapter.ViewHolder> viewHolders;
    private List<DownloadItem> downloads;


    public DownloadListAdapter(Context context) {
        this.context = context;

        downloads = loadDownloads();
        // Sized to the item count, since at most one holder is kept per download id.
        viewHolders = new HashMap<>(downloads.size());
    }

    @Override
    public int getCount() {
        return downloads.size();
    }

    @Override
    public Object getItem(int i) {
        return getDownload(i);
    }

    public DownloadItem getDownload(int position) {
        return downloads.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions in the sorted list, not download ids.
        return i;
    }

    public void reload() {
        downloads = loadDownloads();
        // Holders recorded for the old list may now show other items, so they are dropped until
        // getView records them again.
        viewHolders.clear();

        notifyDataSetChanged();
    }

    public void refreshActiveDownloads() {
        DownloadDb downloadDb = DaoProvider.getDownloadDao();
        for (Map.Entry<Long, DownloadListAdapter.ViewHolder> entry : viewHolders.entrySet()) {
            // Ids no longer in the store are skipped, and that row keeps its last binding until
            // the next reload.
            if (downloadDb.contains(entry.getKey())) {
                DownloadItem download = DaoProvider.getDownloadDao().getById(entry.getKey());
                // Only status, speed, buttons and progress are rebound here. The name and the
                // button tags stay as getView set them.
                bindItem(download, entry.getValue());
            }
        }
    }

    private List<DownloadItem> loadDownloads() {
        List<DownloadItem> result = DaoProvider.getDownloadDao().getAll();
        Collections.sort(result, new NameComparator());
        return result;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows already carry the ViewHolder tag from createItemView, so only new rows are
        // inflated.
        View itemView = convertView == null ? createItemView() : convertView;
        DownloadItem download = getDownload(position);

        DownloadListAdapter.ViewHolder holder = (DownloadListAdapter.ViewHolder) itemView.getTag();
        holder.nameView.setText(download.getFileName());

        bindItem(download, holder);

        holder.pauseButton.setTag(download);
        holder.resumeButton.setTag(download);
        holder.restartButton.setTag(download);
        holder.cancelButton.setTag(download);

        updateButtons(holder, download);

        // A recycled holder leaves the id it showed before, so refreshActiveDownloads binds it
        // with this download only.
        viewHolders.values().remove(holder);
        viewHolders.put(download.getDownloadId(), holder);

        return itemView;
    }

    private View createItemView() {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.download_vc_list_item, null);

        DownloadListAdapter.ViewHolder holder = new DownloadListAdapter.ViewHolder();
        // The holder goes on the row's tag so getView can reuse the lookups and listeners when the
        // row is recycled.
        itemView.setTag(holder);
        holder.nameView = (TextView) itemView.findViewById(R.id.name);
        holder.statusView = (TextView) itemView.findViewById(R.id.status);
        holder.speedView = (TextView) itemView.findViewById(R.id.speed);
        holder.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        holder.pauseButton = (ImageButton) itemView.findViewById(R.id.pauseButton);
        holder.resumeButton = (ImageButton) itemView.findViewById(R.id.resumeButton);
        holder.restartButton = (ImageButton) itemView.findViewById(R.id.restartButton);
        holder.cancelButton = (ImageButton) itemView.findViewById(R.id.cancelButton);

        holder.pauseButton.setOnClickListener(pauseListener);
        holder.resumeButton.setOnClickListener(resumeListener);
        holder.restartButton.setOnClickListener(restartListener);
        holder.cancelButton.setOnClickListener(cancelListener);

        return itemView;
    }


    private void bindItem(DownloadItem download, DownloadListAdapter.ViewHolder holder) {
        // The status colour is resolved once and passed down to tint the progress bar after its
        // values are set.
        int colorRes = DownloadStatusText.getStatusColor(download);

        holder.statusView.setText(statusText(download));
        holder.speedView.setText(DownloadStatusText.getSpeedText(download));

        updateButtons(holder, download);
        updateProgress(download, holder, colorRes);
    }

    private void tintProgress(ProgressBar progressBar, int colorRes) {
        int colorValue = ContextCompat.getColor(context, colorRes);
        Drawable progressDrawable = progressBar.getProgressDrawable();
        // SRC_IN replaces the drawable's colours with the tint while keeping its shape. Because
        // the tint is set on every bind, a recycled bar never keeps the previous item's colour.
        progressDrawable.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }

    private void updateProgress(DownloadItem download, DownloadListAdapter.ViewHolder holder, int colorRes) {
        // Items present in the download file store always show real progress values, even while
        // running with an unknown size.
        if (DaoProvider.getDownloadFileDao().contains(download.getDownloadId())) {
            setProgressValues(holder.progressBar, download);
        } else if (download.isRunning() && download.isSizeUnknown()) {
            // Running downloads of unknown size have no maximum, so the bar spins instead of
            // showing a range.
            holder.progressBar.setIndeterminate(true);
        } else {
            setProgressValues(holder.progressBar, download);
        }

        tintProgress(holder.progressBar, colorRes);
    }

    private void setProgressValues(ProgressBar progressBar, DownloadItem download) {
        // getScaledProgress yields progress at index 0 and max at index 1. setIndeterminate(false)
        // comes first so a bar left spinning by an earlier bind shows the range again.
        int[] progress = DownloadSizeCalculator.getScaledProgress(download);
        progressBar.setIndeterminate(false);
        progressBar.setMax(progress[1]);
        progressBar.setProgress(progress[0]);
    }


    private void updateButtons(DownloadListAdapter.ViewHolder holder, DownloadItem download) {
        // A failed item shows both restart and resume, a paused one shows resume, and a running or
        // pending one shows pause. The cancel button is never changed here.
        holder.restartButton.setVisibility(download.isFailed() ? View.VISIBLE : View.GONE);
        holder.pauseButton.setVisibility(download.isRunning() || download.isPending() ? View.VISIBLE : View.GONE);
        holder.resumeButton.setVisibility(download.isPaused() || download.isFailed() ? View.VISIBLE : View.GONE);
    }


    private String statusText(DownloadItem item) {
        String result;

        // Progress text is used only once some bytes have arrived. For example, a running item at
        // 0 bytes gets its plain status text instead.
        if (item.isRunning() && item.getDownloadedBytes() != 0) {
            result = DownloadStatusText.getProgressText(item);
        } else {
            result = DownloadStatusText.getStatusText(item);
        }

        return result;
    }

    /**
     * The four listeners differ only in the DownloadServiceClient call they make. Cancel maps to
     * removeDownload.
     */
    private class PauseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            new DownloadServiceClient().pauseDownload(download);
        }
    }

    private class ResumeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            new DownloadServiceClient().resumeDownload(download);
        }
    }

    private class CancelListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            new DownloadServiceClient().removeDownload(download);
        }
    }

    private class RestartListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DownloadItem download = (DownloadItem) view.getTag();
            new DownloadServiceClient().restartDownload(download);
        }
    }

    /**
     * Caches a row's child views. There is one instance per inflated row, reused across positions
     * as the row is recycled.
     */
    private class ViewHolder {
        public TextView nameView;
        public TextView statusView;
        public TextView speedView;
        public ProgressBar progressBar;
        public ImageButton pauseButton;
        public ImageButton resumeButton;
        public ImageButton restartButton;
        public ImageButton cancelButton;
    }
}
