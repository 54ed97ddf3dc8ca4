/*
 * Fetches URL contents as strings through one lazily built OkHttp client shared by every call.
 * That client uses 10-second connect and write timeouts, a 60-second read timeout, and follows
 * redirects. Three overload pairs exist: a plain GET, a GET with fixed browser-like headers from
 * resources, and a form POST built from a map. Each pair starts with counter 0 and, on an
 * IOException or a non-2xx reply, calls itself with counter + 1, so six attempts are made before
 * RetryExhaustedException is thrown. Every call blocks the calling thread.
 */
package com.pelnozo.meyete;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Defines methods to fetch contents of a URL.
 *
 */
public class HttpClient {
    private static com.squareup.okhttp.OkHttpClient client = null;
    /**
     * Retries allowed after the first attempt, giving six tries in total.
     */
    private static int maxRetries = 5;

    /**
     * Only the first call builds and configures the client, and later calls reuse it with these
     * settings.
     */
    private static void initClient() {
        if(client == null){
            client = new com.squareup.okhttp.OkHttpClient();
            client.setConnectTimeout(10L, TimeUnit.SECONDS);
            client.setReadTimeout(60L, TimeUnit.SECONDS);
            client.setWriteTimeout(10L, TimeUnit.SECONDS);
            client.setFollowRedirects(true);
            client.setFollowSslRedirects(true);
        }
    }

    public static String fetch(String url, Context context) throws RetryExhaustedException {
        return fetch(url, 0, context);
    }

    public static String fetch(String url, int counter, Context context) throws RetryExhaustedException {
        initClient();

        try {
            // Every header name and value comes from resources, so changing a header means
            // changing those strings.
            com.squareup.okhttp.Request req = new com.squareup.okhttp.Request.Builder().url(url)
                    .header(ResourceStrings.getString(context, R.string.cache_control_string), ResourceStrings.getString(context, R.string.no_cache_string)).header(ResourceStrings.getString(context, R.string.connection_string_name), ResourceStrings.getString(context, R.string.keepalive_string_name)).header(ResourceStrings.getString(context, R.string.accept_location_string), ResourceStrings.getString(context, R.string.asterix_string)).header(ResourceStrings.getString(context, R.string.user_agent_string), ResourceStrings.getString(context, R.string.mozilla_string)).header(ResourceStrings.getString(context, R.string.accept_string), ResourceStrings.getString(context, R.string.accept_all_string)).header(ResourceStrings.getString(context, R.string.referrer_string), ResourceStrings.getString(context, R.string.yt_mp3_org_string)).header(ResourceStrings.getString(context, R.string.accept_language_string), ResourceStrings.getString(context, R.string.en_us_language_accept_string))
                    .build();
            com.squareup.okhttp.Response resp = client.newCall(req).execute();
            // A non-2xx reply is turned into an IOException, so it takes the same retry path as a
            // network error.
            if (!resp.isSuccessful()) {
                throw new IOException(resp.toString());
            }
            // The whole body is read into memory as one string.
            return resp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            // Retries run at once with no delay, by recursion. For example, counter 0 fails and
            // calls with 1, and so on until a failure at 5 throws.
            if (counter < maxRetries) {
                return fetch(url, counter + 1, context);
            } else {
                throw new RetryExhaustedException();
            }
        }
    }


    public static String fetch(String url) throws RetryExhaustedException {
        return fetch(url, 0);
    }

    public static String fetch(String url, int counter) throws RetryExhaustedException {
        initClient();

        try {
            com.squareup.okhttp.Request req = new com.squareup.okhttp.Request.Builder().url(url).build();
            com.squareup.okhttp.Response resp = client.newCall(req).execute();
            if (!resp.isSuccessful()) {
                throw new IOException(resp.toString());
            }
            return resp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            if (counter < maxRetries) {
                return fetch(url, counter + 1);
            } else {
                throw new RetryExhaustedException();
            }
        }
    }

    public static String fetch(String url, Map<String, String> params) throws RetryExhaustedException {
        return fetch(url, params, 0);
    }

    public static String fetch(String url, Map<String, String> params, int counter) throws RetryExhaustedException {
        initClient();

        try {
            com.squareup.okhttp.FormEncodingBuilder form = new com.squareup.okhttp.FormEncodingBuilder();
            // Fields are added in the map's iteration order. A null map throws
            // NullPointerException, which is not an IOException and so is not retried.
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            com.squareup.okhttp.RequestBody body = form.build();

            com.squareup.okhttp.Request req = new com.squareup.okhttp.Request.Builder().url(url).post(body).build();
            com.squareup.okhttp.Response resp = client.newCall(req).execute();
            if (!resp.isSuccessful()) {
                throw new IOException(resp.toString());
            }
            return resp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            if (counter < maxRetries) {
                // The form body is rebuilt from the same map on each retry.
                return fetch(url, params, counter + 1);
            } else {
                throw new RetryExhaustedException();
            }
        }
    }

    /**
     * Signals that every attempt failed, and carries no cause or message.
     */
    public static class RetryExhaustedException extends Exception {
    }
}
