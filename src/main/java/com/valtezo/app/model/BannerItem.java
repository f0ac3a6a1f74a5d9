package com.valtezo.app.model;

/**
 * A page of the plan banner on the personal training screen.
 */
public class BannerItem {
    public String id;
    public String title;
    public String description;
    public String detail;

    public BannerItem(String id, String title, String description, String detail) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.detail = detail;
    }
}
