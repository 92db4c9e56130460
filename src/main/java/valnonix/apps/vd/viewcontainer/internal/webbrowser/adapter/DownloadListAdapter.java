/*
 * Lists the detected media of the current browser tab in a drawer, with recommended items first.
 * Tapping an item hands it to the download button controller and then closes the drawer. reload
 * pulls the tab's media and rebuilds the list. It then locks or unlocks the right drawer depending
 * on whether anything is listed, and refreshes the views. Rows are built once and recycled: each
 * row's view holder carries the media it shows, and one shared click listener reads it back from
 * the clicked row's tag.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.files.FileTypeDetector;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.helpers.FileNameSanitizer;
import valnonix.apps.vd.helpers.FileSizeFormatter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.tabs.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.DetectedMedia;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.ui.DownloadButtonController;

public class DownloadListAdapter extends BaseAdapter {

    final private MasterActivity activity;
    final private TabManager tabManager;


    final private DownloadButtonController downloadButton;
    final private DownloadClickListener clickListener;

    /**
     * Rebuilt in place by populate; getCount and getEntry read it directly, so a list position is
     * an index into it.
     */
    private List<DetectedMedia> entries = new ArrayList<>(4);

    public DownloadListAdapter(MasterActivity activity, TabManager tabManager, DownloadButtonController downloadButton) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.downloadButton = downloadButton;
        this.clickListener = new DownloadClickListener();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A recycled row already has its holder and click listener, so only a fresh row needs
        // inflating.
        if (convertView == null) {
            convertView = createView();
        }

        final DetectedMedia entry = getEntry(position);
        final DownloadViewHolder holder = (DownloadViewHolder) convertView.getTag();
        // Storing the media on the holder lets the shared click listener know which item a
        // recycled row now shows.
        holder.entry = entry;
        holder.nameView.setText(entry.getFileName());
        holder.infoView.setText(describeSize(entry));
        holder.recommendedView.setText(recommendedLabel(entry));
        holder.iconView.setImageResource(iconFor(entry));

        return convertView;
    }

    private View createView() {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.browser_vc_download_list_item, null);
        final DownloadViewHolder holder = new DownloadViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.downloadName);
        holder.infoView = (TextView) convertView.findViewById(R.id.downloadInfo);
        holder.recommendedView = (TextView) convertView.findViewById(R.id.downloadRecommended);
        holder.iconView = (ImageView) convertView.findViewById(R.id.downloadIcon);
        convertView.setOnClickListener(clickListener);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    public DetectedMedia getEntry(int position) {
        return entries.get(position);
    }

    /**
     * Order matters: the list is rebuilt before updateEmptyState checks its size, and the views
     * refresh last, once both are done.
     */
    public void reload() {
        populate(tabManager.getCurrentTabMedia());
        updateEmptyState();
        notifyDataSetChanged();
    }

    /**
     * An empty list locks the right drawer so it can't be opened onto nothing; any entry unlocks
     * it.
     */
    public void updateEmptyState() {
        if (entries.size() > 0) {
            activity.unlockRightDrawer();
        } else {
            activity.lockRightDrawer();
        }
    }

    /**
     * Two passes keep the source order within each group while placing every recommended item
     * ahead of the not-recommended ones; an item for which neither check holds is not listed.
     * Example: source [A not, B rec, C not] becomes [B, A, C].
     */
    private void populate(List<DetectedMedia> allEntries) {
        entries.clear();

        for (DetectedMedia media : allEntries) {
            if (media.isRecommended()) {
                entries.add(media);
            }
        }

        for (DetectedMedia media : allEntries) {
            if (media.isNotRecommended()) {
                entries.add(media);
            }
        }
    }

    private String describeSize(DetectedMedia entry) {
        // The source check comes first, so such an entry shows the M3U8 label even if it also
        // reports a size.
        if (entry.hasSource()) { // M3U8 no size info
            return activity.getString(R.string.browserViewContainerDownloadsM3U8File);
        }
        if (entry.hasNoSize()) {
            return activity.getString(R.string.browserViewContainerDownloadsUnknownSize);
        }

        // Otherwise the text is the size label, a space, then the formatted size with its unit.
        final String size = FileSizeFormatter.formatSizeWithUnit(entry.getSize());
        return String.format("%s %s", activity.getString(R.string.browserViewContainerDownloadsSize), size);
    }

    private String recommendedLabel(DetectedMedia entry) {
        return entry.isRecommended() ? activity.getString(R.string.browserViewContainerDownloadsRecommended) : "";
    }

    /**
     * Picks the icon from the category of the extension found in the URL; anything other than
     * video, audio or image falls back to the text icon.
     */
    private int iconFor(DetectedMedia entry) {
        final String extension = FileNameSanitizer.getExtension(entry.getUrl());
        // A URL with no extension gets the generic text icon, the same as an unknown
        // category.
        if (extension.isEmpty()) {
            return R.drawable.ic_filetype_text_with_bg;
        }

        switch (FileTypeDetector.getCategory(extension)) {
            case VIDEO:
                return R.drawable.ic_filetype_video_with_bg;
            case AUDIO:
                return R.drawable.ic_filetype_audio_with_bg;
            case IMAGE:
                return R.drawable.ic_filetype_image_with_bg;
            default:
                return R.drawable.ic_filetype_text_with_bg;
        }
    }

    /**
     * Caches a row's child views so getView doesn't look them up on each bind.
     */
    private static class DownloadViewHolder {
        public TextView nameView;
        public TextView infoView;
        public TextView recommendedView;
        public ImageView iconView;
        public DetectedMedia entry;
    }

    private class DownloadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag set in createView holds this row's holder, whose entry is the one getView
            // last bound.
            final DownloadViewHolder holder = (DownloadViewHolder) view.getTag();
            downloadButton.handleMedia(holder.entry);
            // The drawer is closed only after the media has been handed on.
            activity.closeRightDrawer();
        }
    }
}
