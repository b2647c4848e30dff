/*
 * A value holder for one search result, filled only by its constructor. It is Serializable so that
 * ImageGridActivity can pass the whole list to the pager as an Intent extra.
 */
package com.tallarel.wallpaperbase.model;

import java.io.Serializable;

/**
 * One image of the Flickr search results.
 */
public class FlickerImage implements Serializable {

    private String id;
    private String title;
    private String thumbUrl;

    public FlickerImage(String id, String title, String thumbUrl) {
        this.id = id;
        this.title = title;
        this.thumbUrl = thumbUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
