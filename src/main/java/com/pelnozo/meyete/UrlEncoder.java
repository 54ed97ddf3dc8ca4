/*
 * Encodes a string with URLEncoder using a charset named in resources, then applies six regex
 * replacements whose patterns and replacements also come from resources. The replacements run in
 * order, each working on the previous output, and since replaceAll treats patterns as regular
 * expressions, special characters in those strings need escaping.
 */
package com.pelnozo.meyete;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {
    public static String encodeUrl(String url, Context context) {
        try {
            return URLEncoder.encode(url, ResourceStrings.getString(context, R.string.string_enc_001)).replaceAll(ResourceStrings.getString(context, R.string.string_enc_002), ResourceStrings.getString(context, R.string.string_enc_003)).replaceAll(ResourceStrings.getString(context, R.string.string_enc_004), ResourceStrings.getString(context, R.string.string_enc_009)).replaceAll(ResourceStrings.getString(context, R.string.string_enc_005), ResourceStrings.getString(context, R.string.string_enc_010)).replaceAll(ResourceStrings.getString(context, R.string.string_enc_006), ResourceStrings.getString(context, R.string.string_enc_011)).replaceAll(ResourceStrings.getString(context, R.string.string_enc_007), ResourceStrings.getString(context, R.string.string_enc_012)).replaceAll(ResourceStrings.getString(context, R.string.string_enc_008), ResourceStrings.getString(context, R.string.string_enc_013));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name returns the input unchanged, so the caller gets no
            // signal that encoding was skipped.
            return url;
        }
    }
}
