/*
 * Converts between FlickerImage and Flickr's JSON. parseImages turns a search page into the list
 * the grid shows, and parseBestSizeUrl picks the size URL that FlickrClient keeps for downloads. A
 * missing required key or a null response throws, and FlickrClient catches that and reports a null
 * result.
 */
package com.tallarel.wallpaperbase.manager;

import com.tallarel.wallpaperbase.model.FlickerImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns Flickr's JSON responses into the app's objects and back.
 */
public class AppParser {

    public static String flickerImageToJSON(FlickerImage image) throws JSONException {
        return new JSONObject()
                .put("id", image.getId())
                .put("title", image.getTitle())
                .put("url_q", image.getThumbUrl())
                .toString();
    }

    /**
     * Reads the photos of a flickr.photos.search response.
     */
    public static ArrayList<FlickerImage> parseImages(JSONObject response) throws JSONException {
        // A reply without photos.photo throws here, such as the stat=fail object Flickr sends for
        // an error.
        JSONArray photos = response.getJSONObject("photos").getJSONArray("photo");
        ArrayList<FlickerImage> images = new ArrayList<>();
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            // id is required, a missing title becomes "" and a missing url_q becomes null, which
            // ImagesManager.fetchImage reports as a failed load.
            images.add(new FlickerImage(photo.getString("id"), photo.optString("title"), photo.optString("url_q", null)));
        }
        return images;
    }

    /**
     * Picks from a flickr.photos.getSizes response the smallest size at least as wide as the
     * screen, else the largest one.
     */
    public static String parseBestSizeUrl(JSONObject response, int screenWidth) throws JSONException {
        JSONArray sizes = response.getJSONObject("sizes").getJSONArray("size");
        JSONObject best = null;
        for (int i = 0; i < sizes.length(); i++) {
            JSONObject size = sizes.getJSONObject(i);
            int width = size.getInt("width");
            // While the best so far is narrower than the screen, any wider size replaces it; once
            // it covers the screen, only a narrower size that still covers it does. Screen 600
            // with widths 500, 1024, 320, 640: 500 comes first, 1024 is wider, 320 is skipped, and
            // 640 covers the screen and is narrower, giving 640.
            if (best == null) {
                best = size;
            } else if (best.getInt("width") < screenWidth ? width > best.getInt("width")
                    : width >= screenWidth && width < best.getInt("width")) {
                best = size;
            }
        }
        // An empty size list gives null.
        return best == null ? null : best.getString("source");
    }
}
