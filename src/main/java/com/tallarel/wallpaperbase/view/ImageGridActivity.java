/*
 * Builds the grid and asks FlickrClient for page 1. Each onScroll that reaches the last cell asks
 * for the next page, and the mLoading flag keeps at most one request in flight. Replies arrive on
 * the main thread: the first page creates the adapter and later pages append to it. A tap sends
 * the adapter's whole list and the tapped position to DetailsPagerActivity.
 */
package com.tallarel.wallpaperbase.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.tallarel.wallpaperbase.R;
import com.tallarel.wallpaperbase.manager.FlickrClient;
import com.tallarel.wallpaperbase.manager.ImagesManager;
import com.tallarel.wallpaperbase.model.FlickerImage;

import java.util.ArrayList;

/**
 * The launcher: a grid of Flickr thumbnails that grows by a page when scrolled to its end.
 */
public class ImageGridActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private GridView mGrid;
    private ImageGridAdapter mAdapter;
    /**
     * The count of pages already shown; a request asks for mLoadedPages + 1. A failed load leaves
     * it unchanged, so the next scroll to the end retries the same page.
     */
    private int mLoadedPages;
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The disclaimer starts on top while the grid still builds underneath; a missing flag
        // counts as true, so a first run always shows it.
        if (getSharedPreferences("app_settings_pref", MODE_PRIVATE).getBoolean(DisclaimerActivity.KEY_SHOW_DISC, true)) {
            startActivity(new Intent(this, DisclaimerActivity.class));
        }
        setContentView(R.layout.images_grid_activity);
        mGrid = findViewById(R.id.images_grid);
        mGrid.setNumColumns(ImagesManager.columnsNumber);
        mGrid.setOnItemClickListener(this);
        mGrid.setOnScrollListener(this);
        loadNextPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, DetailsPagerActivity.class);
        // The pager gets every image loaded so far, not only the tapped one, so it can page
        // through them.
        intent.putExtra(DetailsPagerActivity.IMAGES_LIST_KEY, mAdapter.getImages());
        intent.putExtra(DetailsPagerActivity.IMAGES_SELECTED_KEY, position);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last cell is visible, for example with 30 cells, first visible 24 and 6
        // visible: 24 + 6 = 30 ≥ 30, so page 2 is requested. The totalItemCount check skips the
        // empty grid, and mLoading drops the repeated calls that scrolling makes while a page is
        // on its way.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadNextPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favourites may have changed in the pager.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void loadNextPage() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        FlickrClient.getInstance().loadImages(mLoadedPages + 1, new FlickrClient.ImagesLoadedListener() {
            @Override
            public void onImagesLoaded(ArrayList<FlickerImage> images) {
                // Cleared on success and failure alike; otherwise one failed page would block all
                // later loads.
                mLoading = false;
                if (images == null) {
                    Toast.makeText(ImageGridActivity.this, R.string.images_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                mLoadedPages++;
                if (mAdapter == null) {
                    mAdapter = new ImageGridAdapter(ImageGridActivity.this, images);
                    mGrid.setAdapter(mAdapter);
                } else {
                    mAdapter.addMoreImages(images);
                }
            }
        });
    }
}
