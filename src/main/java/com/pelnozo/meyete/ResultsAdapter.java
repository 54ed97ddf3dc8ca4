/*
 * Binds a list of VideoItem results to RecyclerView cards in one of two layouts chosen at
 * construction. The active layout has audio, video, play and info buttons; in the passive layout,
 * tapping the whole card opens the video through a view intent. Callers push download, playback
 * and status changes through the set* methods, which find items by uniqueId or videoId, change
 * them and rebind that row. Each button carries its item's uniqueId as a view tag, and the shared
 * click listeners read it back, look the item up again and forward it to the ActionListener.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder>
{
    /**
     * Kept by reference: the constructor and setItems store the caller's list, so addItems appends
     * to that same list object.
     */
    private ArrayList<VideoItem> items;
    private Context context;
    /**
     * Thumbnail corner radius: 4 dp converted once by dpToPx in the constructor.
     */
    private int thumbnailRadiusPx;
    private ActionListener listener;
    /**
     * Fixed at construction. It selects the layout, which listeners are attached and which parts
     * bindItemView fills.
     */
    private boolean passiveLayout;

    /**
     * One listener of each kind is shared by every holder. Each listener identifies its row
     * through the clicked view's tag instead of holding an item.
     */
    private final View.OnClickListener audioDownloadListener = new AudioDownloadClickListener();
    private final View.OnClickListener videoDownloadListener = new VideoDownloadClickListener();
    private final View.OnClickListener playListener = new PlayClickListener();
    private final View.OnClickListener infoListener = new InfoClickListener();
    private final View.OnClickListener openVideoListener = new OpenVideoClickListener();

    public ResultsAdapter(ArrayList<VideoItem> items, Context context, ActionListener actionListener, boolean passive)
    {
        this.items = items;
        this.context = context;
        this.thumbnailRadiusPx = dpToPx(4);
        this.listener = actionListener;
        this.passiveLayout = passive;
    }

    /**
     * Replaces the list reference and rebinds every row. Later addItems calls append to this new
     * list.
     */
    public void setItems(ArrayList<VideoItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<VideoItem> items)
    {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Swaps in a new empty list rather than clearing the old one, so a list the caller handed in
     * earlier keeps its contents.
     */
    public void clearItems()
    {
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Scales by xdpi, the physical horizontal density, over the 160 dpi baseline, then rounds. For
     * example, 4 dp on a 320 xdpi screen gives 4 * 2 = 8 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp*(displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Linear scan that returns the first item whose videoId equals the argument, or null when none
     * matches. Every item in the list needs a non-null videoId for the equals call.
     */
    public VideoItem findByVideoId(String videoId)
    {
        for (VideoItem item: items)
        {
            if(item.videoId.equals(videoId)){
                return item;
            }
        }
        return  null;
    }

    /**
     * Same scan by uniqueId. The click listeners rely on it returning null when a row's item is no
     * longer in the list.
     */
    public VideoItem findById(int id)
    {
        for (VideoItem item: items)
        {
            if(item.uniqueId == (id)){
                return item;
            }
        }
        return  null;
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException, as ArrayList.get does.
     */
    public VideoItem getItem(int index)
    {
        return items.get(index);
    }

    /**
     * Updates every item with this uniqueId, not just the first, and rebinds each matching row by
     * position. A null text hides the status view on the next bind.
     */
    public void setStatusText(int itemUniqueId, String text)
    {
        int index = 0;
        for (VideoItem item: items)
        {
            if(item.uniqueId == itemUniqueId){
                item.statusText = text;
                notifyItemChanged(index);
            }
            index++;
        }
    }

    /**
     * Type 0 targets the audio fields and any other value targets the video fields. Setting state
     * 0 also clears the matching enabled flag. Otherwise bindItemView would treat the flag like
     * state 3 and keep showing the downloaded label.
     */
    public void setDownloadState(int itemUniqueId, int state, int type)
    {
        int index = 0;
        for (VideoItem item: items)
        {
            if(item.uniqueId == (itemUniqueId)){
                if(type == 0) {
                    item.audioState = state;
                    if(state == 0){
                        item.audioEnabled = false;
                    }
                }
                else {
                    item.videoState = state;
                    if(state == 0){
                        item.videoEnabled = false;
                    }
                }
                notifyItemChanged(index);
            }
            index++;
        }
    }

    /**
     * Only the play state changes. bindItemView shows 1 and 3 as preparing, 2 as stop and 0 as
     * play.
     */
    public void setPlayState(int itemUniqueId, int state){
        int index = 0;
        for (VideoItem item: items) {
            if (item.uniqueId == (itemUniqueId)) {
                item.playState = state;
                notifyItemChanged(index);
            }
            index++;
        }
    }

    /**
     * Progress is shown only while the matching state is 4, where it fills the downloading label's
     * format.
     */
    public void setDownloadProgress(int itemUniqueId, int progress, int type)
    {
        int index = 0;
        for (VideoItem item: items)
        {
            if(item.uniqueId == (itemUniqueId))
            {
                if(type == 0)
                    item.audioProgress = progress;
                else
                    item.videoProgress = progress;
                notifyItemChanged(index);
            }
            index++;
        }
    }

    /**
     * Same rules as setDownloadState but matched on videoId, so every card for the same video is
     * updated even if the cards have different uniqueIds.
     */
    public void setDownloadStateByVideoId(String videoId, int state, int type)
    {
        int index = 0;
        for (VideoItem item: items)
        {
            if(item.videoId.equals(videoId)){
                if(type == 0) {
                    item.audioState = state;
                    if(state == 0){
                        item.audioEnabled = false;
                    }
                }
                else {
                    item.videoState = state;
                    if(state == 0){
                        item.videoEnabled = false;
                    }
                }
                notifyItemChanged(index);
            }
            index++;
        }
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        bindItemView(holder, position);
    }


    /**
     * Runs once per holder, not on every rebind. Typefaces and listeners are set here because they
     * do not depend on the item. The typeface name comes from a string resource and is fetched for
     * each of the four buttons.
     */
    public ResultViewHolder createItemView(ViewGroup parent, int viewType)
    {
        View v;
        if(passiveLayout) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row_passive, parent, false);
        }else{
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_row_active, parent, false);
        }
        ResultViewHolder holder = new ResultViewHolder(v);

        if(passiveLayout == false) {
            holder.audioButton.setTypeface(TypefaceCache.getTypeface(holder.audioButton.getContext(), ResourceStrings.getString(context, R.string.fntwsm)));
            holder.videoButton.setTypeface(TypefaceCache.getTypeface(holder.audioButton.getContext(), ResourceStrings.getString(context, R.string.fntwsm)));
            holder.playButton.setTypeface(TypefaceCache.getTypeface(holder.audioButton.getContext(), ResourceStrings.getString(context, R.string.fntwsm)));
            holder.infoButton.setTypeface(TypefaceCache.getTypeface(holder.audioButton.getContext(), ResourceStrings.getString(context, R.string.fntwsm)));

            holder.audioButton.setOnClickListener(audioDownloadListener);
            holder.videoButton.setOnClickListener(videoDownloadListener);
            holder.playButton.setOnClickListener(playListener);
            holder.infoButton.setOnClickListener(infoListener);
        }else{
            // Passive cards react only to taps on the root layout.
            holder.cardRoot.setOnClickListener(openVideoListener);
        }
        return holder;
    }

    /**
     * Fills a reused holder for the item at position. Each view this method sets must be set on
     * every call, since the holder may still show a previous item's values.
     */
    public void bindItemView(ResultViewHolder holder, int position)
    {
        VideoItem item = items.get(position);

        holder.titleView.setText(item.title);
        holder.channelView.setText(item.channelTitle);
        holder.durationView.setText(item.formatDuration(context));

        // The thumbnail is requested with the rounded-corner transform using the radius from the
        // constructor. It is fitted and center-cropped into the image view and tagged with a
        // shared string resource.
        RequestQueueHolder.getInstance(context).load(item.thumbnailUrl)
                .transform(new RoundedBitmapTransform(thumbnailRadiusPx, 0))
                .fit()
                .centerCrop()
                .tag(ResourceStrings.getString(context, R.string.picasso_thumb_tag))
                .into(holder.thumbnailView);

        if(passiveLayout == false) {
            holder.statusView.setText(item.statusText);
            holder.statusView.setVisibility(item.statusText == null ? View.GONE : View.VISIBLE);
            // Tags hold the uniqueId as an Integer. The click listeners unbox it and call
            // findById, so each button must be retagged on every bind.
            holder.audioButton.setTag(item.uniqueId);
            holder.videoButton.setTag(item.uniqueId);
            holder.playButton.setTag(item.uniqueId);
            holder.infoButton.setTag(item.uniqueId);
            holder.infoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_400)));

            // Branch order matters. Preparing (7 or 5) and downloading (4) are checked before the
            // enabled flag, so an active download shows progress even for an item already on disk.
            // State values not listed here leave the button's text, alpha and tint from its
            // previous binding.
            if (item.audioState == 7 || item.audioState == 5) {
                holder.audioButton.setText(ResourceStrings.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.audioButton, 0.6f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (item.audioState == 4) {
                // The downloading label is a format string that takes the progress integer, so
                // progress 42 is substituted into that text.
                holder.audioButton.setText(String.format(ResourceStrings.getString(context, R.string.icon_dwnldng), item.audioProgress));
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_700)));
            } else if (item.audioState == 3 || item.audioEnabled == true) {
                holder.audioButton.setText(ResourceStrings.getString(context, R.string.icon_downloaded));
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_800)));
            } else if (item.audioState == 0) {
                holder.audioButton.setText(ResourceStrings.getString(context, R.string.audio_download));
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.blue_500)));
            } else if (item.audioState == -1) {
                // States -1 and 2 both use the red tint: -1 shows the error label and 2 shows the
                // preparing label.
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setText(ResourceStrings.getString(context, R.string.icon_download_error));
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (item.audioState == 2) {
                setViewAlpha(holder.audioButton, 1f);
                holder.audioButton.setText(ResourceStrings.getString(context, R.string.icon_preparing));
                holder.audioButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }
            // The video button follows the same state table as the audio button, with purple tints
            // instead of blue.
            if (item.videoState == 7 || item.videoState == 5) {
                holder.videoButton.setText(ResourceStrings.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.videoButton, 0.6f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (item.videoState == 4) {
                holder.videoButton.setText(String.format(ResourceStrings.getString(context, R.string.icon_dwnldng), item.videoProgress));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_700)));
            } else if (item.videoState == 3 || item.videoEnabled == true) {
                holder.videoButton.setText(ResourceStrings.getString(context, R.string.icon_downloaded));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_800)));
            } else if (item.videoState == 0) {
                holder.videoButton.setText(ResourceStrings.getString(context, R.string.video_download));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_500)));
            } else if (item.videoState == -1) {
                holder.videoButton.setText(ResourceStrings.getString(context, R.string.icon_download_error));
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            } else if (item.videoState == 2) {
                setViewAlpha(holder.videoButton, 1f);
                holder.videoButton.setText(ResourceStrings.getString(context, R.string.icon_preparing));
                holder.videoButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_500)));
            }
            // Play states other than 0 to 3 leave the play button as it was last bound.
            if (item.playState == 3 || item.playState == 1) {
                holder.playButton.setText(ResourceStrings.getString(context, R.string.icon_preparing));
                setViewAlpha(holder.playButton, 0.6f);
                holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            } else if (item.playState == 2) {
                holder.playButton.setText(ResourceStrings.getString(context, R.string.stop_string_name));
                setViewAlpha(holder.playButton, 1f);
                holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_800)));
            } else if (item.playState == 0) {
                holder.playButton.setText(ResourceStrings.getString(context, R.string.play_string_name));
                setViewAlpha(holder.playButton, 1f);
                holder.playButton.setSupportBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_500)));
            }
        }else{
            // Passive cards carry the uniqueId on the root layout for OpenVideoClickListener.
            holder.cardRoot.setTag(item.uniqueId);
        }
    }

    /**
     * Looks the item up at click time instead of capturing it, so a click on a row whose item has
     * been removed is ignored.
     */
    private class AudioDownloadClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            int itemId = (Integer)view.getTag();
            VideoItem item = findById(itemId);
            if(item != null){
                listener.onAudioDownloadClicked(item);
            }
        }
    }

    /**
     * Same tag lookup as the audio listener, forwarding to onVideoDownloadClicked.
     */
    private class VideoDownloadClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            int itemId = (Integer)view.getTag();
            VideoItem item = findById(itemId);
            if(item != null){
                listener.onVideoDownloadClicked(item);
            }
        }
    }

    /**
     * Same tag lookup, forwarding to onPlayClicked.
     */
    private class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            int itemId = (Integer)view.getTag();
            VideoItem item = findById(itemId);
            if(item != null){
                listener.onPlayClicked(item);
            }
        }
    }

    /**
     * Same tag lookup, forwarding to onInfoClicked.
     */
    private class InfoClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            int itemId = (Integer)view.getTag();
            VideoItem item = findById(itemId);
            if(item != null){
                listener.onInfoClicked(item);
            }
        }
    }
    private class OpenVideoClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            int itemId = (Integer)view.getTag();
            VideoItem item = findById(itemId);
            if(item != null){
                // The watch URL is the youtube_base_url resource followed directly by the videoId.
                // The intent is started from the clicked view's context.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.getString(context,R.string.youtube_base_url) + item.videoId));
                view.getContext().startActivity(i);
            }
        }
    }

    /**
     * Callbacks for the active layout's four buttons. Each receives the item that was looked up by
     * uniqueId at click time.
     */
    public interface ActionListener
    {
        void onPlayClicked(VideoItem item);
        void onAudioDownloadClicked(VideoItem item);
        void onVideoDownloadClicked(VideoItem item);
        void onInfoClicked(VideoItem item);
    }

    /**
     * Reads the current list, so it reflects setItems, addItems and clearItems at once.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the views of both layouts. In the passive layout the button fields can stay null,
     * which createItemView and bindItemView allow for by checking passiveLayout first.
     */
    public static class ResultViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;
        public ImageView thumbnailView;
        public TextView channelView;
        public TextView durationView;
        public TextView statusView;
        public AppCompatButton audioButton;
        public AppCompatButton videoButton;
        public AppCompatButton playButton;
        public AppCompatButton infoButton;
        public RelativeLayout cardRoot;

        public ResultViewHolder(View itemView)
        {
            super(itemView);
            cardRoot = (RelativeLayout) itemView.findViewById(R.id.card_root_layout);
            titleView = (TextView)itemView.findViewById(R.id.textView);
            durationView = (TextView)itemView.findViewById(R.id.duration);
            statusView = (TextView)itemView.findViewById(R.id.status);
            thumbnailView = (ImageView)itemView.findViewById(R.id.imageView);
            channelView = (TextView)itemView.findViewById(R.id.textView2);
            // Button lookups are guarded because the inflated layout may lack them. Any exception
            // here, such as setText on a null button, is swallowed and leaves the remaining button
            // fields unset.
            try {
                audioButton = (AppCompatButton) itemView.findViewById(R.id.button_001);
                videoButton = (AppCompatButton) itemView.findViewById(R.id.button_002);
                playButton = (AppCompatButton) itemView.findViewById(R.id.button_003);
                infoButton = (AppCompatButton) itemView.findViewById(R.id.button_004);
                infoButton.setText(ResourceStrings.getString(infoButton.getContext(), R.string.info_string_name));
            }catch (Exception e){

            }
        }
    }

    /**
     * View.setAlpha exists only from Honeycomb (API 11), so on older versions the dimmed preparing
     * look is skipped.
     */
    private static void setViewAlpha(View v, float value)
    {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            v.setAlpha(value);
    }
}
