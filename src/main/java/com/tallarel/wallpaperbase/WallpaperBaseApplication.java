/*
 * Initialises Branch's automatic instance and gives Controller the application context at process
 * start, before any activity can read favourites through it.
 */
package com.tallarel.wallpaperbase;

import android.app.Application;

import com.tallarel.wallpaperbase.manager.Controller;

import io.branch.referral.Branch;

public class WallpaperBaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
        Controller.getInstance().setContext(this);
    }
}
