/*
 * Loads typefaces from app assets once per asset path and returns the same instance on later
 * calls, with every access made under a lock on the shared table. A path that fails to load
 * returns null and is not cached, so the next call tries to load it again.
 */
package com.pelnozo.meyete;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

    private static final Hashtable<String, Typeface> CACHE = new Hashtable<>(); //caches typefaces based on their file path and filename

    public static Typeface getTypeface(final Context c, final String assetPath) {
        synchronized (CACHE) {
            if (!CACHE.containsKey(assetPath)) {
                try {
                    final Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    CACHE.put(assetPath, t);
                } catch (final Exception e) {

                    return null;
                }
            }

            return CACHE.get(assetPath);
        }
    }

}
