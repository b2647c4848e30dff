/*
 * Drives the real activities under Robolectric against FlickrStandIn's local HTTP server and
 * AppStore's test switch. Replies come on FlickrClient's own threads and are posted to the main
 * looper, which Robolectric runs only when told. waitFor therefore alternates idling that looper
 * with real sleeps until its condition holds. startGrid launches ImageGridActivity and waits for
 * cells, while openPager fetches page 1 itself and opens DetailsPagerActivity at a chosen
 * position.
 */
package com.tallarel.wallpaperbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.tallarel.wallpaperbase.manager.AppParser;
import com.tallarel.wallpaperbase.manager.BillingManager;
import com.tallarel.wallpaperbase.manager.Controller;
import com.tallarel.wallpaperbase.manager.FlickrClient;
import com.tallarel.wallpaperbase.model.FlickerImage;
import com.tallarel.wallpaperbase.view.DetailsPagerActivity;
import com.tallarel.wallpaperbase.view.DisclaimerActivity;
import com.tallarel.wallpaperbase.view.ImageGridActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import flickr.FlickrStandIn;
import io.branch.referral.AnimatedDialog;
import store.AppStore;

@RunWith(RobolectricTestRunner.class)
public class WallpaperBaseTest {

    /**
     * The activities' preferences and system services are read through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DetailsPagerActivity pager;

    /** Points the app at the Flickr stand-in, started once for the JVM. */
    static void useFlickrStandIn() throws Exception {
        // Set once per JVM, so later tests reuse the same server and port; FlickrClient reads the
        // property on every call.
        if (System.getProperty("flickr.api.url") == null) {
            System.setProperty("flickr.api.url", FlickrStandIn.start());
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds. Each round runs the main-looper tasks due
        // within 20 ms of Robolectric's clock, then sleeps so the network thread can post its
        // reply.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that became true in the last round
        // still passes.
        if (!condition.call()) fail("timed out");
    }

    static GridView startGrid() throws Exception {
        useFlickrStandIn();
        // setupActivity runs create through resume, which sends the request for page 1; the wait
        // is for its reply to fill cells.
        final GridView grid = Robolectric.setupActivity(ImageGridActivity.class).findViewById(R.id.images_grid);
        waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }

    @After
    public void resetStore() {
        // Turns the purchase off after every test, so a purchase made in one test does not unlock
        // the next.
        AppStore.markBoughtForTest(BillingManager.UNLOCK_PRODUCT_ID, false);
    }

    private Intent started(View view) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        return shadowOf((Activity) view.getContext()).getNextStartedActivity();
    }

    @Test
    public void startShowsTheDisclaimerUntilItsFlagIsFalse() throws Exception {
        // On the first start the flag is absent, so the disclaimer is expected; after false is
        // written, a second grid starts nothing.
        assertEquals(DisclaimerActivity.class.getName(), started(startGrid()).getComponent().getClassName());
        app.getSharedPreferences("app_settings_pref", Context.MODE_PRIVATE).edit().putBoolean(DisclaimerActivity.KEY_SHOW_DISC, false).commit();
        assertNull(started(startGrid()));
    }

    @Test
    public void disclaimerDoneStoresTheInvertedChoiceAndBackDoesNotLeave() {
        DisclaimerActivity disclaimer = Robolectric.setupActivity(DisclaimerActivity.class);
        // Back must not finish the disclaimer; only the done button does.
        disclaimer.onBackPressed();
        assertFalse(disclaimer.isFinishing());
        ((CheckBox) disclaimer.findViewById(R.id.show_disc_screen)).setChecked(true);
        disclaimer.onDoneClicked(null);
        assertTrue(disclaimer.isFinishing());
        // A checked box must store false, which is the box inverted; reading with the default true
        // makes a missing write fail here.
        assertFalse(app.getSharedPreferences("app_settings_pref", Context.MODE_PRIVATE).getBoolean(DisclaimerActivity.KEY_SHOW_DISC, true));
    }

    @Test
    public void gridShowsThumbnailsAndItsEndAppendsTheNextPage() throws Exception {
        final GridView grid = startGrid();
        // One page is 30 cells.
        assertEquals(30, grid.getCount());
        // Waits for Picasso to load the first thumbnail from the server's /images/ path.
        waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.cell_image)).getDrawable() != null);
        // Scrolling to position 29 brings the last cell into view, which is what makes onScroll
        // request page 2.
        grid.setSelection(29);
        // 36 = 30 + 6, so page 2 is expected to bring the six remaining files.
        waitFor(() -> grid.getCount() == 36);
        // Titles are the sorted file names without .png, so position 30 holds the 31st file.
        assertEquals("image31", ((FlickerImage) grid.getItemAtPosition(30)).getTitle());
    }

    @Test
    public void gridTapStartsThePagerWithTheListAndPosition() throws Exception {
        GridView grid = startGrid();
        // Drains the disclaimer intent so the next call returns the pager's.
        started(grid);
        // performItemClick reaches onItemClick with position 4 without needing a view.
        grid.performItemClick(null, 4, 4);
        Intent intent = started(grid);
        assertEquals(4, intent.getIntExtra(DetailsPagerActivity.IMAGES_SELECTED_KEY, -1));
        assertEquals(30, ((ArrayList<?>) intent.getSerializableExtra(DetailsPagerActivity.IMAGES_LIST_KEY)).size());
    }

    @Test
    public void bestSizeIsTheSmallestAtLeastScreenWideElseTheLargest() throws Exception {
        // The widths are out of order to show that the choice does not depend on sorting.
        JSONObject sizes = new JSONObject("{\"sizes\":{\"size\":[{\"width\":500,\"source\":\"a\"},"
                + "{\"width\":1024,\"source\":\"b\"},{\"width\":320,\"source\":\"c\"},{\"width\":640,\"source\":\"d\"}]}}");
        // 600 gives 640 ("d"), the narrowest covering width. 320 gives 320 ("c"), because >=
        // admits an exact match. At 2000 nothing covers, so the widest, 1024 ("b"), wins.
        assertEquals("d", AppParser.parseBestSizeUrl(sizes, 600));
        assertEquals("c", AppParser.parseBestSizeUrl(sizes, 320));
        assertEquals("b", AppParser.parseBestSizeUrl(sizes, 2000));
    }

    private void openPager(int position) throws Exception {
        useFlickrStandIn();
        final ArrayList<ArrayList<FlickerImage>> page = new ArrayList<>();
        // page::add is the listener, so a failed load would add null and get(0) below would pass
        // null to the pager.
        FlickrClient.getInstance().loadImages(1, page::add);
        waitFor(() -> !page.isEmpty());
        // The extras match what ImageGridActivity.onItemClick puts.
        pager = Robolectric.buildActivity(DetailsPagerActivity.class, new Intent(app, DetailsPagerActivity.class)
                .putExtra(DetailsPagerActivity.IMAGES_LIST_KEY, page.get(0))
                .putExtra(DetailsPagerActivity.IMAGES_SELECTED_KEY, position)).setup().get();
    }

    private void waitForPage(final int position) throws Exception {
        // A page counts as ready once its ImageView holds a bitmap and the first button is
        // enabled.
        waitFor(() -> bitmap(position) != null && button(0).isEnabled());
    }

    private View page(int position) {
        // The tag looked up is the position as a String; an Integer tag would not match.
        return (View) pager.findViewById(R.id.images_pager).findViewWithTag("" + position).getParent();
    }

    private Bitmap bitmap(int position) {
        Object drawable = ((ImageView) page(position).findViewById(R.id.page_image)).getDrawable();
        // null until a BitmapDrawable is set, whether no drawable or some other kind is shown.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private View button(int index) {
        // As the tests use them: 0 sets the wallpaper, 1 downloads and 2 shares.
        return ((ViewGroup) pager.findViewById(R.id.buttons_pannel)).getChildAt(index);
    }

    private Bitmap wallpaper() {
        // The bitmap Robolectric's WallpaperManager shadow holds for the home screen, or null
        // while none has been set.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void pagerOpensAtThePositionAndDimsTheButtonsWhileItLoads() throws Exception {
        openPager(7);
        ViewPager viewPager = pager.findViewById(R.id.images_pager);
        assertEquals(7, viewPager.getCurrentItem());
        // While page 7 loads, the wallpaper button is expected disabled and share dimmed to half
        // alpha.
        assertFalse(button(0).isEnabled());
        assertEquals(0.5f, button(2).getAlpha(), 0f);
        waitForPage(7);
        assertEquals(1f, button(2).getAlpha(), 0f);
        // Position 7 is expected unlocked without any purchase, unlike position 25 below.
        assertEquals(View.GONE, page(7).findViewById(R.id.locked_image).getVisibility());
        waitForPage(8);
        // Page 8 is awaited before switching, so the button is enabled as soon as the pager shows
        // it.
        viewPager.setCurrentItem(8);
        assertTrue(button(0).isEnabled());
    }

    @Test
    public void wallpaperSetsThePageBitmapAndLogsIt() throws Exception {
        // With the permission granted first, the click acts at once; the next test covers the
        // request path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPager(3);
        waitForPage(3);
        button(0).performClick();
        assertSame(bitmap(3), wallpaper());
        // Position 3 holds image04, the fourth sorted file; get(0) also requires that no earlier
        // AnalyticsManager line was logged.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").get(0).msg.startsWith("wallpaper id=image04"));
    }

    @Test
    public void wallpaperWithoutPermissionRequestsItAndResumesOnGrant() throws Exception {
        openPager(3);
        waitForPage(3);
        button(0).performClick();
        // Nothing is set until the permission request is answered.
        assertEquals(102, shadowOf(pager).getLastRequestedPermission().requestCode);
        assertNull(wallpaper());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the permission dialog, so the result handler is called by
        // hand with the same code.
        pager.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(bitmap(3), wallpaper());
    }

    @Test
    public void downloadEnqueuesTheDetectedUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPager(2);
        waitForPage(2);
        button(1).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The enqueued URI must equal what loadBestSizeUrl stored for image03, the image at
        // position 2.
        assertEquals(FlickrClient.getInstance().imageUrlForImageID("image03"), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void shareShowsBranchShareSheet() throws Exception {
        openPager(1);
        button(2).performClick();
        // Share is clicked right after openPager, so it must work before the page has loaded.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AnimatedDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void favouriteNeedsTheUnlockThenTogglesAndShowsInTheGrid() throws Exception {
        openPager(1);
        page(1).findViewById(R.id.fav_button).performClick();
        // Without the unlock, tapping favourite shows the purchase dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Once the store reports the purchase, the next tap restores the unlock without a dialog.
        AppStore.markBoughtForTest(BillingManager.UNLOCK_PRODUCT_ID, true);
        page(1).findViewById(R.id.fav_button).performClick();
        waitForPage(1);
        ImageView fav = page(1).findViewById(R.id.fav_button);
        fav.performClick();
        assertEquals(R.drawable.fav, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // A new Controller holds nothing but the context, so the favourite can only come from
        // preferences, as after a restart.
        Controller restarted = new Controller();
        restarted.setContext(app);
        assertTrue(restarted.isImageFavorite("image02"));
        // A fresh grid must mark cell 1, image02, as a favourite.
        assertEquals(View.VISIBLE, startGrid().getChildAt(1).findViewById(R.id.is_fav_image).getVisibility());

        // The same tap removes the favourite, and a fresh grid then hides the mark.
        fav.performClick();
        assertEquals(R.drawable.not_fav, shadowOf(fav.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, startGrid().getChildAt(1).findViewById(R.id.is_fav_image).getVisibility());
    }

    @Test
    public void lockedPageUnlocksOnlyOnceTheStoreHasTheUnlock() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 25 is expected locked, with the ad banner shown.
        openPager(25);
        waitForPage(25);
        View banner = pager.findViewById(R.id.pager_ads_banner);
        assertEquals(View.VISIBLE, page(25).findViewById(R.id.locked_image).getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The store still refuses, so the dialog's buy button must end in the failure toast, with
        // no wallpaper set and the banner still shown.
        button(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertNull(wallpaper());
        assertEquals(View.VISIBLE, banner.getVisibility());

        AppStore.markBoughtForTest(BillingManager.UNLOCK_PRODUCT_ID, true);
        // The store now has the purchase, so this click unlocks without a dialog, and the lock
        // mark and banner are expected to go.
        button(0).performClick();
        waitForPage(25);
        assertEquals(View.GONE, page(25).findViewById(R.id.locked_image).getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
        // A second click, now on an unlocked page, sets the wallpaper.
        button(0).performClick();
        assertSame(bitmap(25), wallpaper());
    }
}
