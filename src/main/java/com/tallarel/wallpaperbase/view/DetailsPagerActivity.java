/*
 * Shows a swipeable pager of full-screen images passed in the launching intent, and lets the user
 * set the visible one as wallpaper, download it, share it through a Branch link, or toggle it as a
 * favourite. DetailsPagerAdapter builds the pages and reports loading progress back through
 * DetailsPagerListener. The activity uses those reports to enable the action buttons only once the
 * visible page holds a bitmap. Wallpaper and download first pass a free-page check against the
 * lock state inherited from PurchaseActivity, then a storage-permission check. When permission has
 * to be requested, the request code lets onRequestPermissionsResult resume the right action.
 */
package com.tallarel.wallpaperbase.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.tallarel.wallpaperbase.R;
import com.tallarel.wallpaperbase.manager.AnalyticsManager;
import com.tallarel.wallpaperbase.manager.AppParser;
import com.tallarel.wallpaperbase.manager.AppWallpaperManager;
import com.tallarel.wallpaperbase.manager.Controller;
import com.tallarel.wallpaperbase.manager.FlickrClient;
import com.tallarel.wallpaperbase.manager.ImagesManager;
import com.tallarel.wallpaperbase.model.FlickerImage;
import com.startapp.android.publish.ads.banner.Banner;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.ArrayList;

public class DetailsPagerActivity extends PurchaseActivity implements DetailsPagerAdapter.DetailsPagerListener {

    /**
     * Intent extra holding the ArrayList of FlickerImage to page through; onCreate casts it
     * without checking, so callers must put a Serializable ArrayList under this key.
     */
    public static final String IMAGES_LIST_KEY = "images_list_key";
    /**
     * Intent extra with the index of the page to open first; when it is absent the pager opens on
     * page 0.
     */
    public static final String IMAGES_SELECTED_KEY = "images_selected_key";
    /**
     * The two request codes let onRequestPermissionsResult tell which action to resume once
     * storage permission is granted.
     */
    private static final int PERMISSIONS_REQUEST_DOWNLOAD = 101;
    private static final int PERMISSIONS_REQUEST_WALLPAPER = 102;

    private ViewPager mPager;
    private DetailsPagerAdapter mAdapter;
    private ArrayList<FlickerImage> mItems;
    private Controller mController;
    private Banner mAdView;

    private FlickrClient flickrClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.images_pager_activity);
        flickrClient = FlickrClient.getInstance();
        // Must be non-null, because the adapter constructor calls size() on this list straight
        // away.
        mItems = (ArrayList<FlickerImage>) getIntent().getSerializableExtra(IMAGES_LIST_KEY);
        int currentPage = getIntent().getIntExtra(IMAGES_SELECTED_KEY, 0);
        mController = Controller.getInstance();
        mPager = findViewById(R.id.images_pager);
        mAdapter = new DetailsPagerAdapter(mItems, this);
        mPager.setAdapter(mAdapter);
        // Set after the adapter is attached, since the pager can only select a page within the
        // adapter's count.
        mPager.setCurrentItem(currentPage);

        mAdView = findViewById(R.id.pager_ads_banner);

        // A locked app shows the ad banner; an unlocked one runs the same path used after a
        // purchase, which hides the banner and rebuilds the pages.
        if (isApplicationUnLocked()) {
            onApplicationUnLocked();
        } else mAdView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A denied request, or a cancelled one with empty results, does nothing, so the user has
        // to tap the button again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_DOWNLOAD:
                    downloadImage();
                    break;

                case PERMISSIONS_REQUEST_WALLPAPER:
                    setWallpaperImage();
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the adapter's ImageView references before the activity is torn down.
        mAdapter.releaseAdapter();
        super.onDestroy();
    }

    public void onWallpaperClicked(View view) {
        // The page index is also the free/paid boundary: page 19 passes the check, while page 20
        // passes only when the app is unlocked and otherwise goes to checkPurchaseAndNotifyUser
        // without any permission prompt.
        int currentPage = mPager.getCurrentItem();
        // the first 20 images are free, the rest need the unlocked app
        if ((currentPage >= 0 && currentPage < 20) || isApplicationUnLocked()) {
            boolean permissionCheck = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (permissionCheck) {
                setWallpaperImage();
            } else {
                // Requested with the wallpaper code so that a grant resumes setWallpaperImage
                // rather than a download.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WALLPAPER);
            }
        } else {
            checkPurchaseAndNotifyUser();
        }
    }

    private void setWallpaperImage() {
        try {
            int currentPage = mPager.getCurrentItem();
            // Null while the page is still loading or after the pager has destroyed it; in that
            // case the tap does nothing and shows no message.
            Bitmap currentBitmap = mAdapter.getBitmapAt(currentPage);
            if (currentBitmap != null) {
                FlickerImage image = mItems.get(mPager.getCurrentItem());
                AppWallpaperManager.setPhoneWallpaper(currentBitmap, this);

                // Logged only after the wallpaper call returns without throwing.
                AnalyticsManager.logWallpaperEvent(image);
            }
        } catch (Exception e) {
            // Failures from reading the page, applying the wallpaper or logging all end here; they
            // are reported to Crashlytics and shown as a short failure toast instead of crashing.
            e.printStackTrace();
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void onShareClicked(View view) {
        try {

            // Sharing has no free-page or lock check, so any page can be shared.
            FlickerImage image = mItems.get(mPager.getCurrentItem());


            // The image id serves as the link's canonical identifier, and the whole image is
            // stored as JSON metadata under image_data, alongside its title and full-size image
            // URL.
            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                    .setCanonicalIdentifier(image.getId())
                    .setTitle(image.getTitle())
                    .setContentImageUrl(flickrClient.imageUrlForImageID(image.getId()))
                    .addContentMetadata("image_data", AppParser.flickerImageToJSON(image));


            shareImage(branchUniversalObject, image);
        } catch (Exception e) {
            // Unlike wallpaper failures, share failures are only printed and toasted, not sent to
            // Crashlytics.
            e.printStackTrace();
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }


    }

    public void shareImage(BranchUniversalObject branchUniversalObject, final FlickerImage image) {
        LinkProperties linkProperties = new LinkProperties()
                .setFeature("sharing");

        // Both share-sheet icons are tinted with the app's primary colour before being handed to
        // the sheet style.
        Drawable copyImage = ContextCompat.getDrawable(this, R.drawable.ic_action_copy);
        DrawableCompat.setTint(copyImage, ContextCompat.getColor(this, R.color.colorPrimary));
        Drawable moreImage = ContextCompat.getDrawable(this, R.drawable.ic_action_more);
        DrawableCompat.setTint(moreImage, ContextCompat.getColor(this, R.color.colorPrimary));

        String appName = getString(R.string.app_name);
        // The sheet title is formatted from the app name; its subtitle is the image title carried
        // by the Branch object.
        String title = getString(R.string.share_link_title, appName);
        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(this, title, branchUniversalObject.getTitle())
                .setCopyUrlStyle(copyImage, getString(R.string.share_copy_link), getString(R.string.share_copy_link_done))
                .setMoreOptionStyle(moreImage, getString(R.string.share_show_more))
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                .setAsFullWidthStyle(true);

        // Only onLinkShareResponse does any work: it logs the share with its channel when Branch
        // reports no error, and the other callbacks stay empty.
        branchUniversalObject.showShareSheet(this,
                linkProperties,
                shareSheetStyle,
                new Branch.BranchLinkShareListener() {
                    @Override
                    public void onShareLinkDialogLaunched() {
                    }

                    @Override
                    public void onShareLinkDialogDismissed() {
                    }

                    @Override
                    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
                        if (error == null) {
                            AnalyticsManager.logShareEvent(image, sharedChannel);
                        }
                    }

                    @Override
                    public void onChannelSelected(String channelName) {
                    }
                });
    }

    public void onDownloadClicked(View view) {
        int currentPage = mPager.getCurrentItem();
        // Same free-page, lock and permission sequence as onWallpaperClicked, except that a
        // permission request carries the download code so a grant resumes downloadImage.
        if ((currentPage >= 0 && currentPage < 20) || isApplicationUnLocked()) {
            boolean permissionCheck = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (permissionCheck) {
                downloadImage();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_DOWNLOAD);
            }
        } else {
            checkPurchaseAndNotifyUser();
        }
    }

    private void downloadImage() {
        // Unlike setWallpaperImage, this does not wait for the page's bitmap; it hands the
        // FlickerImage itself to ImagesManager and logs the download as soon as that call returns.
        FlickerImage image = mItems.get(mPager.getCurrentItem());
        ImagesManager.downloadImageToGallery(image, this);
        AnalyticsManager.logDownloadEvent(image);
    }

    /**
     * ViewPager also instantiates neighbouring pages, so these calls can come from pages other
     * than the visible one. The buttons follow whether the visible page shows its image.
     */
    @Override
    public void imageLoadingStarted() {
        enableDisableButtons(mAdapter.getBitmapAt(mPager.getCurrentItem()) != null);
    }

    @Override
    public void imageLoadingFinished(boolean success) {
        // Finishing is handled the same way as starting: the state is recomputed from the visible
        // page, so the success flag of whichever page finished is not used.
        imageLoadingStarted();
    }

    @Override
    public void onFavClicked(ImageView favButton, FlickerImage image) {
        // Favourites are paid-only, with no free-page exception.
        if (isApplicationUnLocked()) {
            handleFavButton(favButton, image);
        } else {
            checkPurchaseAndNotifyUser();
        }
    }

    private void enableDisableButtons(boolean isEnabled) {
        // Each child of the panel is cast to ImageView, so that layout must hold only ImageViews.
        // Disabled buttons are drawn at half opacity and ignore taps.
        LinearLayout buttonsPanel = findViewById(R.id.buttons_pannel);
        for (int i = 0; i < buttonsPanel.getChildCount(); i++) {
            ImageView button = (ImageView) buttonsPanel.getChildAt(i);
            ViewCompat.setAlpha(button, isEnabled ? 1.f : 0.5f);
            button.setEnabled(isEnabled);
        }
    }

    private void handleFavButton(ImageView favButton, FlickerImage image) {
        // Toggles by the Controller's stored state, not by the icon, then switches the icon and
        // shows a toast to match.
        if (!mController.isImageFavorite(image.getId())) {
            mController.addImageToFavorites(image);
            favButton.setImageResource(R.drawable.fav);
            Toast.makeText(this, "Image Added to your favorits", Toast.LENGTH_LONG)
                    .show();
        } else {
            mController.removeImageToFavorites(image.getId());
            favButton.setImageResource(R.drawable.not_fav);
            Toast.makeText(this, "Image removed from your favorits", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void onApplicationUnLocked() {
        // Because the adapter returns POSITION_NONE, this rebuilds every live page, so their lock
        // overlays are re-evaluated against the unlocked state.
        mAdapter.notifyDataSetChanged();
        mAdView.setVisibility(View.GONE);
    }
}
