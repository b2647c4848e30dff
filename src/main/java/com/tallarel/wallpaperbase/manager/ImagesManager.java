/*
 * fetchImage hands a URL to Picasso and reduces its callback to one boolean, and fetchThumbImage
 * feeds it a search result's thumbnail. downloadImageToGallery fetches nothing itself. It looks up
 * the URL that FlickrClient.loadBestSizeUrl stored and enqueues it with the system
 * DownloadManager, so that lookup must have finished first.
 */
package com.tallarel.wallpaperbase.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallarel.wallpaperbase.model.FlickerImage;

/**
 * Loads images into views and downloads them to the gallery.
 */
public class ImagesManager {

    /**
     * ImageGridActivity reads this in onCreate, so a change affects only grids built afterwards.
     */
    public static int columnsNumber = 3;

    /**
     * A missing URL or a failed load reports false.
     */
    public static void fetchImage(String url, ImageView imageView, final ImageLoadingListener listener) {
        // Covers both null and empty; here the listener is called before the method returns,
        // otherwise from Picasso's callback.
        if (TextUtils.isEmpty(url)) {
            listener.imageLoadingFinished(false);
            return;
        }
        Picasso.with(imageView.getContext()).load(url).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                listener.imageLoadingFinished(true);
            }

            @Override
            public void onError() {
                listener.imageLoadingFinished(false);
            }
        });
    }

    public static void fetchThumbImage(FlickerImage image, ImageView imageView, ImageLoadingListener listener) {
        fetchImage(image.getThumbUrl(), imageView, listener);
    }

    /**
     * Downloads the size that FlickrClient detected for the image into the public Pictures
     * folder, where the gallery shows it.
     */
    public static void downloadImageToGallery(FlickerImage image, Context context) {
        String url = FlickrClient.getInstance().imageUrlForImageID(image.getId());
        // Precondition: a URL must be stored for this id, because Uri.parse fails on null.
        Uri uri = Uri.parse(url);
        // The file takes the URL's last path segment as its name; the notification stays visible
        // after the download completes.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
        // Asks the media scanner to index the file so the gallery lists it.
        request.allowScanningByMediaScanner();
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    public interface ImageLoadingListener {
        void imageLoadingFinished(boolean isSuccess);
    }
}
