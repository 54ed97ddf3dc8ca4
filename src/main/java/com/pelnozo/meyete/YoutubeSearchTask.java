/*
 * Runs one YouTube search or list request off the UI thread and turns the JSON reply into
 * VideoItem objects. onPreExecute notifies the listener and, when the query equals a predefined
 * list label, swaps it for that list's request URL. fetchVideos then builds or extends the URL
 * with the page token, fetches it through HttpClient, and reads the next page token, the total
 * result count and the items. Each item's audio and video are marked present when DownloadDatabase
 * has them. deliverResults hands the list, new token, loading flag and total to the listener, or
 * reports error code 1 when the request failed.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeSearchTask extends AsyncTask<Object, Integer, ArrayList<VideoItem>>
{
    Context context;
    /**
     * Sent with the request, then replaced by the reply's token, or by null when the reply has
     * none, so the listener receives the token for the following page.
     */
    private String nextPageToken;
    String query;
    SearchListener listener;
    /**
     * Passed in as loadmore and handed back unchanged to both the start and results callbacks.
     */
    private boolean showLoading;
    private int totalResults;
    /**
     * Set in onPreExecute when the query was a predefined label. It changes both how the URL is
     * built and where each item's video id is read.
     */
    private boolean usePredefinedQuery = false;

    @Override
    protected ArrayList<VideoItem> doInBackground(Object[] params) {
        return fetchVideos(params);
    }

    @Override
    protected void onPostExecute(ArrayList<VideoItem> videoItems) {
        deliverResults(videoItems);
    }

    public YoutubeSearchTask(String query, String token, boolean loadmore, Context context, SearchListener listener)
    {
        this.query = query;
        this.context = context;
        this.nextPageToken = token;
        this.listener = listener;
        this.showLoading = loadmore;
    }

    /**
     * Runs on the UI thread before fetchVideos, so the rewritten query and flag are in place for
     * the background step. The checks are separate ifs, so after a match the URL now in query is
     * still compared against the remaining labels.
     */
    @Override
    protected void onPreExecute() {
        listener.onSearchStart(query, showLoading);
        // The key resource is formatted into each predefined URL template.
        String api_key = ResourceStrings.getString(context, R.string.yt_api_key_encrypted);
        if(query.equals(ResourceStrings.getString(context,R.string.str_search_predefined_popular_turkey)))
        {
            query = String.format(ResourceStrings.getString(context,R.string.str_link_for_youtube_popular_turkey), api_key);
            usePredefinedQuery = true;
        }
        if(query.equals(ResourceStrings.getString(context,R.string.str_search_predefined_popular_this_week)))
        {
            query = String.format(ResourceStrings.getString(context,R.string.str_link_for_youtube_popular_this_week), api_key);
            usePredefinedQuery = true;
        }
        if(query.equals(ResourceStrings.getString(context,R.string.str_search_predefined_popular_hiphop)))
        {
            query = String.format(ResourceStrings.getString(context,R.string.str_link_for_youtube_popular_hiphop), api_key);
            usePredefinedQuery = true;
        }
        if(query.equals(ResourceStrings.getString(context,R.string.str_search_predefined_popular_pop)))
        {
            query = String.format(ResourceStrings.getString(context,R.string.str_link_for_youtube_popular_pop), api_key);
            usePredefinedQuery = true;
        }
        if(query.equals(ResourceStrings.getString(context,R.string.str_search_predefined_popular_latest)))
        {
            query = String.format(ResourceStrings.getString(context,R.string.str_link_for_youtube_popular_latest_musics), api_key);
            usePredefinedQuery = true;
        }
        if(query.equals(ResourceStrings.getString(context,R.string.str_search_predefined_popular_musics)))
        {
            query = String.format(ResourceStrings.getString(context,R.string.str_link_for_youtube_popular_musics), api_key);
            usePredefinedQuery = true;
        }
        super.onPreExecute();
    }

    protected ArrayList<VideoItem> fetchVideos(Object... params) {
        ArrayList<VideoItem> videoItems = new ArrayList<>();
        try {
            // A predefined query is already a full URL and only gets the page token appended; a
            // typed query is built from templates.
            String url = usePredefinedQuery ? buildNextPageUrl(query) : buildSearchUrl(query);
            String response = HttpClient.fetch(url);

            DownloadDatabase database = DownloadDatabase.getInstance(context);

            try{
                JSONObject rootObject = new JSONObject(response);
                // JSON key names come from string resources through ResourceStrings.
                if(rootObject.has(ResourceStrings.getString(context,R.string.next_page_token))){
                    nextPageToken = rootObject.getString(ResourceStrings.getString(context,R.string.next_page_token));
                }else{
                    nextPageToken = null;
                }
                try {
                    if (rootObject.has(ResourceStrings.getString(context, R.string.page_info))) {
                        // A missing page info object leaves totalResults unchanged, and a
                        // malformed one resets it to 0.
                        totalResults = rootObject.getJSONObject(ResourceStrings.getString(context, R.string.page_info)).getInt(ResourceStrings.getString(context, R.string.total_results));
                    }
                }catch (Exception e){
                    totalResults = 0;
                    e.printStackTrace();
                }
                if(!rootObject.isNull(ResourceStrings.getString(context,R.string.items_string_name)))
                {
                    JSONArray itemsList = rootObject.getJSONArray(ResourceStrings.getString(context,R.string.items_string_name));
                    for(int i=0; i < itemsList.length(); i++)
                    {
                        // Each item is parsed on its own. An item missing any field is printed and
                        // skipped, so the result can be shorter than the reply's array.
                        try {
                            JSONObject object = itemsList.getJSONObject(i);
                            String title = object.getJSONObject(ResourceStrings.getString(context,R.string.snippet_string_name)).getString(ResourceStrings.getString(context,R.string.title_string_name));
                            String channelTitle = object.getJSONObject(ResourceStrings.getString(context,R.string.snippet_string_name)).getString(ResourceStrings.getString(context,R.string.channel_title));
                            String thumbURL = object.getJSONObject(ResourceStrings.getString(context,R.string.snippet_string_name)).getJSONObject(ResourceStrings.getString(context,R.string.thumbnails)).getJSONObject(ResourceStrings.getString(context,R.string.high_string_name)).getString(ResourceStrings.getString(context,R.string.url_string_name));
                            Object idValue = object.get(ResourceStrings.getString(context,R.string.id_string_name));
                            String videoId;

                            // For typed queries, the id is either a plain string or an object
                            // holding the video id under the video_id key. Predefined lists read
                            // it from the nested objects named by the string_snipped_name,
                            // string_resourceid_name and string_videoid_name resources.
                            if(usePredefinedQuery == false && idValue instanceof String) {
                                videoId = object.getString(ResourceStrings.getString(context, R.string.id_string_name));
                            }else if(usePredefinedQuery == false){
                                videoId = object.getJSONObject(ResourceStrings.getString(context,R.string.id_string_name)).getString(ResourceStrings.getString(context,R.string.video_id));
                            }else{
                                videoId = object.getJSONObject(ResourceStrings.getString(context,R.string.string_snipped_name)).getJSONObject(ResourceStrings.getString(context,R.string.string_resourceid_name)).getString(ResourceStrings.getString(context,R.string.string_videoid_name));
                            }

                            String watchURL = ResourceStrings.getString(context,R.string.yt_base_url).concat(videoId);

                            // The database checks for audio (0) and video (1) become the item's
                            // enabled flags, so media already downloaded shows as downloaded.
                            boolean audioExists = database.hasVideo(videoId, 0);
                            boolean videoExists = database.hasVideo(videoId, 1);

                            videoItems.add(new VideoItem(context, title, channelTitle, thumbURL, watchURL, videoId, audioExists, videoExists));
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }catch(JSONException e){
                // A malformed reply is only printed. The list built so far, possibly empty, is
                // still returned and delivered as results, not as an error.
                e.printStackTrace();
            }
        } catch (IOException e) {
            // Network failures, including UnsupportedEncodingException from buildSearchUrl because
            // it is an IOException, return null so that deliverResults reports error code 1.
            e.printStackTrace();
            videoItems = null;
        } catch (HttpClient.RetryExhaustedException e) {
            e.printStackTrace();
            videoItems = null;
        }
        return videoItems;
    }

    /**
     * Runs on the UI thread through onPostExecute. A null list means the fetch failed, while an
     * empty list still counts as results.
     */
    protected void deliverResults(ArrayList<VideoItem> items) {
        if (items != null) {
            listener.onSearchResults(items, nextPageToken, showLoading, totalResults);
        } else {
            listener.onSearchError(1);
        }
    }

    private String buildSearchUrl(String query) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        String key = ResourceStrings.getString(context, R.string.yt_api_key_encrypted);
        // An empty query uses the yt_videos template, appends the encoded empty string, adds the
        // country code when there is one, and ends with yt_02. Otherwise the yt_03 template gets
        // the URL-encoded query.
        if (query.length() == 0) {
            sb.append(String.format(ResourceStrings.getString(context, R.string.yt_videos), key))
                    .append(Uri.encode(query));
            String country = Locale.getDefault().getCountry();
            // The locale's country can be empty or not two letters long, so only a two-letter code
            // is appended.
            if (country != null && country.length() == 2) {
                sb.append(ResourceStrings.getString(context, R.string.yt_01))
                        .append(country);
            }
            sb.append(ResourceStrings.getString(context, R.string.yt_02));
        } else {
            sb.append(String.format(ResourceStrings.getString(context, R.string.yt_03), key))
                    .append(Uri.encode(query));
        }
        // Added only when a token exists, so the first page request carries none.
        if (nextPageToken != null) {
            sb.append(ResourceStrings.getString(context, R.string.yt_04))
                    .append(nextPageToken);
        }
        return sb.toString();
    }

    /**
     * Used for predefined queries, whose URL was fully formed in onPreExecute.
     */
    private String buildNextPageUrl(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        if (nextPageToken != null) {
            sb.append(ResourceStrings.getString(context, R.string.yt_04))
                    .append(nextPageToken);
        }
        return sb.toString();
    }


    /**
     * Invoked on the UI thread: onSearchStart from onPreExecute, and the other two from
     * onPostExecute through deliverResults.
     */
    public interface SearchListener {

        void onSearchStart(String query, boolean showLoading);

        void onSearchResults(ArrayList<VideoItem> items, String nextPageToken, boolean showLoading, int totalResult);

        void onSearchError(int errorCode);

    }
}
