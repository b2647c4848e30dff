/*
 * Builds one pager page per FlickerImage. Each page resolves a suitably sized URL through
 * FlickrClient, loads it into its ImageView via ImagesManager, and shows a favourite toggle. From
 * page 20 on it also shows a lock overlay unless billing reports the app unlocked. Live ImageViews
 * are kept by position so the hosting activity can read the displayed bitmap, and loading and
 * favourite events are forwarded to a DetailsPagerListener.
 */
package com.tallarel.wallpaperbase.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tallarel.wallpaperbase.R;
import com.tallarel.wallpaperbase.manager.BillingManager;
import com.tallarel.wallpaperbase.manager.Controller;
import com.tallarel.wallpaperbase.manager.FlickrClient;
import com.tallarel.wallpaperbase.manager.ImagesManager;
import com.tallarel.wallpaperbase.model.FlickerImage;

import java.util.ArrayList;
import java.util.Arrays;

public class DetailsPagerAdapter extends PagerAdapter {

    private ArrayList<FlickerImage> mItems;
    private DetailsPagerListener mListener;
    /**
     * Indexed by page position: an entry is set in instantiateItem and cleared in destroyItem, so
     * only pages the pager currently holds have one. The array length is fixed at construction
     * from the item count.
     */
    private ImageView[] mImageViews;

    public DetailsPagerAdapter(@NonNull ArrayList<FlickerImage> items, DetailsPagerListener listener) {
        mItems = items;
        mListener = listener;
        mImageViews = new ImageView[items.size()];
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing the slot makes getBitmapAt return null for pages the pager has discarded.
        mImageViews[position] = null;
        container.removeView((View) object);
    }

    public Bitmap getBitmapAt(int position) {
        ImageView targetImageView = mImageViews[position];
        // Returns null when the page is not instantiated, has no drawable yet, or holds a drawable
        // that is not a BitmapDrawable.
        if (targetImageView != null && targetImageView.getDrawable() != null &&
                targetImageView.getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable)targetImageView.getDrawable()).getBitmap();
        }
        return null;
    }

    public void releaseAdapter() {
        Arrays.fill(mImageViews, null);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and re-create every live page instead
        // of keeping it, which is how the lock and favourite state get refreshed.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.images_pager_content, container, false);
        final ImageView imageView = view.findViewById(R.id.page_image);
        final ProgressBar loading = view.findViewById(R.id.page_loading_view);

        imageView.setTag("" + position);
        final FlickerImage image = mItems.get(position);

        // Registered before the listener is told that loading started, so its check through
        // getBitmapAt can already find this page's ImageView.
        mImageViews[position] = imageView;
        loading.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.imageLoadingStarted();
        }

        // Loading happens in two stages: the URL callback starts the fetch, and only the fetch's
        // completion hides the spinner and reports success to the listener.
        FlickrClient.getInstance().loadBestSizeUrl(image, new FlickrClient.ImageURLDetectedListener() {
            @Override
            public void onUrlDetected(String detectedUrl) {
                ImagesManager.fetchImage(detectedUrl, imageView, new ImagesManager.ImageLoadingListener() {
                    @Override
                    public void imageLoadingFinished(boolean isSuccess) {
                        loading.setVisibility(View.GONE);
                        if (mListener != null) {
                            mListener.imageLoadingFinished(isSuccess);
                        }
                    }
                });
            }
        });

        final ImageView favButton = view.findViewById(R.id.fav_button);

        // The initial icon reflects the Controller's stored state; later taps go to the listener,
        // which swaps the icon itself.
        if (Controller.getInstance().isImageFavorite(image.getId())) {
            favButton.setImageResource(R.drawable.fav);
        } else {
            favButton.setImageResource(R.drawable.not_fav);
        }

        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mListener != null) {

                    mListener.onFavClicked(favButton,image);

                }
            }
        });
        final ImageView lockedImage = view.findViewById(R.id.locked_image);
        // the first 20 images are free, the rest show a lock until the app is unlocked
        if ((position >= 0 && position < 20)
                || BillingManager.isApplicationUnLocked(context)) {
            lockedImage.setVisibility(View.GONE);
        } else {
            lockedImage.setVisibility(View.VISIBLE);
        }

        // The page view also serves as the key object, matching the identity check in
        // isViewFromObject.
        container.addView(view);
        return view;
    }

    public interface DetailsPagerListener {
        void imageLoadingStarted();

        void imageLoadingFinished(boolean isSuccess);

        void onFavClicked(ImageView favButton, FlickerImage image);
    }
}
