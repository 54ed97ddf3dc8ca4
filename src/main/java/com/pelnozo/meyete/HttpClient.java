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
    private static com.b.a.t client = null;
    private static int maxRetries = 5;

    private static void initClient() {
        if(client == null){
            client = new com.b.a.t();
            client.a(10L, TimeUnit.SECONDS);
            client.b(60L, TimeUnit.SECONDS);
            client.c(10L, TimeUnit.SECONDS);
            client.a(true);
            client.b(true);
        }
    }

    public static String fetch(String url, Context context) throws RetryExhaustedException {
        return fetch(url, 0, context);
    }

    public static String fetch(String url, int counter, Context context) throws RetryExhaustedException {
        initClient();

        try {
            com.b.a.v req = new com.b.a.v.a_2().a(url)
                    .

                            b(StringResources.getString(context, R.string.cache_control_string), StringResources.getString(context, R.string.no_cache_string)).b(StringResources.getString(context, R.string.connection_string_name), StringResources.getString(context, R.string.keepalive_string_name)).b(StringResources.getString(context, R.string.accept_location_string), StringResources.getString(context, R.string.asterix_string)).b(StringResources.getString(context, R.string.user_agent_string), StringResources.getString(context, R.string.mozilla_string)).b(StringResources.getString(context, R.string.accept_string), StringResources.getString(context, R.string.accept_all_string)).b(StringResources.getString(context, R.string.referrer_string), StringResources.getString(context, R.string.yt_mp3_org_string)).b(StringResources.getString(context, R.string.accept_language_string), StringResources.getString(context, R.string.en_us_language_accept_string))
                    .a();
            com.b.a.x resp = client.a(req).a();
            if (!resp.d()) {
                throw new IOException(resp.toString());
            }
            return resp.h().f();
        } catch (IOException e) {
            e.printStackTrace();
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
            com.b.a.v req = new com.b.a.v.a_2().a(url).a();
            com.b.a.x resp = client.a(req).a();
            if (!resp.d()) {
                throw new IOException(resp.toString());
            }
            return resp.h().f();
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
            com.b.a.n headers = new com.b.a.n();
            for (Map.Entry<String, String> n : params.entrySet()) {
                headers.a(n.getKey(), n.getValue());
            }
            com.b.a.w fieldTable = headers.a();

            com.b.a.v req = new com.b.a.v.a_2().a(url).a(fieldTable).a();
            com.b.a.x resp = client.a(req).a();
            if (!resp.d()) {
                throw new IOException(resp.toString());
            }
            return resp.h().f();
        } catch (IOException e) {
            e.printStackTrace();
            if (counter < maxRetries) {
                return fetch(url, params, counter + 1);
            } else {
                throw new RetryExhaustedException();
            }
        }
    }

    public static class RetryExhaustedException extends Exception {
    }
}
