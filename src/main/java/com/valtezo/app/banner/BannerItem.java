package com.valtezo.app.banner;

/**
 * An image banner page of the gyms screen that opens the gym gymId when tapped.
 */
public class BannerItem {
    private String imageUrl;
    public String gymId;
    public String title;
    public String description;

    public BannerItem(String imageUrl, String gymId, String title, String description) {
        this.imageUrl = imageUrl;
        this.gymId = gymId;
        this.title = title;
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
