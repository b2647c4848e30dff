/*
 * Backs a grid of square image thumbnails. Each one loads through ImagesManager with a spinner
 * until it is done, and carries an icon when the Controller lists the image as a favourite.
 * Besides the ArrayAdapter's own data, it keeps a separate copy in images; addMoreImages extends
 * both lists together, and getImages exposes the copy.
 */
package com.tallarel.wallpaperbase.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tallarel.wallpaperbase.R;
import com.tallarel.wallpaperbase.manager.Controller;
import com.tallarel.wallpaperbase.manager.ImagesManager;
import com.tallarel.wallpaperbase.model.FlickerImage;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends ArrayAdapter<FlickerImage> {
    private final int screenWidth;
    private ArrayList<FlickerImage> images;
    private Controller controller;

    public ImageGridAdapter(Context context, List<FlickerImage> objects) {
        super(context, R.layout.image_grid_cell, objects);
        images = new ArrayList<>();
        images.addAll(objects);
        controller = Controller.getInstance();

        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    public void addMoreImages(ArrayList<FlickerImage> moreItems) {
        // Both lists are appended, so getImages keeps the same order as the adapter's items.
        images.addAll(moreItems);
        addAll(moreItems);
    }

    public ArrayList<FlickerImage> getImages() {
        return images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view = (RelativeLayout) convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The height is set only when a cell is inflated, and recycled cells keep it. For
            // example, a 1080-pixel-wide screen with 3 columns gives cells 360 pixels tall.
            view = (RelativeLayout) vi.inflate(R.layout.image_grid_cell, parent, false);
            // square cells sized to the grid column width
            view.getLayoutParams().height = screenWidth / ImagesManager.columnsNumber;
        }
        FlickerImage item = getItem(position);
        ImageView imageView = view.findViewById(R.id.cell_image);
        final ProgressBar loading = view.findViewById(R.id.image_loading_cell);
        // The spinner is reset on every bind, because a recycled cell may already have hidden it.
        loading.setVisibility(View.VISIBLE);
        ImagesManager.fetchThumbImage(item, imageView, new ImagesManager.ImageLoadingListener() {
            @Override
            public void imageLoadingFinished(boolean isSuccess) {
                loading.setVisibility(View.GONE);
            }
        });

        ImageView favIcon = view.findViewById(R.id.is_fav_image);

        // Visibility is set in both branches, so a recycled cell does not keep the previous item's
        // icon.
        if (controller.isImageFavorite(item.getId())) {
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favIcon.setVisibility(View.GONE);
        }

        return view;
    }
}
