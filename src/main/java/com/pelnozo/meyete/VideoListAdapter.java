/*
 * Binds a list of TrackFile to drawer rows and turns taps into ItemActionListener calls. The
 * adapter keeps the list it is handed and changes it directly: addItem puts a new file at the top,
 * and the remove button deletes that row's entry. At most one videoId is marked as playing.
 * setItemSelected changes the mark and rebinds every row, and each bind compares the row's videoId
 * with the mark to set the highlight and to choose between selecting and deselecting on a tap.
 */
package com.pelnozo.meyete;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the downloaded files of one drawer: position 0 holds the audio files, 1 the videos. A tap
 * on an audio row plays it, or stops it when it is the one playing; a tap on a video row opens it.
 * The remove button drops the row and hands it to the listener.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    private ArrayList<TrackFile> items;
    private ItemActionListener listener;
    /**
     * Any value other than 1 behaves as the audio drawer. The value is also passed back as the
     * type in onItemRemoved.
     */
    private int position;
    private String selectedVideoId;

    public VideoListAdapter(ArrayList<TrackFile> items, ItemActionListener listener, int position) {
        this.items = items;
        this.listener = listener;
        this.position = position;
    }

    public void addItem(TrackFile item) {
        items.add(0, item);
        notifyItemInserted(0);
    }

    public void setItems(ArrayList<TrackFile> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Marks the rows of videoId as playing, or clears the mark when playing is false.
     */
    public void setItemSelected(String videoId, boolean playing) {
        // A stop only clears the mark when it names the marked video, so a late stop for one file
        // does not unmark another file that has started playing.
        if (playing) {
            selectedVideoId = videoId;
        } else if (videoId != null && videoId.equals(selectedVideoId)) {
            selectedVideoId = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int index) {
        final TrackFile item = items.get(index);
        // item.videoId must not be null here, while a null selectedVideoId simply matches no row.
        final boolean selected = item.videoId.equals(selectedVideoId);
        holder.titleView.setText(item.title);
        holder.itemView.setSelected(selected);
        holder.itemView.setBackgroundResource(selected ? R.color.drawer_selected : android.R.color.transparent);
        // The click handler keeps the selected value from bind time. It stays current because
        // setItemSelected rebinds every row through notifyDataSetChanged.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 1) {
                    listener.onItemActionClicked(item);
                } else if (selected) {
                    listener.onItemDeselected(item);
                } else {
                    listener.onItemSelected(item);
                }
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the item again instead of using the bind index, which is out of date after
                // earlier removals or insertions. A repeated tap after removal gets -1 and does
                // nothing.
                int at = items.indexOf(item);
                if (at >= 0) {
                    items.remove(at);
                    notifyItemRemoved(at);
                    // The drawer position is passed as the file type, the same 0 for audio and 1
                    // for video used by the download database.
                    listener.onItemRemoved(item, position);
                }
            }
        });
    }

    public interface ItemActionListener {
        void onItemSelected(TrackFile track);

        void onItemDeselected(TrackFile track);

        void onItemActionClicked(TrackFile track);

        void onItemRemoved(TrackFile track, int type);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        View removeButton;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.drawer_title);
            removeButton = itemView.findViewById(R.id.drawer_remove);
        }
    }
}
