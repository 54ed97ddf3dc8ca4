/*
 * Shows the saved download list in a drawer and keeps the drawer toggle, empty-state text and row
 * selection in step with the host activity. onCreateView builds the RecyclerView. setUp must
 * follow it to create the adapter from the database, find the drawer view and attach the toggle,
 * and most other methods need both calls to have run. The list is loaded from DownloadDatabase for
 * the category held in selectedPosition, and the host activity must act as the adapter's item
 * listener.
 */
package com.pelnozo.meyete;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set in setUp and null before it; isDrawerOpen treats null as closed.
     */
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    /**
     * The parent of the view whose id is passed to setUp. This is the view that is opened, closed
     * and searched for the empty view.
     */
    private View drawerView;
    private TextView emptyTextView;
    private VideoListAdapter adapter;
    /**
     * Category passed to getAllItems, both when the adapter is built and when refreshList reloads
     * it.
     */
    private int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.drawerList);
        emptyTextView = (TextView) view.findViewById(R.id.emptyView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Adapter changes are taken not to change the RecyclerView's own size, so item updates
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With the change cross-fade off, a row updated by setItemSelected is redrawn in place.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Sets the header's minimum height to the status bar height, which is 0 below API 20.
        view.findViewById(R.id.navigationHeader).setMinimumHeight(getStatusBarHeight());
        return view;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Needs setUp to have created the adapter. Scrolls to the first row, then hides the empty view
     * through drawerView if setUp has set it.
     */
    public void addItem(TrackFile item) {
        adapter.addItem(item);
        recyclerView.scrollToPosition(0);
        if (drawerView != null) {
            drawerView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until setUp has created the adapter. The second argument tells the adapter
     * whether the video's rows are playing.
     */
    public void showStopped(String videoId) {
        if (adapter != null) adapter.setItemSelected(videoId, false);
    }

    public void showPlaying(String videoId) {
        if (adapter != null) adapter.setItemSelected(videoId, true);
    }

    public VideoListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Looks up the status bar height as a platform dimension resource named through string
     * resources. Returns 0 below API 20 or when the lookup finds no resource id.
     */
    public int getStatusBarHeight() {
        int result = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            int resourceId = getResources().getIdentifier(ResourceStrings.getString(getContext(), R.string.status_bar_height), ResourceStrings.getString(getContext(), R.string.dimensions_string_name), ResourceStrings.getString(getContext(), R.string.android_name_string));
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Replaces the adapter's rows with a fresh database read for selectedPosition. The empty view
     * is hidden here only when the reloaded list has rows.
     */
    public void refreshList() {
        adapter.setItems(DownloadDatabase.getInstance(getActivity()).getAllItems(selectedPosition));
        if (getView() != null && adapter.getItemCount() != 0) {
            getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar, int position, boolean showPlaceholder) {
        selectedPosition = position;
        // The host activity is cast to the item listener, so an activity that does not implement
        // it throws ClassCastException here.
        adapter = new VideoListAdapter(DownloadDatabase.getInstance(getActivity()).getAllItems(position), (VideoListAdapter.ItemActionListener) getActivity(), position);
        recyclerView.setAdapter(adapter);
        drawerView = (View) getActivity().findViewById(fragmentId).getParent();
        this.drawerLayout = drawerLayout;
        if (adapter.getItemCount() != 0) {
            drawerView.findViewById(R.id.emptyView).setVisibility(View.GONE);
        }

        // The placeholder text takes precedence over the position text. Positions other than 0 and
        // 1 keep the empty text from the layout.
        if (showPlaceholder) {
            emptyTextView.setText(ResourceStrings.getString(getContext(), R.string.placeholder_string));
        } else if (position == 0) {
            emptyTextView.setText(ResourceStrings.getString(getContext(), R.string.string_resource_050));
        } else if (position == 1) {
            emptyTextView.setText(ResourceStrings.getString(getContext(), R.string.string_resource_053));
        }

        this.drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Once the fragment is no longer added, getActivity can return null, so the menu
                // refresh is skipped.
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (isAdded()) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        };
        // syncState is posted so that it runs after the current layout pass, matching the toggle
        // icon to the drawer's actual state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Needs setUp to have created drawerToggle first.
        drawerToggle.onConfigurationChanged(configuration);
    }
}
