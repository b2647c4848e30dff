/*
 * Reuses WallpaperBaseTest.startGrid to launch the grid against FlickrStandIn's local server. It
 * then prints whether another activity, the disclaimer, was started, and each loaded title in grid
 * order. It asserts nothing of its own, so it fails only if the grid never fills.
 */
package com.tallarel.wallpaperbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.tallarel.wallpaperbase.model.FlickerImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric against the Flickr stand-in and prints what the
 * screen shows. Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GridView grid = WallpaperBaseTest.startGrid();
        System.out.println("Disclaimer started: " + (shadowOf((Activity) grid.getContext()).getNextStartedActivity() != null));
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println(((FlickerImage) grid.getItemAtPosition(i)).getTitle());
        }
    }
}
