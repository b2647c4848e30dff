/*
 * Sets the given bitmap as the system wallpaper through the platform WallpaperManager and leaves
 * its IOException to the caller.
 */
package com.tallarel.wallpaperbase.manager;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public class AppWallpaperManager {

    public static void setPhoneWallpaper(Bitmap bitmap, Context context) throws IOException {
        WallpaperManager.getInstance(context).setBitmap(bitmap);
    }
}
