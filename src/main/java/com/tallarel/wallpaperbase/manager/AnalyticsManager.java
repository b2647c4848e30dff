/*
 * Each public method names one event and passes it to logEvent, which writes a single info line
 * such as "share id=… title=… channel=…" under the AnalyticsManager tag; the tests find events by
 * that tag and by the line's opening word.
 */
package com.tallarel.wallpaperbase.manager;

import android.util.Log;

import com.tallarel.wallpaperbase.model.FlickerImage;

/**
 * Writes the app's events to the Android log.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    public static void logWallpaperEvent(FlickerImage image) {
        logEvent("wallpaper", image, "");
    }

    public static void logDownloadEvent(FlickerImage image) {
        logEvent("download", image, "");
    }

    public static void logShareEvent(FlickerImage image, String channel) {
        logEvent("share", image, " channel=" + channel);
    }

    private static void logEvent(String event, FlickerImage image, String extra) {
        // A null image throws here, while a null title or channel prints as "null".
        Log.i(TAG, event + " id=" + image.getId() + " title=" + image.getTitle() + extra);
    }
}
