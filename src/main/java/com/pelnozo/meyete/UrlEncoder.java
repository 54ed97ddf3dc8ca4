package com.pelnozo.meyete;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {
    public static String encodeUrl(String url, Context context) {
        try {
            return URLEncoder.encode(url, StringResources.getString(context, R.string.string_enc_001)).replaceAll(StringResources.getString(context, R.string.string_enc_002), StringResources.getString(context, R.string.string_enc_003)).replaceAll(StringResources.getString(context, R.string.string_enc_004), StringResources.getString(context, R.string.string_enc_009)).replaceAll(StringResources.getString(context, R.string.string_enc_005), StringResources.getString(context, R.string.string_enc_010)).replaceAll(StringResources.getString(context, R.string.string_enc_006), StringResources.getString(context, R.string.string_enc_011)).replaceAll(StringResources.getString(context, R.string.string_enc_007), StringResources.getString(context, R.string.string_enc_012)).replaceAll(StringResources.getString(context, R.string.string_enc_008), StringResources.getString(context, R.string.string_enc_013));
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }
}
