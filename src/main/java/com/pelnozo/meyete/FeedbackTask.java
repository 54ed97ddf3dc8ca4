/*
 * Sends a user's feedback text as a form POST in the background and reports the outcome to a
 * FeedbackListener on the UI thread. fetchFeedback puts the text under one form key and posts it
 * to a URL taken from resources. onResult then calls onSuccess for any non-empty response body and
 * onFailure otherwise, including when HttpClient runs out of retries.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class FeedbackTask extends AsyncTask {
    private FeedbackListener listener;
    private Context context;
    private String feedbackText;

    public FeedbackTask(Context context, FeedbackListener listener, String feedbackText) {
        this.context = context;
        this.listener = listener;
        this.feedbackText = feedbackText;
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        return fetchFeedback(arg0);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResult((String) result);
    }

    protected String fetchFeedback(Object... args) {
        String result = null;
        try {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put(ResourceStrings.getString(context, R.string.string_feedback_t), feedbackText);

            // Any exception, including RetryExhaustedException, leaves result null, which leads to
            // onFailure.
            result = HttpClient.fetch(ResourceStrings.getString(context, R.string.ayrovo_feedback_url_string), paramMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void onResult(String result) {
        if(result != null && result.length() > 0){
            // Success means only that the body was non-empty; its content is not checked.
            listener.onSuccess();
        }else{
            listener.onFailure();
        }
        super.onPostExecute(result);
    }

    public interface FeedbackListener{
        void onSuccess();
        void onFailure();
    }

}
