/*
 * Each request starts its own thread, which fetches one REST method as JSON. The thread posts the
 * parsed object, or null on any failure, to the main looper, where loadImages and loadBestSizeUrl
 * turn it into images or a URL. So listeners always run on the main thread, once per request, with
 * null meaning failure. loadBestSizeUrl also remembers each chosen URL by image id, and
 * imageUrlForImageID serves it to ImagesManager's download.
 */
package com.tallarel.wallpaperbase.manager;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tallarel.wallpaperbase.model.FlickerImage;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Calls Flickr's REST API off the main thread and answers on the main thread. The endpoint is the
 * system property flickr.api.url and the key the property flickr.api.key.
 */
public class FlickrClient {

    private static final String TAG = "FlickrClient";
    /**
     * The grid's first page therefore holds 30 cells, as the tests check.
     */
    private static final int IMAGES_PER_PAGE = 30;
    private static FlickrClient instance;

    /**
     * Bound to the main looper explicitly, so replies reach the UI thread whichever thread first
     * called getInstance.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written in onResponse on the main thread. A failed lookup leaves no entry, while an empty
     * size list stores null.
     */
    private final HashMap<String, String> bestSizeUrls = new HashMap<>();

    public static synchronized FlickrClient getInstance() {
        if (instance == null) {
            instance = new FlickrClient();
        }
        return instance;
    }

    /**
     * Null until loadBestSizeUrl has succeeded for this id.
     */
    public String imageUrlForImageID(String id) {
        return bestSizeUrls.get(id);
    }

    /**
     * Hands the URL of the best size for the screen to the listener, or null when it fails.
     */
    public void loadBestSizeUrl(final FlickerImage image, final ImageURLDetectedListener listener) {
        call("flickr.photos.getSizes&photo_id=" + image.getId(), new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                String url = null;
                try {
                    // Uses the width of the system display metrics in pixels. A null response from
                    // a failed call throws inside the parser, and the catch turns that into a null
                    // URL.
                    url = AppParser.parseBestSizeUrl(response, Resources.getSystem().getDisplayMetrics().widthPixels);
                    bestSizeUrls.put(image.getId(), url);
                } catch (Exception e) {
                    Log.e(TAG, "No size for image " + image.getId(), e);
                }
                listener.onUrlDetected(url);
            }
        });
    }

    /**
     * Hands one page of the search results to the listener, or null when it fails.
     */
    public void loadImages(final int page, final ImagesLoadedListener listener) {
        // page is 1-based, as ImageGridActivity starts at 1. With 30 per page, page 2 asks for
        // results 31 to 60; extras=url_q requests the thumbnail URL that parseImages reads.
        call("flickr.photos.search&text=wallpaper&extras=url_q&per_page=" + IMAGES_PER_PAGE + "&page=" + page, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<FlickerImage> images = null;
                try {
                    images = AppParser.parseImages(response);
                } catch (Exception e) {
                    Log.e(TAG, "No images on page " + page, e);
                }
                // null tells the listener that the page failed; an empty list means that the page
                // had no photos.
                listener.onImagesLoaded(images);
            }
        });
    }

    private void call(final String method, final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                try {
                    // format=json with nojsoncallback=1 makes Flickr send plain JSON rather than a
                    // function-wrapped reply. method is appended as is, so callers attach their
                    // own parameters with &, for example "flickr.photos.getSizes&photo_id=…".
                    String url = System.getProperty("flickr.api.url", "https://api.flickr.com/services/rest/")
                            + "?format=json&nojsoncallback=1&api_key=" + System.getProperty("flickr.api.key", "")
                            + "&method=" + method;
                    InputStream in = new URL(url).openStream();
                    // The \A delimiter makes next() return the whole stream as one token; an empty
                    // body throws, and the catch below logs it.
                    response = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "Flickr call failed: " + method, e);
                }
                // The inner Runnable needs a final variable, and response is reassigned above.
                final JSONObject result = response;
                // The HTTP work above must stay off the main thread, where Android forbids network
                // access; posting back lets listeners touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(result);
                    }
                });
            }
        }).start();
    }

    private interface ResponseListener {
        void onResponse(JSONObject response);
    }

    public interface ImageURLDetectedListener {
        void onUrlDetected(String detectedUrl);
    }

    public interface ImagesLoadedListener {
        void onImagesLoaded(ArrayList<FlickerImage> images);
    }
}
