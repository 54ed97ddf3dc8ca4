/*
 * Runs the main screen: a searchable list of video results that the user can stream as audio or
 * download as audio or video, two drawer fragments that list downloaded tracks, and a bottom
 * player bar with a seek bar. Searches run as YoutubeSearchTask instances whose callbacks fill
 * ResultsAdapter and drive paging through the query, nextPageToken, loading and lastPage fields. A
 * play or download click first resolves a stream URL with one of several resolve tasks; onResolved
 * then passes the URL to ServicePlayCustom or ServiceDownloadCustom. Both services report back
 * through HandlerDownloadCustom into the callback methods, which update item states, the seek bar
 * and the drawers. At start, RemoteInfoTask can redirect to another package or ask for an update,
 * and onDone then sets up the interstitial ad, the banner retry loop and the launch-count dialogs.
 */
package com.pelnozo.meyete;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the listener for its search, resolve, download, feedback, remote-info and settings
 * tasks, and also for the results adapter and the drawers. Each of those objects is built with
 * this activity as its callback.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, HandlerDownloadCustom.DownloadCallback, SettingsExporter.ExportListener, RemoteInfoTask.RemoteInfoListener, ResolveListener, VideoListAdapter.ItemActionListener, YoutubeSearchTask.SearchListener, ResultsAdapter.ActionListener, FeedbackTask.FeedbackListener, SettingsImporter.ImportListener {
    /**
     * Holds the items shown in the results list. Every state, progress and status change on an
     * item goes through this adapter's setters, keyed by the item's uniqueId.
     */
    private ResultsAdapter resultAdapter;
    private SearchView searchView;
    private AppBarLayout appBar;
    private CoordinatorLayout coordinator;
    private SwipeRefreshLayout swipeRefresh;
    private NavigationDrawerFragment navigationDrawer;
    private NavigationDrawerFragment rightDrawer;
    /**
     * Last query reported by onSearchStart. An empty string stands for the popular list. onRefresh
     * and the scroll-triggered paging both reuse this value.
     */
    private String query;
    private TabLayout.Tab searchTab;
    /**
     * Set when a search or page request starts, and cleared by onSearchResults or onSearchError.
     * The scroll listener checks it, so a second page request is not sent while one is still
     * pending.
     */
    private boolean loading;
    /**
     * Page token from the last search result, passed to loadSearchPage. A null value means the
     * server offered no further page.
     */
    private String nextPageToken;
    /**
     * Derived from nextPageToken being null in onSearchResults. While it is true, the scroll
     * listener stops asking for more pages until a new search resets the token.
     */
    private boolean lastPage;
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private LinearLayout playerLayout;
    private TextView playerTitle;
    private AdView adView;
    private SeekBar seekBar;
    private Banner banner;
    private LinearLayout adLayout;
    private SharedPreferences prefs;
    /**
     * When true, onCreate skips the remote check, the storage warning, the settings import and the
     * launch counting, and showStartupDialogs returns at once. The same flag is handed to both
     * drawers and the adapter.
     */
    private boolean skipAds = false;
    /**
     * Player service obtained from the binder. It stays null until onServiceConnected runs and
     * becomes null again on disconnect, so callers must test it before use.
     */
    private ServicePlayCustom playerService;
    /**
     * Records whether bindService has been called, so that bindPlayerService binds only once and
     * unbindPlayerService unbinds only when a binding exists.
     */
    private boolean serviceBound = false;
    /**
     * Fallback interstitial. It is loaded in onCreate and shown when the Google Mobile Ads
     * interstitial fails to load.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Receives the binder from bindPlayerService and exposes the running service, so the stop
     * button, the seek bar and the drawer callbacks can control playback directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((ServicePlayCustom.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    /**
     * Set once the no-ads notice has been inflated into the ad area. From then on the banner retry
     * loop stops trying to load new banners.
     */
    private boolean adFallbackShown = false;
    /**
     * Runs the banner retry loop on the main thread. onDestroy removes every pending callback, so
     * the loop cannot outlive the activity.
     */
    private final Handler bannerRetryHandler = new Handler();

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 133 is the request code that getStorageDir passes when it asks for the two
            // storage permissions.
            case 133:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // On denial, the dialog's button calls getStorageDir again. On Android 6 and
                    // up that asks for the permissions once more, so the user keeps getting the
                    // prompt until they grant it.
                    new AlertDialog.Builder(this).setTitle(ResourceStrings.getString(this, R.string.no__disk_permission_title)).setMessage(ResourceStrings.getString(this, R.string.no__disk_permission_text)).setPositiveButton(ResourceStrings.getString(this, R.string.string_resource_017), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            getStorageDir();
                        }
                    }).show();


                } else {
                    // On Android 6 and up, settings are imported here once storage access has been
                    // granted; older versions import directly in onCreate. The import is skipped
                    // when the imported flag is already true.
                    if (!prefs.getBoolean(ResourceStrings.getString(this, R.string.settings_key_imported), false)) {
                        importSettings();
                    }
                }
                break;
        }
    }

    /**
     * Picks a writable download folder. The app's own folder under external storage is tried
     * first, then the public Music directory. Each candidate must already exist or be creatable,
     * must be writable, and must have more than 2 MiB (2,097,152 bytes) free. A folder with
     * exactly 2,097,152 bytes free is rejected because the test is less-or-equal. Returns null
     * when both candidates fail.
     */
    public static File getDownloadFolder(final Context context) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ResourceStrings.getString(context, R.string.download_folder));
        if ((!file.isDirectory() && !file.mkdirs()) || !file.canWrite() || file.getFreeSpace() <= (2 * 1024 * 1024))
            file = null;

        // This second candidate is tried only if the first was rejected.
        if (file == null) {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if ((!file.isDirectory() && !file.mkdirs()) || !file.canWrite() || file.getFreeSpace() <= (2 * 1024 * 1024))
                file = null;
        }

        return file;
    }

    /**
     * Returns the download folder, or null when it cannot be used yet. On Android 6 and up it
     * first checks both read and write storage permissions. If either is missing, it starts the
     * request with code 133 and returns null for this call. Callers such as the download click
     * handlers treat null as a signal to stop. The answer arrives later in
     * onRequestPermissionsResult. Below Android 6 the permissions are granted at install time, so
     * the folder is checked directly.
     */
    public File getStorageDir() {
        File storageDir = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) && android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                storageDir = getDownloadFolder(this);
            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        133);


            }


        } else {
            storageDir = getDownloadFolder(this);
        }
        return storageDir;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A package name saved in preferences makes this activity launch that app instead and
        // finish. An empty string means no redirect.
        String searchPackage = prefs.getString(ResourceStrings.getString(this, R.string.prefs_packages_string_name), ResourceStrings.emptyString());
        if (searchPackage.length() > 0 && isPackageInstalled(searchPackage)) {
            try {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(searchPackage);
                startActivity(launchIntent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The StartApp SDK must be initialised before startAppAd.loadAd further down is called.
        StartAppSDK.init(this, ResourceStrings.getString(this, R.string.startapp_app_id), false);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_lay);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout_lay);
        appBar = (AppBarLayout) findViewById(R.id.appbar_lay);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_lay_out);
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        playerLayout = (LinearLayout) findViewById(R.id.player_lay);
        if (playerLayout != null) {
            // The stop button talks to the bound service directly. Before the binding completes,
            // playerService is null and the tap does nothing.
            AppCompatButton stopButton = (AppCompatButton) playerLayout.findViewById(R.id.buttonStop);
            stopButton.setText(ResourceStrings.getString(this, R.string.stop_text));
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playerService != null) {
                        playerService.stopPlayback();
                    }
                }
            });

        }
        seekBar = (SeekBar) playerLayout.findViewById(R.id.seekBar_pl);
        playerTitle = (TextView) playerLayout.findViewById(R.id.title_player_control);
        adLayout = (LinearLayout) findViewById(R.id.advertisement_layout);

        setSupportActionBar(toolbar);

        navigationDrawer =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer);
        rightDrawer =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_drawer_right);
        // Index 0 sets up the left drawer, which receives finished audio downloads in
        // onDownloadFinished. Index 1 sets up the right drawer, which receives finished video
        // downloads.
        navigationDrawer.setUp(R.id.fragment_drawer, drawerLayout, toolbar, 0, skipAds);
        rightDrawer.setUp(R.id.fragment_drawer_right, drawerLayout, toolbar, 1, skipAds);
        final RecyclerView list = (RecyclerView) findViewById(R.id.list_lay);
        list.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new LineItemDecoration(getApplicationContext()));
        // Drives paging, thumbnail loading and keyboard dismissal from the list's scroll state.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {


                // Dragging clears focus from any focused view, such as the search field, so that
                // the keyboard does not stay attached to it.
                if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        focus.clearFocus();
                    }
                }
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();


                // Load the next page when the end of the list comes near
                if (!loading && !lastPage) {
                    // Requests the next page once the last visible row is within 25 rows of the
                    // end. For example, with 10 visible rows starting at position 70 out of 100
                    // items, 80 >= 75, so loading is set and the page request goes out. The
                    // loading flag blocks repeat requests until results arrive.
                    if ((visibleItemCount + firstVisibleItem) >= (totalItemCount - 25)) {
                        loading = true;
                        loadSearchPage(query, nextPageToken);
                    }
                }


                // Thumbnail requests carrying the shared tag are paused while the list settles
                // after a fling, and resumed when it is dragged or idle, so image decoding does
                // not compete with fast scrolling.
                com.squareup.picasso.Picasso picasso = RequestQueueHolder.getInstance(MainActivity.this);


                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    picasso.resumeTag(ResourceStrings.getString(MainActivity.this, R.string.picasso_thumb_tag));
                } else {
                    picasso.pauseTag(ResourceStrings.getString(MainActivity.this, R.string.picasso_thumb_tag));
                }
                // A drag also hides the keyboard and collapses an open search field, which gives
                // the list the whole screen.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        hideKeyboard();
                    }

                    if (searchView != null && !searchView.isIconified()) {
                        searchView.onActionViewCollapsed();
                    }
                }

                super.onScrollStateChanged(recyclerView, newState);
            }


        });

        // The adapter starts empty. The popular search started below fills it through
        // onSearchResults.
        resultAdapter = new ResultsAdapter(new ArrayList<VideoItem>(), this, this, skipAds);
        list.setAdapter(resultAdapter);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(R.color.myAccentColor);
        // Only one tab exists. onSearchStart rewrites its label to the current query, or to the
        // popular label when the query is empty.
        tabLayout.addTab(tabLayout.newTab().setText(ResourceStrings.getString(this, R.string.popular_today_text)));
        searchTab = tabLayout.getTabAt(0);
        // Maps user drags on the seek bar to a percentage seek in the player service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Seeking is limited to the part that is already buffered
                    if (progress > seekBar.getSecondaryProgress()) {
                        // For example, with 60% buffered, dragging to 80 snaps the thumb back to
                        // 60 and seeks to 60%. A drag to 40 seeks to 40%.
                        seekBar.setProgress(seekBar.getSecondaryProgress());
                        if (playerService != null) {
                            playerService.seekToPercent(seekBar.getSecondaryProgress());
                        }
                    } else {
                        if (playerService != null) {
                            playerService.seekToPercent(MainActivity.this.seekBar.getProgress());
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // An empty query loads the popular list as the first screen content.
        loadSearch(ResourceStrings.emptyString());
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                // Reselecting the single tab scrolls the list to the top, and scrollListToTop also
                // brings back a collapsed app bar.
                list.smoothScrollToPosition(0);
                scrollListToTop();


            }
        });
        // Tapping anywhere on the toolbar expands the search field.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchView != null) {
                    searchView.setIconified(false);
                }
            }
        });
        // Change animations are turned off so that the frequent progress and state updates rebind
        // rows in place instead of cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The fallback interstitial is preloaded here, so it is ready if the primary interstitial
        // later fails.
        startAppAd.loadAd();
        if (!skipAds) {
            // The remote info task reports back through onPackageInfo, which leads either to a
            // redirect, to an update prompt, or straight to onDone, where ads and startup dialogs
            // begin.
            executeTask(new RemoteInfoTask(this, this));
            checkStorageSpace();
            // Below Android 6, settings can be imported at once. On newer versions the import
            // waits for the storage permission grant in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !prefs.getBoolean(ResourceStrings.getString(this, R.string.settings_key_imported), false)) {
                importSettings();
            }
            // Launch count stored in preferences. showFollowDialog and showShareDialog read it to
            // decide on which launches they appear.
            int launchCount = prefs.getInt(ResourceStrings.getString(this, R.string.launch_count_string), 0);
            launchCount += 1;
            prefs.edit().putInt(ResourceStrings.getString(this, R.string.launch_count_string), launchCount).apply();


        }


    }

    /**
     * Warns with a snackbar when the download folder has less than 100 MiB (104,857,600 bytes)
     * free. For example, 50 MiB free shows the warning with the size formatted for the user. When
     * getStorageDir returns null, for instance while permission is pending, nothing is shown.
     */
    private void checkStorageSpace() {
        File storageDir = getStorageDir();
        if (storageDir != null) {
            long usableSpace = storageDir.getFreeSpace();


            final long sizeThreshold = 100 * 1024 * 1024;
            if (storageDir.getFreeSpace() < sizeThreshold) {
                Snackbar.make(swipeRefresh, String.format(ResourceStrings.getString(this, R.string.low_space_x), Formatter.formatShortFileSize(this, usableSpace)), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        unbindPlayerService();
        bannerRetryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        startAppAd.onResume();
        super.onResume();

    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        startAppAd.onPause();
        super.onPause();
    }

    /**
     * Re-expands the app bar. Setting the behavior's offset to 0 places the bar fully open, and a
     * one-pixel nested pre-scroll with a throwaway consumed array is then passed to the behavior.
     * A null behavior, which a layout without one would give, leaves the bar alone.
     */
    public void scrollListToTop() {
        final CoordinatorLayout.LayoutParams mLayoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        final AppBarLayout.Behavior mBehavior = (AppBarLayout.Behavior) mLayoutParams.getBehavior();
        if (mBehavior != null) {


            mBehavior.setTopAndBottomOffset(0);
            mBehavior.onNestedPreScroll(coordinator, appBar, null, 0, 1, new int[2]);

        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
        handleSearchIntent(newIntent);
    }

    /**
     * Runs a search from a search intent. Queries that start with the predefined popular prefix
     * are not saved to the recent-suggestion history. Other queries are saved lowercased and
     * trimmed, while the search itself uses the query as typed.
     */
    private void handleSearchIntent(Intent searchIntent) {
        if (Intent.ACTION_SEARCH.equals(searchIntent.getAction())) {
            String query = searchIntent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SampleRecentSuggestionsProvider.AUTHORITY, SampleRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            if (!query.startsWith(ResourceStrings.getString(this, R.string.str_search_predefined_popular_prefix))) {
                suggestions.saveRecentQuery(query.toLowerCase(Locale.getDefault()).trim(), null);
            }
            loadSearch(query);
        }
    }


    /**
     * Any view attached to the window gives a valid token for hiding the keyboard; the app bar is
     * used here.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(appBar.getWindowToken(), 0);
    }

    /**
     * Starts a fresh search with no page token and the clear flag set, so onSearchResults replaces
     * the list.
     */
    private void loadSearch(String query) {
        executeTask(new YoutubeSearchTask(query, null, true, this, this));
    }

    /**
     * Requests a further page with the stored token and the clear flag off, so the results are
     * appended.
     */
    private void loadSearchPage(String query, String nextPageToken) {
        executeTask(new YoutubeSearchTask(query, nextPageToken, false, this, this));

    }

    @Override
    public void onBackPressed() {
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else if (rightDrawer.isDrawerOpen()) {
            rightDrawer.closeDrawer();
        } else if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchActionItem = menu.getItem(0);
        searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchActionItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryRefinementEnabled(true);
        searchView.setQueryHint(ResourceStrings.getString(this, R.string.search_hint));
        try {
            menu.getItem(1).setTitle(ResourceStrings.getString(this, R.string.string_resource_049));
            menu.getItem(2).setTitle(ResourceStrings.getString(this, R.string.string_resource_052));
            menu.getItem(3).setTitle(ResourceStrings.getString(this, R.string.popular_today_text));
            menu.getItem(4).setTitle(ResourceStrings.getString(this, R.string.clear_search_history));
            menu.getItem(5).setTitle(ResourceStrings.getString(this, R.string.settings_title));
            menu.getItem(6).setTitle(ResourceStrings.getString(this, R.string.string_resource_056));
            menu.getItem(7).setTitle(ResourceStrings.getString(this, R.string.string_resource_060));
            menu.getItem(8).setTitle(ResourceStrings.getString(this, R.string.follow_facebook_text));
            menu.getItem(9).setTitle(ResourceStrings.getString(this, R.string.follow_twitter_text));
            menu.getItem(10).setTitle(ResourceStrings.getString(this, R.string.feedback_menu_text));
            menu.getItem(7).setVisible(false);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_music:
                navigationDrawer.openDrawer();
                break;
            case R.id.action_video:
                rightDrawer.openDrawer();
                break;
            case R.id.action_popular:
                // An empty query reloads the popular list.
                loadSearch(ResourceStrings.emptyString());
                break;
            case R.id.action_clear:
                // Clears the saved recent-search suggestions through the same provider authority
                // that handleSearchIntent writes to.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SampleRecentSuggestionsProvider.AUTHORITY, SampleRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.clearHistory();
                Toast.makeText(this, ResourceStrings.getString(this, R.string.clear_search_history_done), Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_share:
                shareApp();
                break;
            case R.id.action_rate:
                org.b.a.a_2.a(this);
                break;
            case R.id.action_facebook:
                openFacebook();
                break;
            case R.id.action_twiter:
                openTwitter();
                break;
            case R.id.action_feedback:
                showFeedbackDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a plain ad request with no extra targeting. Both the banner and the interstitial use
     * it.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }


    /**
     * Opens the system chooser with a plain-text share message, so the user picks the target app.
     */
    private void shareApp() {
        //share the app
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType(ResourceStrings.getString(this, R.string.text_plain_string));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ResourceStrings.getString(this, R.string.string_resource_010));
        sendIntent.putExtra(Intent.EXTRA_TEXT, ResourceStrings.getString(this, R.string.string_resource_012));
        startActivity(Intent.createChooser(sendIntent, ResourceStrings.getString(this, R.string.string_resource_056)));
    }

    /**
     * Shown on launches whose count is a multiple of 8, unless the user opted out. For example,
     * launch 16 shows it and launch 17 returns early.
     */
    private void showShareDialog() {
        boolean shareSkip = prefs.getBoolean(ResourceStrings.getString(this, R.string.skip_share_string), false);
        if (shareSkip) {
            return;
        }
        int launchCount = prefs.getInt(ResourceStrings.getString(this, R.string.launch_count_string), 0);
        if (launchCount % 8 != 0) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkBoxView = inflater.inflate(R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.layout_resource_012);
        checkBox.setText(ResourceStrings.getString(this, R.string.string_resource_021));
        checkBox.setChecked(false);


        // Only the negative button saves the checkbox. Choosing share leaves the opt-out flag
        // unset, so the dialog can appear again eight launches later.
        alertDialog.setView(checkBoxView).setTitle(ResourceStrings.getString(this, R.string.string_resource_074)).setMessage(ResourceStrings.getString(this, R.string.string_resource_075)).setPositiveButton(ResourceStrings.getString(this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                shareApp();
            }
        }).setNegativeButton(ResourceStrings.getString(this, R.string.string_resource_019), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                prefs.edit().putBoolean(ResourceStrings.getString(MainActivity.this, R.string.skip_share_string), checkBox.isChecked()).apply();

            }
        }).show();
    }

    /**
     * Explains the slower fallback server the first time onFailed switches to it. Once the user
     * ticks the box and confirms, the notice is never shown again.
     */
    private void showSecondaryServerDialog() {
        boolean showSecondaryServerNotice = prefs.getBoolean(ResourceStrings.getString(this, R.string.skip_secondary_string), false);
        if (showSecondaryServerNotice) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkBoxView = inflater.inflate(R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.layout_resource_012);
        checkBox.setText(ResourceStrings.getString(this, R.string.string_resource_021));
        checkBox.setChecked(false);


        alertDialog.setView(checkBoxView).setTitle(ResourceStrings.getString(this, R.string.secondary_server_dialog_title)).setMessage(ResourceStrings.getString(this, R.string.secondary_server_dialog_text)).setPositiveButton(ResourceStrings.getString(this, R.string.i_understand), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (checkBox.isChecked()) {
                    prefs.edit().putBoolean(ResourceStrings.getString(MainActivity.this, R.string.skip_secondary_string), true).apply();
                }
            }
        }).show();
    }


    /**
     * Sends non-blank feedback through FeedbackTask, whose result comes back in onSuccess or
     * onFailure. Text that is empty after trimming only shows a snackbar.
     */
    private void showFeedbackDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View feedbackLayout = inflater.inflate(R.layout.feedback, null);
        final EditText feedback = (EditText) feedbackLayout.findViewById(R.id.editText);


        alertDialog.setView(feedbackLayout).setTitle(ResourceStrings.getString(this, R.string.feedback_menu_text)).setMessage(ResourceStrings.getString(this, R.string.feedback_text)).setPositiveButton(ResourceStrings.getString(this, R.string.feedback_send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (feedback.getText().toString().trim().length() > 0) {
                    executeTask(new FeedbackTask(MainActivity.this, MainActivity.this, feedback.getText().toString()));
                } else {
                    Snackbar.make(swipeRefresh, ResourceStrings.getString(MainActivity.this, R.string.feedback_no_text), Snackbar.LENGTH_LONG).show();
                }
            }
        }).show();
    }

    @Override
    public void onSearchResults(ArrayList<VideoItem> items, String nextPageToken, boolean clear, int totalResults) {
        if (clear) {
            resultAdapter.setItems(items);
        } else {
            resultAdapter.addItems(items);
        }
        if (clear) {
            swipeRefresh.setRefreshing(false);
        }
        this.nextPageToken = nextPageToken;
        loading = false;
        lastPage = nextPageToken == null;
        swipeRefresh.setEnabled(false);

        if (totalResults > 0) {
            executeTask(new DetailsTask(resultAdapter, this));
        }
    }

    @Override
    public void onSearchError(int errorType) {
        swipeRefresh.setRefreshing(false);
        loading = false;
        swipeRefresh.setEnabled(true);
    }

    @Override
    public void onSearchStart(String query, boolean newSearch) {
        if (searchView != null && newSearch) {
            searchView.onActionViewCollapsed();
        }
        if (searchTab != null) {
            searchTab.setText(query.isEmpty() ? ResourceStrings.getString(this, R.string.popular_today_text) : query);
        }
        if (resultAdapter != null && newSearch) {
            resultAdapter.clearItems();
        }
        this.query = query;
        loading = true;
        if (newSearch) {
            swipeRefresh.setRefreshing(true);
        }
        swipeRefresh.setEnabled(false);
    }

    @Override
    public void onRefresh() {
        loadSearch(query != null ? query : ResourceStrings.emptyString());
    }

    @Override
    public void onStart(VideoItem video, boolean playback, int downloadType) {
        if (playback) {
            resultAdapter.setPlayState(video.uniqueId, 1);
        } else {
            resultAdapter.setDownloadState(video.uniqueId, 7, downloadType);
        }
    }

    @Override
    public void onResolved(VideoItem video, boolean playback, String url, int downloadType) {
        video.tag = url;

        if (!playback) {
            resultAdapter.setDownloadState(video.uniqueId, 5, downloadType);

            final Intent intent = new Intent(this, ServiceDownloadCustom.class);
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_url), url);
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_track), video);
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_download_type), downloadType);
            startService(intent);

            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

            Intent nintent = new Intent();

            // The notification's content intent wraps an empty intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, nintent, 0);
            mBuilder.setContentIntent(contentIntent);

            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(video.title).setContentText(ResourceStrings.getString(this, R.string.string_resource_031)).setProgress(100, 0, true);
            // Video downloads use notification ids offset by 1000
            final int id = downloadType == 0 ? video.uniqueId : 1000 + video.uniqueId;
            mNotifyManager.notify(id, mBuilder.build());


        } else {
            // When audio state 6 is set, the item's status text is cleared and its state is reset
            // to 0 before playback starts.
            if (video.audioState == 6) {
                resultAdapter.setStatusText(video.uniqueId, null);
                resultAdapter.setDownloadState(video.uniqueId, 0, downloadType);
            }
            final Intent intent = new Intent(this, ServicePlayCustom.class);
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_track), video);
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
            startService(intent);

        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeTask(AsyncTask task) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } else {
            task.execute();
        }

    }

    @Override
    public void onFailed(VideoItem video, boolean playback, int retries, String errorCode, int type) {
        if (updateFailed) {
            new AlertDialog.Builder(this).setMessage(ResourceStrings.getString(this, R.string.string_resource_update_fail_text)).setTitle(ResourceStrings.getString(this, R.string.string_resource_update_fail_title)).setPositiveButton(ResourceStrings.getString(this, R.string.update_now), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (!updateForced) {
                            openMarketPage(updateUrl);
                            finish();
                        } else {
                            downloadUpdate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }).setNegativeButton(ResourceStrings.getString(this, R.string.string_resource_update_fail_negative), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {


                }
            }).show();
            // Downloads show the error as the item's status with state -1. Playback resets the
            // play state to 0 and shows the error as a toast.
            if (!playback) {
                resultAdapter.setDownloadState(video.uniqueId, -1, type);
                resultAdapter.setStatusText(video.uniqueId, describeError(errorCode));
            } else {
                resultAdapter.setPlayState(video.uniqueId, 0);
                Toast.makeText(this, describeError(errorCode), Toast.LENGTH_LONG).show();
            }


        } else if (!isNetworkAvailable()) {
            resultAdapter.setDownloadState(video.uniqueId, -1, type);
            resultAdapter.setStatusText(video.uniqueId, ResourceStrings.getString(this, R.string.no_internet_connection));
        } else if (retries == 0) {
            Toast.makeText(this, ResourceStrings.getString(this, R.string.may_slow), Toast.LENGTH_LONG).show();
            executeTask(new GigaResolveTask(video, this, playback, this));
            showSecondaryServerDialog();
        } else {
            if (!playback) {
                resultAdapter.setDownloadState(video.uniqueId, -1, type);
                resultAdapter.setStatusText(video.uniqueId, describeError(errorCode));
            } else {
                resultAdapter.setPlayState(video.uniqueId, 0);
                Toast.makeText(this, describeError(errorCode), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Turns an error code into user text. Codes 0 and 3 share the same message, and any other code
     * is returned as it is. The code must not be null, since a switch on a null String throws.
     */
    private String describeError(String errorCode) {
        switch (errorCode) {
            case "1":
                errorCode = ResourceStrings.getString(this, R.string.string_resource_033);
                break;
            case "0":
                errorCode = ResourceStrings.getString(this, R.string.string_resource_034);
                break;
            case "3":
                errorCode = ResourceStrings.getString(this, R.string.string_resource_034);
                break;
            case "2":
                errorCode = ResourceStrings.getString(this, R.string.string_resource_035);
                break;
            case "4":
                errorCode = ResourceStrings.getString(this, R.string.string_resource_067);
                break;

        }
        return errorCode;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Shown on launches whose count is a multiple of 5, unless the user opted out. Launch 40 shows
     * both this dialog and the share dialog, since 40 is a multiple of both 5 and 8.
     */
    private void showFollowDialog() {
        boolean followSkip = prefs.getBoolean(ResourceStrings.getString(this, R.string.skipfollow_string), false);
        if (followSkip) {
            return;
        }
        int launchCount = prefs.getInt(ResourceStrings.getString(this, R.string.launch_count_string), 0);
        if (launchCount % 5 != 0) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkBoxView = inflater.inflate(R.layout.checkbox, null);
        final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.layout_resource_012);
        checkBox.setText(ResourceStrings.getString(this, R.string.string_resource_021));
        checkBox.setChecked(false);


        alertDialog.setView(checkBoxView).setTitle(ResourceStrings.getString(this, R.string.string_resource_025)).setMessage(ResourceStrings.getString(this, R.string.string_resource_005)).setPositiveButton(ResourceStrings.getString(this, R.string.string_resource_020), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openTwitter();
            }
        }).setNegativeButton(ResourceStrings.getString(this, R.string.string_resource_019), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                prefs.edit().putBoolean(ResourceStrings.getString(MainActivity.this, R.string.skipfollow_string), checkBox.isChecked()).apply();


            }
        }).show();
    }


    /**
     * Marks the follow prompt as handled, then opens the profile. getPackageInfo throws when the
     * app is not installed, which switches to the web URL. The outer catch covers the case where
     * no activity can open either URL.
     */
    private void openTwitter() {
        try {
            prefs.edit().putBoolean(ResourceStrings.getString(this, R.string.app_skip_follow), true).apply();
            Intent twitter;
            try {
                getPackageManager().getPackageInfo(ResourceStrings.getString(this, R.string.twitter_package), 0);
                twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.getString(this, R.string.twitter_appurl)));
                twitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.getString(this, R.string.twitter_url)));
            }
            startActivity(twitter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a link form by the installed app's version code. Versions at or above the threshold
     * get the prefixed URL, older versions get the page URL, and a missing app
     * (NameNotFoundException) gets the plain web URL.
     */
    private void openFacebook() {
        final String FACEBOOK_URL = ResourceStrings.getString(this, R.string.facebook_url);
        try {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(ResourceStrings.getString(this, R.string.facebook_package), 0);
            int versionCode = packageinfo.versionCode;
            if (versionCode >= 3002850) {

                Uri uri = Uri.parse(ResourceStrings.getString(this, R.string.facemodal) + FACEBOOK_URL);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.getString(this, R.string.facebook_page))));
            }

        } catch (PackageManager.NameNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL)));
        }
    }


    @Override
    public void onPlayClicked(VideoItem video) {
        try {
            bindPlayerService();
            if (video.playState == 0) {
                resultAdapter.setPlayState(video.uniqueId, 1);
                if (video.tag == null) {
                    if (updateFailed) {
                        // After a postponed forced update, resolves go through DelayResolveTask
                        // instead of RhinoLinkTask.
                        executeTask(new DelayResolveTask(video, this, true, this));
                    } else {
                        executeTask(new RhinoLinkTask(video, this, true, this));

                    }
                } else {
                    final Intent intent = new Intent(this, ServicePlayCustom.class);
                    intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_track), video);
                    intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
                    startService(intent);
                }

            } else if (video.playState == 2) {
                resultAdapter.setPlayState(video.uniqueId, 0);
                playerService.stopPlayback();


            }
        } catch (Exception e) {

            e.printStackTrace();


        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. The flag is set at once, although
     * playerService is filled only later in onServiceConnected.
     */
    void bindPlayerService() {
        if (!serviceBound) {
            Intent bindIntent = new Intent(this, ServicePlayCustom.class);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Unbinding only when bound avoids the IllegalArgumentException that unbindService throws for
     * a connection that is not registered.
     */
    void unbindPlayerService() {
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onAudioDownloadClicked(final VideoItem video) {
        if (getStorageDir() == null) {
            return;
        }

        if (!video.isAudioEnabled() && (video.audioState != 3 || video.localAudioFile == null || !video.localAudioFile.exists())) {

            if (video.isAudioEnabled() || video.audioState == 3 ||
                    video.audioState == 4 ||
                    video.audioState == 5 ||
                    video.audioState == 6 ||
                    video.audioState == 7) {
                final Intent intent = new Intent(this, ServiceDownloadCustom.class);
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_stop), video.videoId);
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_id), video.uniqueId);
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_type), 0);
                startService(intent);


            } else {
                startPlayback(video);
            }
        } else {
            final DownloadDatabase database = DownloadDatabase.getInstance(this);
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                if (video.isAudioEnabled()) {
                    // Type 0 selects the audio record of this video in the download database.
                    String path = database.getPath(video.videoId, 0);
                    File file = new File(path);
                    if (file.exists()) {
                        intent.setDataAndType(Uri.parse(ResourceStrings.getString(this, R.string.file_string_name) + path), ResourceStrings.getString(this, R.string.audio_mpeg));

                    } else {
                        try {
                            if (video.isAudioEnabled()) {
                                database.deleteVideo(video.videoId, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reset before the dialog appears, so the row shows as not downloaded even
                        // if the user declines.
                        resultAdapter.setDownloadState(video.uniqueId, 0, 0);
                        video.audioEnabled = false;
                        new AlertDialog.Builder(this).setTitle(ResourceStrings.getString(this, R.string.string_resource_036)).setMessage(ResourceStrings.getString(this, R.string.string_resource_007)).setCancelable(false).setPositiveButton(ResourceStrings.getString(this, R.string.string_resource_020), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                video.audioEnabled = false;
                                startPlayback(video);


                            }
                        }).setNegativeButton(ResourceStrings.getString(this, R.string.string_resource_019), null).create().show();
                        return;

                    }
                } else {
                    // Reached only for audio state 3 with a local file that exists, as the outer
                    // condition requires.
                    intent.setDataAndType(Uri.parse(ResourceStrings.getString(this, R.string.file_string_name) + video.localAudioFile.getAbsolutePath()), ResourceStrings.getString(this, R.string.audio_mpeg));
                }
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Passes playback as false, so onResolved takes the download branch. DelayResolveTask is used
     * after a postponed forced update, and RhinoLinkTask otherwise.
     */
    private void startPlayback(VideoItem video) {
        if (updateFailed) {
            executeTask(new DelayResolveTask(video, this, false, this));
        } else {
            executeTask(new RhinoLinkTask(video, this, false, this));
        }
    }

    /**
     * Resolves video downloads with EdgeResolveTask and playback set to false, so onResolved
     * starts a type 1 download.
     */
    private void startDownloadTask(VideoItem video) {
        executeTask(new EdgeResolveTask(video, this, false, this));
    }

    @Override
    public void onVideoDownloadClicked(final VideoItem video) {
        if (getStorageDir() == null) {
            return;
        }

        if (!video.isVideoEnabled() && (video.videoState != 3 || video.localVideoFile == null || !video.localVideoFile.exists())) {

            if (video.isVideoEnabled() || video.videoState == 3 ||
                    video.videoState == 4 ||
                    video.videoState == 5 ||
                    video.videoState == 6 ||
                    video.videoState == 7) {
                final Intent intent = new Intent(this, ServiceDownloadCustom.class);
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_stop), video.videoId);
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_id), video.uniqueId);
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
                intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_type), 1);
                startService(intent);
            } else {
                startDownloadTask(video);


            }
        } else {

            final DownloadDatabase database = DownloadDatabase.getInstance(this);
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                if (video.isVideoEnabled()) {
                    // Type 1 selects the video record of this video in the download database.
                    String path = database.getPath(video.videoId, 1);
                    File file = new File(path);
                    if (file.exists()) {
                        intent.setDataAndType(Uri.parse(ResourceStrings.getString(this, R.string.file_string_name) + path), ResourceStrings.getString(this, R.string.video_mpeg));

                    } else {
                        try {
                            if (video.isVideoEnabled()) {
                                database.deleteVideo(video.videoId, 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        resultAdapter.setDownloadState(video.uniqueId, 0, 1);
                        video.videoEnabled = false;
                        new AlertDialog.Builder(this).setTitle(ResourceStrings.getString(this, R.string.string_resource_036)).setMessage(ResourceStrings.getString(this, R.string.string_resource_007)).setCancelable(false).setPositiveButton(ResourceStrings.getString(this, R.string.string_resource_020), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                video.videoEnabled = false;
                                startDownloadTask(video);


                            }
                        }).setNegativeButton(ResourceStrings.getString(this, R.string.string_resource_019), null).create().show();
                        return;

                    }
                } else {
                    intent.setDataAndType(Uri.parse(ResourceStrings.getString(this, R.string.file_string_name) + video.localVideoFile.getAbsolutePath()), ResourceStrings.getString(this, R.string.video_mpeg));
                }
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onInfoClicked(VideoItem video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String audioPath = video.getLocalPath(this, 0);
        final String videoPath = video.getLocalPath(this, 1);
        final String display_audiopath = audioPath == null ? ResourceStrings.getString(this, R.string.info_not_downloaded) : audioPath;
        final String display_videopath = videoPath == null ? ResourceStrings.getString(this, R.string.info_not_downloaded) : videoPath;
        try {
            if (video.viewCount != null && video.viewCount.length() != 0) {
                long value = Long.parseLong(video.viewCount);
                video.viewCount = NumberFormat.getIntegerInstance().format(value);
            }
            if (video.likeCount != null && video.likeCount.length() != 0) {
                long value = Long.parseLong(video.likeCount);
                video.likeCount = NumberFormat.getIntegerInstance().format(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The formatted text is parsed as HTML, so markup in the resource string, and in the
        // inserted values, is rendered.
        builder.setTitle(ResourceStrings.getString(this, R.string.info_title_string)).setMessage(Html.fromHtml(String.format(ResourceStrings.getString(this, R.string.info_text_string), video.title, video.viewCount, video.likeCount, display_audiopath, display_videopath))).setCancelable(false).setNegativeButton(ResourceStrings.getString(this, R.string.string_resource_017), null).create().show();


    }

    @Override
    public void onDownloadFinished(int itemId, int percent, File outputFile, int downloadType) {
        VideoItem video = resultAdapter.findById(itemId);
        if (video != null) {
            resultAdapter.setDownloadProgress(video.uniqueId, percent, downloadType);
            if (percent == 100) {
                video.setLocalFile(outputFile, downloadType);
                if (downloadType == 0) {
                    video.audioState = 3;
                } else {
                    video.videoState = 3;
                }
                video.statusText = downloadType == 0 ? ResourceStrings.getString(this, R.string.string_resource_037) : ResourceStrings.getString(this, R.string.string_resource_038);
                if (downloadType == 0 && outputFile != null && navigationDrawer != null && navigationDrawer.getAdapter() != null) {
                    // localAudioFile was just set by setLocalFile, so it reflects the finished
                    // output file.
                    TrackFile downloadTrack = new TrackFile(video.title, video.localAudioFile.getAbsolutePath(), video.videoId);
                    downloadTrack.localPlayback = true;
                    navigationDrawer.addItem(downloadTrack);
                } else if (downloadType == 1 && outputFile != null && rightDrawer != null && rightDrawer.getAdapter() != null) {
                    TrackFile downloadTrack = new TrackFile(video.title, video.localVideoFile.getAbsolutePath(), video.videoId);
                    downloadTrack.localPlayback = true;
                    rightDrawer.addItem(downloadTrack);
                }

                if (outputFile != null) {
                    checkStorageSpace();
                }
            }
        }
    }

    @Override
    public void onDownloadFailed(int itemId, boolean noSpace, int downloadType) {
        resultAdapter.setDownloadState(itemId, -1, downloadType);
        resultAdapter.setStatusText(itemId, noSpace ? ResourceStrings.getString(this, R.string.string_resource_039) : ResourceStrings.getString(this, R.string.string_resource_040));
        resultAdapter.setDownloadProgress(itemId, 0, downloadType);


    }

    @Override
    public void onDownloadRetrying(final int itemId, int downloadType) {
        resultAdapter.setDownloadState(itemId, 2, downloadType);
        resultAdapter.setDownloadProgress(itemId, 0, downloadType);
        resultAdapter.setStatusText(itemId, ResourceStrings.getString(this, R.string.string_resource_041));

    }

    @Override
    public void onDownloadCancelled(final int itemId, int downloadType) {
        resultAdapter.setDownloadState(itemId, 0, downloadType);
        resultAdapter.setDownloadProgress(itemId, 0, downloadType);
        resultAdapter.setStatusText(itemId, ResourceStrings.getString(this, R.string.cancelled));


        Snackbar.make(swipeRefresh, ResourceStrings.getString(this, R.string.cancelled_download), Snackbar.LENGTH_LONG).setAction(ResourceStrings.getString(this, R.string.string_resource_017), new View.OnClickListener() {

            public void onClick(View v) {
            }
        }).show();
    }


    @Override
    public void onPlaybackStopped(int itemId) {
        resultAdapter.setPlayState(itemId, 0);
        playerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPlaybackStarted(int itemId, String title, boolean isNetwork) {
        playerLayout.setVisibility(View.VISIBLE);
        seekBar.setSecondaryProgress(100);
        playerTitle.setText(title);
        showSoundWarningIfMuted();
        if (resultAdapter != null) {
            resultAdapter.setPlayState(itemId, 2);

        }
    }

    @Override
    public void onVideoRemoved(String videoId) {
        navigationDrawer.showStopped(videoId);
        playerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onVideoFileMissing(String videoId, String videoName) {


    }

    @Override
    public void onVideoStarted(String videoId, String videoName, boolean isFinished) {
        navigationDrawer.showPlaying(videoId);
        playerLayout.setVisibility(View.VISIBLE);
        seekBar.setSecondaryProgress(100);
        playerTitle.setText(videoName);
        showSoundWarningIfMuted();


    }


    @Override
    public void onDownloadResumed(int itemId, int downloadType) {
        resultAdapter.setStatusText(itemId, ResourceStrings.getString(this, R.string.string_resource_042));
        resultAdapter.setDownloadState(itemId, 4, downloadType);
    }

    @Override
    public void onBufferingUpdated(int itemId, int bufferedPercent) {
        seekBar.setSecondaryProgress(bufferedPercent);

    }


    @Override
    public void onPlaybackProgressed(int id, int progressPercent) {
        seekBar.setProgress(progressPercent);
    }

    @Override
    public void onVideoProgress(String id, int positionPercent) {
        seekBar.setProgress(positionPercent);

    }

    /**
     * Warns with a toast when the music stream volume is 0 at playback start.
     */
    private void showSoundWarningIfMuted() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (mediaVolume == 0) {
            showSoundWarning();
        }
    }

    private void showSoundWarning() {
        Toast.makeText(this, ResourceStrings.getString(this, R.string.enable_sound), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPlaybackError() {
        Toast.makeText(this, ResourceStrings.getString(this, R.string.music_player_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemRemoved(TrackFile track, int type) {
        final String path = DownloadDatabase.getInstance(this).getPath(track.videoId, type);

        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }

        DownloadDatabase.getInstance(this).deleteVideo(track.videoId, type);
        resultAdapter.setDownloadStateByVideoId(track.videoId, 0, type);


    }

    @Override
    public void onItemSelected(TrackFile track) {
        try {
            bindPlayerService();
            final Intent intent = new Intent(this, ServicePlayCustom.class);
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_trackfile), track);
            intent.putExtra(ResourceStrings.getString(this, R.string.intent_extra_receiver), new HandlerDownloadCustom(new Handler(), this, this));
            startService(intent);


        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();


        }
    }

    @Override
    public void onItemDeselected(TrackFile track) {
        if (playerService != null) {
            playerService.stopPlayback();
        }

    }

    @Override
    public void onItemActionClicked(TrackFile track) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final String path = DownloadDatabase.getInstance(this).getPath(track.videoId, 1);
        File file = new File(path);
        if (file.exists()) {
            try {

                intent.setDataAndType(Uri.parse(ResourceStrings.getString(this, R.string.file_string_name) + path), ResourceStrings.getString(this, R.string.video_mpeg));
                startActivity(intent);

            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Banner unit id taken from resources.
     */
    private String getBannerAdUnitId() {

        return ResourceStrings.getString(this, R.string.banner_ad_unit_id_site_banner);
    }

    /**
     * Interstitial unit id taken from resources.
     */
    private String getInterstitialAdUnitId() {

        return ResourceStrings.getString(this, R.string.banner_ad_unit_id_site_interstitial);
    }


    /**
     * Clears the ad area and starts a new smart banner. The view is added to the layout only when
     * adListener reports a loaded ad, and it is replaced by the StartApp banner on failure.
     */
    private void loadBannerAd() {
        adLayout.removeAllViews();

        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(adListener);


        adView.setAdUnitId(getBannerAdUnitId());


        AdRequest adRequest = buildAdRequest();
        adView.loadAd(adRequest);


    }

    @Override
    public void onDone() {
        setupInterstitialAd();
        showStartupDialogs();
    }

    /**
     * The follow dialog is built first and the share dialog second, so on a launch that qualifies
     * for both, the two dialogs are stacked.
     */
    private void showStartupDialogs() {


        if (skipAds) {
            return;
        }
        showFollowDialog();
        showShareDialog();

    }

    /**
     * Starts the banner retry loop and loads an interstitial that is shown as soon as it arrives.
     * If the interstitial fails to load, the preloaded StartApp ad is shown and a new one is
     * loaded for next time.
     */
    private void setupInterstitialAd() {

        // Retry loading a banner every 15 seconds while none is shown
        bannerRetryHandler.post(new Runnable() {
            @Override
            public void run() {
                // A banner load is attempted only when no AdMob view, no StartApp banner and no
                // no-ads notice is present. The loop reposts itself every 15,000 ms in every case
                // until onDestroy removes it.
                if (adView == null) {

                    if (banner == null && !adFallbackShown) {
                        loadBannerAd();
                    }
                }
                bannerRetryHandler.postDelayed(this, 15000);
            }
        });
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getInterstitialAdUnitId());

        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {

                interstitialAd.show();
                super.onAdLoaded();

            }

            @Override
            public void onAdFailedToLoad(int i) {
                startAppAd.showAd();
                startAppAd.loadAd();
                super.onAdFailedToLoad(i);
            }
        });

        AdRequest adRequest = buildAdRequest();

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Handles the StartApp fallback banner. When it fails, the banner is removed and nulled, and
     * with adView already null, the retry loop tries an AdMob banner again within 15 seconds. If
     * ad hosts are listed in the device hosts file, the no-ads notice is shown instead and
     * adFallbackShown stops further retries.
     */
    private BannerListener bannerListener = new BannerListener() {
        public void onReceiveAd(View view) {

        }

        @Override
        public void onFailedToReceiveAd(View view) {
            //no ad received
            if (banner != null && banner.getParent() != null) {
                adLayout.removeView(banner);
            }
            if (banner != null) {
                banner = null;
            }


            if (HostsFileChecker.isAdHostListed(MainActivity.this)) {
                adFallbackShown = true;
                LayoutInflater inflater = getLayoutInflater();
                // Inflating with adLayout as the root attaches the notice and returns adLayout, so
                // the lookups below search the whole ad area.
                View rootView = inflater.inflate(R.layout.no_ads, adLayout);

                TextView promoText = (TextView) rootView.findViewById(R.id.editText);
                if (promoText != null) {
                    promoText.setText(ResourceStrings.getString(MainActivity.this, R.string.adblock_text));
                }
                final AppCompatButton whyButton = (AppCompatButton) rootView.findViewById(R.id.button_001);

                whyButton.setText(ResourceStrings.getString(MainActivity.this, R.string.why_text));
                whyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(MainActivity.this).setTitle(ResourceStrings.getString(MainActivity.this, R.string.why_string_name)).setMessage(ResourceStrings.getString(MainActivity.this, R.string.admob)).setPositiveButton(ResourceStrings.getString(MainActivity.this, R.string.string_resource_047), null).show();
                    }
                });
            }
        }

        @Override
        public void onClick(View view) {

        }

    };
    /**
     * Handles the AdMob banner. On failure, the view is destroyed and a StartApp banner takes its
     * place, and because banner is now set, the retry loop does not start another AdMob load. On
     * load, the view is added once; the parent check stops a refreshed ad from adding the same
     * view twice.
     */
    private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            //no ad received
            if (adView != null && adView.getParent() != null) {
                adLayout.removeView(adView);
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            banner = new Banner(MainActivity.this);
            banner.setBannerListener(bannerListener);
            adLayout.addView(banner);

            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

        }

        @Override
        public void onAdOpened() {

            super.onAdOpened();

        }

        @Override
        public void onAdLoaded() {
            if (adView.getParent() == null) {
                adLayout.addView(adView);
            }
            super.onAdLoaded();


        }
    };


    /**
     * Checks whether a package is installed by looking it up; NameNotFoundException means it is
     * absent.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    @Override
    public void onPackageInfo(String packageUrl, boolean force, boolean useDirectDownload) {

        if (packageUrl == null) {
            onDone();
        } else {
            if (isPackageInstalled(packageUrl)) {
                try {
                    if (!packageUrl.equals(getPackageName())) {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageUrl);
                        startActivity(launchIntent);
                        finish();
                    } else {
                        if (force) {
                            showUpdateDialog(packageUrl, useDirectDownload);
                        } else {
                            showUpdateNotice(packageUrl, useDirectDownload);
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    if (force) {
                        showUpdateDialog(packageUrl, useDirectDownload);
                    } else {
                        showUpdateNotice(packageUrl, useDirectDownload);
                    }

                }
            } else {
                if (force) {
                    showUpdateDialog(packageUrl, useDirectDownload);
                } else {
                    showUpdateNotice(packageUrl, useDirectDownload);
                }

            }

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Stores the direct-download flag of the last update dialog. onFailed reads it to choose
     * between downloadUpdate and the market page.
     */
    private boolean updateForced = false;
    /**
     * Package name shown in the last update dialog, reused by onFailed for the market link.
     */
    private String updateUrl = ResourceStrings.emptyString();
    /**
     * Set when the user postpones a forced update. From then on, resolves use DelayResolveTask,
     * and each resolve failure brings back the update dialog.
     */
    private boolean updateFailed = false;

    /**
     * Exports settings first; an export failure is logged and does not stop the dialog. The dialog
     * cannot be cancelled, so the user must pick one of three buttons: update (market page and
     * finish, or direct APK download), later (warning, then onDone), or the neutral button, which
     * opens the profile and finishes.
     */
    private void showUpdateDialog(final String packageUrl, final boolean direct) {
        try {
            exportSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateForced = direct;
        updateUrl = packageUrl;

        new AlertDialog.Builder(this).setTitle(ResourceStrings.getString(this, R.string.string_resource_070)).setMessage(ResourceStrings.getString(this, R.string.string_resource_071)).setPositiveButton(ResourceStrings.getString(this, R.string.string_resource_058), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (!direct) {
                        openMarketPage(packageUrl);
                        finish();
                    } else {
                        downloadUpdate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }

            }
        }).setNegativeButton(ResourceStrings.getString(this, R.string.string_resource_update_later), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                showUpdateWarning();

            }
        }).setNeutralButton(ResourceStrings.getString(this, R.string.string_resource_073), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                openTwitter();
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * The flag is set before the warning is shown, so the slower resolve path applies even if
     * onDone leads straight into playback.
     */
    private void showUpdateWarning() {
        updateFailed = true;
        new AlertDialog.Builder(this).setTitle(ResourceStrings.getString(this, R.string.string_resource_update_warning_title)).setMessage(ResourceStrings.getString(this, R.string.string_resource_update_warning_text)).setCancelable(true).setPositiveButton(ResourceStrings.getString(this, R.string.text_dismiss_dialog), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                onDone();

            }
        }).setCancelable(false).show();
    }

    /**
     * Exports settings like showUpdateDialog does, but the user may dismiss the notice and go on.
     * Both buttons call onDone first; the update button then opens the market page or downloads
     * the APK directly.
     */
    private void showUpdateNotice(final String packageUrl, final boolean direct) {
        try {
            exportSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new AlertDialog.Builder(this).setTitle(ResourceStrings.getString(this, R.string.string_resource_028)).setMessage(ResourceStrings.getString(this, R.string.string_resource_027)).setPositiveButton(ResourceStrings.getString(this, R.string.text_dismiss_dialog), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                onDone();
            }
        }).setNeutralButton(ResourceStrings.getString(this, R.string.update_now), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                onDone();
                if (!direct) {
                    openMarketPage(packageUrl);
                } else {
                    downloadUpdate();
                }
            }

        }).setCancelable(false).show();
    }

    /**
     * Inserts the package name into the market URL format string and opens it.
     */
    private void openMarketPage(String packageUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format(ResourceStrings.getString(this, R.string.market_url), packageUrl)));
        startActivity(intent);
    }

    /**
     * Fallback when the direct APK download fails: the download URL is opened in a browser
     * instead.
     */
    private void openApkDownload() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(ResourceStrings.getString(this, R.string.amdroidapps_apk_url)));
        startActivity(intent);
    }

    /**
     * Shows a non-cancellable 0 to 100 progress dialog while ApkDownloadTask fetches the update.
     * On success, the dialog closes, the file is handed to the package installer by MIME type in a
     * new task, and this activity finishes. On failure, the browser download link is opened.
     */
    private void downloadUpdate() {
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMessage(ResourceStrings.getString(MainActivity.this, R.string.update_string_downloading));
        progressDialog.setCancelable(false);


        progressDialog.show();

        new ApkDownloadTask(this, new ApkDownloadTask.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgressUpdate(int progress) {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onSuccess(File outputFile) {
                progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(outputFile), ResourceStrings.getString(MainActivity.this, R.string.update_string_mime));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);

                finish();
            }


            @Override
            public void onFailure() {
                openApkDownload();
            }
        }).execute();
    }

    @Override
    public void onAdInfo(int width, String height, String sourceUrl, String destinationUrl) {

    }


    @Override
    public void onSuccess() {
        Snackbar.make(swipeRefresh, ResourceStrings.getString(this, R.string.thanks_string), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onFailure() {
        Snackbar.make(swipeRefresh, ResourceStrings.getString(this, R.string.feedback_error_text), Snackbar.LENGTH_LONG).show();
    }


    /**
     * Writes the current settings through SettingsExporter, which reports back through
     * onExportStarted and onExportFinished.
     */
    private void exportSettings() {
        new SettingsExporter(this, this).exportSettings();
    }

    /**
     * Reads settings back through SettingsImporter, which reports back through onImportStarted and
     * onImportFinished.
     */
    private void importSettings() {
        new SettingsImporter(this, this).importSettings();
    }

    @Override
    public void onExportStarted() {

    }

    @Override
    public void onExportFinished() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, ResourceStrings.getString(MainActivity.this, R.string.settings_save_done), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onImportStarted() {

    }

    @Override
    public void onImportFinished() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, ResourceStrings.getString(MainActivity.this, R.string.settings_read_done), Toast.LENGTH_LONG).show();
                navigationDrawer.refreshList();
                rightDrawer.refreshList();
                if (resultAdapter.getItemCount() == 0) {
                    return;
                }
                loadSearch(ResourceStrings.emptyString());
            }
        });
    }
}
