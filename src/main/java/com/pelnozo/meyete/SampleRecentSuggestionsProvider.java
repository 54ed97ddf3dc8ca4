/*
 * Supplies search suggestions by joining three cursors in order. Preset searches appear only for
 * an empty query, then the recent queries stored by the base provider, then suggestions fetched
 * from a web service for a non-empty query. Both built cursors copy the base cursor's column
 * names, so every row fits one schema. Ids stay apart because presets count up from 0 and online
 * rows count down from Integer.MAX_VALUE. Errors while fetching or parsing online suggestions are
 * printed, and that part comes back empty or partly filled.
 */
package com.pelnozo.meyete;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

public class SampleRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    /**
     * The authority is the class's fully qualified name, so the provider's manifest declaration
     * must use that same string.
     */
    public final static String AUTHORITY = SampleRecentSuggestionsProvider.class.getName();

    public SampleRecentSuggestionsProvider() {
        // DATABASE_MODE_QUERIES stores only the query text, with no second display line.
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // selectionArgs[0] holds the text typed so far, and both built cursors receive it.
        Cursor onlineCursor = buildOnlineSuggestions(cursor, selectionArgs[0]);
        Cursor predefinedCursor = buildPredefinedSuggestions(cursor, selectionArgs[0]);
        // Presets come first, then stored recent queries, then online results.
        return new MergeCursor(new Cursor[]{predefinedCursor, cursor, onlineCursor});
    }
    private Cursor buildPredefinedSuggestions(Cursor cursor, String query) {
        MatrixCursor retCursor = new MatrixCursor(cursor.getColumnNames());

        // Presets appear only before the user has typed anything.
        if (query == null || query.length() == 0) {
            int idFormatIdx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
            int idIconIdx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            int idText1Idx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int idQueryIdx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            // The id column is written below without an index check, so the base cursor must
            // contain a column with this name.
            int idIdx = cursor.getColumnIndex(ResourceStrings.getString(getContext() ,R.string.suggestions_id));
            int colCount = cursor.getColumnCount();
            String[] predefinedList;
            // A device whose lowercased country code equals the resource string gets one extra
            // entry first, giving six presets instead of five.
            String country = Locale.getDefault().getCountry();
            if (country != null && country.toLowerCase(Locale.ENGLISH).equals(ResourceStrings.getString(getContext(), R.string.locale_string_turkey))) {
                predefinedList = new String[]{
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_turkey),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_musics),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_this_week),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_latest),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_pop),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_hiphop)
                };
            }
            else {
                predefinedList = new String[]{
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_musics),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_this_week),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_latest),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_pop),
                        ResourceStrings.getString(getContext(), R.string.str_search_predefined_popular_hiphop)
                };
            }
            for (int i = 0; i < predefinedList.length; i++) {
                Object[] row = new Object[colCount];
                // Columns are filled only where the base cursor has them; the rest stay null.
                if (idFormatIdx >= 0)
                    row[idFormatIdx] = 0;
                if (idIconIdx >= 0)
                    row[idIconIdx] = R.mipmap.ic_launcher;
                if (idText1Idx >= 0)
                    row[idText1Idx] = predefinedList[i];
                if (idQueryIdx >= 0)
                    row[idQueryIdx] = predefinedList[i];
                // Preset ids run from 0 to 4, or from 0 to 5 with the extra entry.
                row[idIdx] = i;
                retCursor.addRow(row);
            }
        }
        return retCursor;
    }

    private Cursor buildOnlineSuggestions(Cursor cursor, String query) {
        MatrixCursor retCursor = new MatrixCursor(cursor.getColumnNames());
        int idFormatIdx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_FORMAT);
        int idIconIdx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
        int idText1Idx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int idQueryIdx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int idIdx = cursor.getColumnIndex(ResourceStrings.getString(getContext(), R.string.suggestions_id));
        int colCount = cursor.getColumnCount();
        ArrayList<String> suggestions = new ArrayList<>();
        // Online ids count down from Integer.MAX_VALUE. The first suggestion gets 2147483647 and
        // the second 2147483646, so they stay clear of the small preset ids.
        int counter = Integer.MAX_VALUE;
        try {
            if (query != null && !query.isEmpty()) {
                // The query is URL-encoded before it is placed into the format string taken from
                // resources.
                String q = String.format(ResourceStrings.getString(getContext(), R.string.suggestions_url), Uri.encode(query));
                String response = HttpClient.fetch(q);
                if (response != null && !response.isEmpty()) {
                    org.json.JSONArray array = new org.json.JSONArray(response);
                    // The response must be a JSON array whose second element is the array of
                    // suggestion strings. A shorter array adds no rows.
                    if (array.length() > 1) {
                        org.json.JSONArray subArray = array.getJSONArray(1);
                        for (int i = 0; i < subArray.length(); i++) {
                            // Lowercased with the device's default locale.
                            suggestions.add(subArray.getString(i).toLowerCase(Locale.getDefault()));
                        }
                        for (String s : suggestions) {
                            Object[] row = new Object[colCount];
                            if (idFormatIdx >= 0)
                                row[idFormatIdx] = 0;
                            if (idIconIdx >= 0)
                                row[idIconIdx] = android.R.drawable.ic_search_category_default;
                            if (idText1Idx >= 0)
                                row[idText1Idx] = s;
                            if (idQueryIdx >= 0)
                                row[idQueryIdx] = s;
                            row[idIdx] = counter--;
                            retCursor.addRow(row);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any network or JSON error is printed here. Parsing finishes before any row is added,
            // so a parse error returns an empty cursor.
            e.printStackTrace();
        }
        return retCursor;
    }
}
