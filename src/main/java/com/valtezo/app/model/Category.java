package com.valtezo.app.model;

/**
 * A tile of the More screen: type 0 is a fixed tile drawn from imageRes, type 1 a group loaded
 * from imageUrl.
 */
public class Category {
    public String groupId;
    public String name;
    public String imageUrl;
    public int type;
    public int imageRes;

    public Category(String groupId, String name, String imageUrl, int type, int imageRes) {
        this.groupId = groupId;
        this.name = name;
        this.imageUrl = imageUrl;
        this.type = type;
        this.imageRes = imageRes;
    }
}
