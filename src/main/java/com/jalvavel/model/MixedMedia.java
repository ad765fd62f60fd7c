/*
 * Base for mixed playlist entries, holding a type code and per-entry display times; subclasses add
 * the sources for images, videos and websites.
 */
package com.jalvavel.model;

public class MixedMedia {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_WEBSITE = 3;

    /**
     * Both times default to 10. type starts at 0, which matches no TYPE constant until setType is
     * called.
     */
    private int image_slide_time = 10;
    private int type;
    private String crop;
    private int website_time = 10;


    public int getImage_slide_time() {
        return image_slide_time;
    }

    public int getType() {
        return type;
    }

    public int getWebsite_time() {
        return website_time;
    }

    public void setImage_slide_time(int image_slide_time) {
        this.image_slide_time = image_slide_time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWebsite_time(int website_time) {
        this.website_time = website_time;
    }
}
