package com.valtezo.app.data;

/**
 * An image banner page that opens link when tapped (the gallery leaves link empty).
 */
public class BannerItem {
    private String imageUrl;
    public String link;
    public String title;
    public String description;

    public BannerItem(String imageUrl, String link, String title, String description) {
        this.imageUrl = imageUrl;
        this.link = link;
        this.title = title;
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
