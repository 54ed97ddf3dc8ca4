/*
 * Fills in duration, view count and like count for adapter items that still lack a duration, using
 * one background request. buildIdList joins the ids of up to 50 items whose durationMs is -1 into
 * a comma list. loadDetails formats that list into the details URL, fetches the JSON and copies
 * the fields onto the items that findByVideoId returns. onPostExecute then refreshes the adapter
 * on the UI thread when a count came back, and parseDuration turns each duration string into
 * milliseconds. The items are changed from the background thread before that refresh.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsTask extends AsyncTask {
    ResultsAdapter adapter;
    Context context;

    public DetailsTask(ResultsAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        return loadDetails(arg0);
    }

    @Override
    protected void onPostExecute(Object result) {
        // loadDetails returns null on any failure or when the response has no items array, so the
        // cast yields null and the adapter is not refreshed.
        onDetailsLoaded((Integer) result);
    }

    protected Integer loadDetails(Object... arg0) {
        try {
            int counter = 0;
            String ids = buildIdList();
            String detailsUrl = String.format(ResourceStrings.getString(context, R.string.details_url), ids);
            // A RetryExhaustedException from fetch falls to the outer catch, while JSON parse
            // errors fall to the inner one. Both paths end by returning null.
            String result = HttpClient.fetch(detailsUrl);

            try {

                JSONObject jobject = new JSONObject(result);
                if(!jobject.isNull(ResourceStrings.getString(context, R.string.items_string_name))){
                    JSONArray items = jobject.getJSONArray(ResourceStrings.getString(context, R.string.items_string_name));
                    for (int i = 0; i < items.length(); i++) {
                        // a field missing from this item stays null
                        String id = null, duration = null,viewCount = null,likeCount = null;
                        JSONObject curItem = items.getJSONObject(i);
                        try {
                            // Each field is read in its own try, so a missing object or key leaves
                            // only that field null and the other fields are still read.
                            duration = curItem.getJSONObject(ResourceStrings.getString(context, R.string.content_details_string)).getString(ResourceStrings.getString(context, R.string.duration_string_name));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            viewCount = curItem.getJSONObject(ResourceStrings.getString(context, R.string.statistics_string)).getString(ResourceStrings.getString(context, R.string.view_count_string));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            likeCount = curItem.getJSONObject(ResourceStrings.getString(context, R.string.statistics_string)).getString(ResourceStrings.getString(context, R.string.like_count_string));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            id = curItem.getString(ResourceStrings.getString(context, R.string.id_string_name));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null id, or an id the adapter does not hold, gives no item, and that
                        // entry is skipped without being counted.
                        VideoItem trackItem = adapter.findByVideoId(id);

                        if (trackItem != null) {
                            // A missing duration stores -1, which keeps the item eligible for the
                            // next buildIdList.
                            trackItem.durationMs = duration == null ? -1 : parseDuration(duration);
                            trackItem.viewCount = viewCount;
                            trackItem.likeCount = likeCount;
                            counter++;
                        }
                    }
                    // This is the number of adapter items updated. It can be 0, and even then it
                    // is non-null and triggers a refresh.
                    return counter;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private String buildIdList() {
        StringBuilder builder = new StringBuilder();
        int counter = 0;
        // Items are scanned in adapter order, and the scan stops once 50 ids are taken. Items that
        // already have a duration are passed over without being counted.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // limit
            if (counter >= 50)
                break;

            VideoItem cur = adapter.getItem(i);
            if (cur.durationMs == -1) {
                counter++;
                builder.append(cur.videoId);
                // A comma follows every id except the 50th, so a list shorter than 50 ends with a
                // comma. For example, two ids a and b give "a,b,".
                if (counter < 50) {
                    builder.append(",");
                }

            }
        }
        return builder.toString();
    }

    protected void onDetailsLoaded(Integer result) {
        if (result != null) {
            adapter.notifyDataSetChanged();

        }

        super.onPostExecute(result);
    }

    /**
     * Converts a duration made of "PT" followed by hour, minute and second parts into
     * milliseconds. For example, "PT" then 1 and the hour marker, 2 and the minute marker, 3 and
     * the second marker gives (3600 + 120 + 3) × 1000 = 3723000.
     */
    public long parseDuration(String td) {
        // PThhHmmMssS
        String[] extractors = {ResourceStrings.getString(context, R.string.string_details_hour), ResourceStrings.getString(context, R.string.string_details_minute), ResourceStrings.getString(context, R.string.string_details_second)};
        // Seconds per unit, paired by index with the markers in extractors.
        int[] seconds = {3600, 60, 1};

        long ms = 0;
        // cut off "PT"
        td = td.substring(2);
        // Each marker is searched for in what remains of the string. The number before it is
        // parsed, and the string is cut just past the marker, so units must appear in hour,
        // minute, second order. An absent unit is skipped, the cut assumes one-character markers,
        // and input shorter than two characters throws.
        for (int i = 0; i < extractors.length; i++) {
            int pos = td.indexOf(extractors[i]);
            if (pos != -1) {
                String substr = td.substring(0, pos);
                int number = Integer.parseInt(substr);
                // The product is computed in int before it is added to the long, so an hour count
                // above 596 wraps around.
                ms += number * seconds[i] * 1000; // offset for seconds ->
                // milliseconds

                // slice for next round
                td = td.substring(substr.length() + 1);
            }
        }

        return ms;
    }
}
