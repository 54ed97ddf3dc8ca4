/*
 * Returns string resources through one static entry point with a cache keyed by resource id. The
 * first getString call creates the CryptoHelper and sets the raw flag. After that, lookups return
 * the resource value as stored.
 */
package com.pelnozo.meyete;

import android.content.Context;

import java.util.HashMap;

public class ResourceStrings
{
    private static CryptoHelper secretStore = null;
    private static boolean usedDecryption = false;
    private static boolean useRawStrings = false;
    private static HashMap<Integer, String> stringCache = new HashMap<>();

    /**
     * Runs on every getString call. Only the first call, while the store is still null, creates it
     * and switches to raw lookup.
     */
    private static void ensureInitialized(Context context) {
        if (secretStore == null) {
            secretStore = new CryptoHelper();
            useRawStrings = true;
        }
    }

    public static String emptyString(){
        return "";
    }
    public static String oneString(){
        return String.valueOf(1);
    }

    public static String getString(Context context, int rid)
    {
        String str;
        ensureInitialized(context);
        // Raw mode returns context.getString(rid) directly and never touches the cache.
        if (useRawStrings) {
            str = context.getString(rid);
        } else {
            try {
                // Cached values are keyed by resource id, so a second request for the same id
                // skips the decrypt step.
                if (stringCache.containsKey(rid)) {
                    str = stringCache.get(rid);
                } else {
                    String value = context.getString(rid);
                    byte[] rawDecrypted = secretStore.decrypt(value);
                    String decrypted = new String(rawDecrypted);
                    byte[] base64Decoded = org.a.a.a.c.b(decrypted);
                    str = org.a.a.a.c.a(base64Decoded);
                    stringCache.put(rid, str);
                    usedDecryption = true;
                }
            } catch (Exception e) {
                // Fall back to the plain resource value when decoding fails
                if (stringCache.containsKey(rid)) {
                    str = stringCache.get(rid);
                } else {
                    // With nothing cached, the plain resource text is returned. It is cached only
                    // while no decryption has succeeded yet, so later failures do not store plain
                    // text next to decrypted entries.
                    str = context.getString(rid);
                    if (usedDecryption == false)
                        stringCache.put(rid, str);
                }
            }
        }
        return str;
    }
}
