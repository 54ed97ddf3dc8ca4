/*
 * Robolectric tests of search: typed and predefined queries, the suggestion provider, paging, menu
 * actions, the info dialog and how the search task reads JSON. Queries arrive as ACTION_SEARCH
 * intents through the harness controller, and results are read from the results adapter. The
 * harness server records each request URL. Suggestions are read straight from the provider with
 * the same query the search view makes. answer reaches the app's static HTTP client by reflection
 * to add interceptors. restore clears them and resets the default locale after each test, since
 * both outlive a single test.
 */
package com.pelnozo.meyete;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The URI the search view queries for suggestions, built from the provider's authority.
     */
    private static final Uri SUGGEST = Uri.parse("content://" + SampleRecentSuggestionsProvider.AUTHORITY + "/search_suggest_query");
    /**
     * Default locale captured at construction, so restore can put it back after tests that change
     * it.
     */
    private final Locale locale = Locale.getDefault();
    private AppHarness app;

    @After
    public void restore() throws Exception {
        Locale.setDefault(locale);
        // Interceptors live on the static client, so without clearing them a stubbed reply would
        // leak into later tests.
        client().interceptors().clear();
    }

    private ResultsAdapter results() {
        return (ResultsAdapter) app.results().getAdapter();
    }

    private String tab() {
        return ((TabLayout) app.activity.findViewById(R.id.tabLayout_lay)).getTabAt(0).getText().toString();
    }

    /** Submits a query as the toolbar's search view does and waits for its first page. */
    private void search(String q) {
        // The query arrives at the running activity as a new intent, the way a submitted search
        // would.
        app.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q));
        AppHarness.waitFor(() -> results().getItemCount() > 0);
    }

    private String lastRequest(String part) {
        String found = null;
        // Keeps the last match, so callers see the most recent request to that endpoint; returns
        // null when none matches.
        for (String r : app.server.requests) if (r.contains(part)) found = r;
        return found;
    }

    /** The suggestion rows as "_id:text" lines, queried as the search view queries them. */
    private static String rows(String q) {
        StringBuilder b = new StringBuilder();
        // The typed text goes in as the selection argument with selection " ?". An empty string
        // asks for the rows shown before anything is typed.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SUGGEST, null, " ?", new String[]{q}, null)) {
            while (c.moveToNext()) {
                // Each row becomes "_id:text" plus a newline, so tests can match ids and order in
                // one string.
                b.append(c.getLong(c.getColumnIndex("_id"))).append(':').append(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))).append('\n');
            }
        }
        return b.toString();
    }

    private static void saveRecent(String q) {
        new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), SampleRecentSuggestionsProvider.AUTHORITY, 1).saveRecentQuery(q, null);
        // Polls until the provider lists the saved query before the test reads suggestions.
        AppHarness.waitFor(() -> rows("").contains(":" + q + "\n"));
    }

    private static OkHttpClient client() throws Exception {
        // initClient runs first so the static client field is set before it is read.
        Method init = HttpClient.class.getDeclaredMethod("initClient");
        init.setAccessible(true);
        init.invoke(null);
        Field f = HttpClient.class.getDeclaredField("client");
        f.setAccessible(true);
        return (OkHttpClient) f.get(null);
    }

    /** Makes the app's HTTP client answer URLs holding {@code part} with this code and body. */
    private static void answer(String part, int code, String body) throws Exception {
        // Non-matching requests pass on to the harness server; matching ones get the given code
        // and body without going further.
        client().interceptors().add(chain -> !chain.request().urlString().contains(part) ? chain.proceed(chain.request())
                : new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code)
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build());
    }

    @Test
    public void typedSearchListsMatchesShowsQueryAndSavesItAsRecent() {
        app = AppHarness.start();
        Toolbar bar = (Toolbar) app.activity.findViewById(R.id.toolbar_lay);
        bar.getMenu().performIdentifierAction(R.id.action_search, 0);
        search("Love ");
        // Submitting must collapse the toolbar's expanded search view.
        assertFalse(bar.hasExpandedActionView());
        assertEquals(7, results().getItemCount());
        assertTrue(results().getItem(6).title.toLowerCase().contains("love"));
        // The tab shows the query as typed, trailing space included, while the saved recent entry
        // must be "love", trimmed and lower-cased.
        assertEquals("Love ", tab());
        AppHarness.waitFor(() -> rows("").endsWith(":love\n"));
    }

    @Test
    public void predefinedEntriesLoadTheirOwnListsWithSnippetIdsAndAreNotSaved() {
        app = AppHarness.start();
        Locale.setDefault(Locale.US);
        int[] labels = {R.string.str_search_predefined_popular_musics, R.string.str_search_predefined_popular_this_week,
                R.string.str_search_predefined_popular_latest, R.string.str_search_predefined_popular_pop,
                R.string.str_search_predefined_popular_hiphop, R.string.str_search_predefined_popular_turkey};
        String[] lists = {"PLmusics", "PLweek", "PLlatest", "PLpop", "PLhiphop", "PLturkey"};
        for (int i = 0; i < labels.length; i++) {
            String label = app.activity.getString(labels[i]);
            assertTrue(label.startsWith(app.activity.getString(R.string.str_search_predefined_popular_prefix)));
            search(label);
            // Each label must request its own playlist; the trailing & keeps one id from matching
            // a longer one.
            assertTrue(lastRequest("/playlistItems").contains("playlistId=" + lists[i] + "&"));
            // Each result must carry an 11-character id of word characters and dashes.
            assertTrue(results().getItem(0).videoId, results().getItem(0).videoId.matches("[\\w-]{11}"));
        }
        // Five lines means only the predefined rows are left, so none of the six searches was
        // saved as recent.
        assertEquals(5, rows("").split("\n").length);
    }

    @Test
    public void suggestionsGivePredefinedRecentAndLowerCasedOnlineEntries() {
        app = AppHarness.start();
        Locale.setDefault(Locale.US);
        saveRecent("lovely");
        String empty = rows("");
        // With nothing typed, the US list starts with predefined row 0, includes row 4 and ends
        // with the recent entry, whose ids start again at 1.
        assertTrue(empty, empty.startsWith("0:♫ Popular musics\n") && empty.contains("4:♫ Hip-hop\n") && empty.endsWith("\n1:lovely\n"));
        String typed = rows("Lov");
        // Typed text gives the matching recent entry first, then one row with id
        // Integer.MAX_VALUE, then six more. None may hold an uppercase letter, so online
        // suggestions are lower-cased.
        assertTrue(typed, typed.matches("1:lovely\n" + Integer.MAX_VALUE + ":[^A-Z\n]*\n(\\d+:[^A-Z\n]*\n){6}") && typed.contains(":lumen drive - lovesick summer\n"));
    }

    @Test
    public void suggestionServerFailureStillGivesPredefinedAndRecent() throws Exception {
        app = AppHarness.start();
        Locale.setDefault(Locale.US);
        saveRecent("lovely");
        answer("/complete/search", 500, "");
        // With the online source failing, typed text gives only the recent match. The empty query
        // still gives five predefined rows plus the recent one.
        assertTrue(rows("lov").matches("\\d+:lovely\n"));
        assertEquals(6, rows("").split("\n").length);
    }

    @Test
    public void suggestionRowsComeInOrderWithTheirIds() {
        // No activity is started; the provider is queried directly.
        AppHarness.server();
        Locale.setDefault(new Locale("tr", "TR"));
        // In the tr-TR locale an extra entry comes first at id 0, and the other predefined rows
        // shift up by one.
        assertEquals("0:♫ Popular in Turkey\n1:♫ Popular musics\n2:♫ This week\n3:♫ Latest\n4:♫ Pop\n5:♫ Hip-hop\n", rows(""));
    }

    @Test
    public void scrollingNearTheEndLoadsNextPagesUntilTheLast() throws Exception {
        app = AppHarness.start();
        search("music");
        assertEquals(25, results().getItemCount());
        app.row(0);
        app.results().smoothScrollBy(0, 500);
        // The second page adds 4 items, 29 in all, and is requested with page token p25.
        AppHarness.waitFor(() -> results().getItemCount() == 29);
        assertTrue(lastRequest("/search").endsWith("&pageToken=p25"));
        app.results().stopScroll();
        app.results().smoothScrollBy(0, 500);
        // The second scroll reaches the end. After the pause exactly two /search requests must
        // exist, so no page is requested past the last one.
        Thread.sleep(500);
        AppHarness.waitFor(() -> true);
        assertEquals(2, app.server.requests.stream().filter(r -> r.contains("/search")).count());
    }

    @Test
    public void menuReloadsChartClearsHistoryAndBackCollapsesSearch() {
        app = AppHarness.start();
        Locale.setDefault(Locale.US);
        search("love");
        shadowOf(app.activity).clickMenuItem(R.id.action_popular);
        // Picking the chart replaces the search results with the 25-item chart.
        AppHarness.waitFor(() -> results().getItemCount() == 25);
        assertEquals("Popular today", tab());
        assertEquals("aB3dE5gH7jK", results().getItem(0).videoId);
        AppHarness.waitFor(() -> rows("").endsWith(":love\n"));
        shadowOf(app.activity).clickMenuItem(R.id.action_clear);
        assertEquals("Search history cleared", ShadowToast.getTextOfLatestToast());
        // Clearing the history leaves only the five predefined rows.
        assertEquals(5, rows("").split("\n").length);
        SearchView view = (SearchView) ((Toolbar) app.activity.findViewById(R.id.toolbar_lay)).getMenu().findItem(R.id.action_search).getActionView();
        view.setIconified(false);
        // With the search view expanded, back collapses it and the activity stays open.
        app.activity.onBackPressed();
        assertTrue(view.isIconified());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void infoShowsTitleGroupedCountsAndPaths() throws Exception {
        app = AppHarness.start();
        Locale.setDefault(Locale.US);
        VideoItem video = results().getItem(0);
        // durationMs stays -1 until details for the first result have loaded, so the test waits
        // for them.
        AppHarness.waitFor(() -> video.durationMs != -1);
        File audio = new File(app.activity.getFilesDir(), "a.mp3");
        assertTrue(audio.createNewFile());
        // Only an MP3 entry is stored, so the dialog must show its path and "not downloaded" for
        // the video.
        DownloadDatabase.getInstance(app.activity).insertVideo(video.videoId, audio.getPath(), video.title, 0);
        app.row(0).findViewById(R.id.button_004).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Under the US locale the counts are grouped with commas.
        assertEquals("Nova Reyes - Love Again (Official Music Video)\nViews: 48,210,334\nLikes: 912,004\nMP3: "
                + audio.getAbsolutePath() + "\nVideo: not downloaded", text);
    }

    @Test
    public void searchTaskReadsEachIdFormAndSurvivesAnUnparsableReply() throws Exception {
        AppHarness.server();
        String snippet = "\"snippet\":{\"title\":\"T\",\"channelTitle\":\"C\",\"thumbnails\":{\"high\":{\"url\":\"u\"}}";
        // Three search items are served: one with its id as a string, one with an object holding
        // videoId, one with no id. Only the first two may yield results.
        answer("/search", 200, "{\"items\":[{\"id\":\"plainIdAAAA\"," + snippet + "}},{\"id\":{\"videoId\":\"objectIdBBB\"}," + snippet + "}},{" + snippet + "}}]}");
        // A playlist item takes its id from resourceId.videoId, not from its own id field.
        answer("/playlistItems", 200, "{\"items\":[{\"id\":\"PLI_x\"," + snippet + ",\"resourceId\":{\"videoId\":\"resourceIdC\"}}}]}");
        // The /videos reply is not JSON, yet the ids must still come back, so a failed details
        // reply does not drop results.
        answer("/videos", 200, "<html>not json");
        assertEquals("[plainIdAAAA, objectIdBBB]", ids("x"));
        assertEquals("[resourceIdC]", ids(RuntimeEnvironment.getApplication().getString(R.string.str_search_predefined_popular_pop)));
        assertEquals("[]", ids(""));
    }

    private static String ids(String query) {
        // The listener ignores every callback; the test reads the return value of fetchVideos
        // instead.
        YoutubeSearchTask task = new YoutubeSearchTask(query, null, true, RuntimeEnvironment.getApplication(), new YoutubeSearchTask.SearchListener() {
            public void onSearchStart(String q, boolean s) { }
            public void onSearchResults(ArrayList<VideoItem> items, String t, boolean s, int n) { }
            public void onSearchError(int e) { }
        });
        // onPreExecute is called by hand before fetchVideos, in the order an AsyncTask would use,
        // and both run on the test thread.
        task.onPreExecute();
        ArrayList<String> ids = new ArrayList<>();
        for (VideoItem v : task.fetchVideos()) ids.add(v.videoId);
        return ids.toString();
    }
}
