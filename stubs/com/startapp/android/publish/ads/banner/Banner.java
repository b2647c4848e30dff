package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner view: a coloured bar with the word "Ad", so that showing and
 * hiding it can be seen.
 */
public class Banner extends TextView {

    /**
     * Requests no ad, unlike the SDK's banner.
     */
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setBackgroundColor(Color.YELLOW);
    }
}
