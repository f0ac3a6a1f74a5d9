package com.valtezo.app.model;

/**
 * Feed post types (compared with the feed JSON "type") and the "type" extra GymDetails reads.
 */
public class ActivityTypes {
    public static final String WORKOUT = "workout";
    public static final String VIDEO = "video";
    public static final String BLOG = "blog";
    /**
     * Articles are rendered as BLOG rows and opened as LINK taps, so both names are one type.
     */
    public static final String LINK = BLOG;

    /**
     * Ids from the backend (listed gyms, banners, notifications and pushes). Never 0, which
     * GymDetails reads as "load nothing".
     */
    public static final int LISTED_GYM = 1;
    public static final int WITH_FEATURES = LISTED_GYM;
    public static final int GYM_DETAILS = LISTED_GYM;
    public static final int TYPE_GYM = LISTED_GYM;

    /**
     * Google place ids, loaded through the Places details call and shown without features.
     */
    public static final int GOOGLE_PLACE = 2;
    public static final int NEARBY_PLACE = GOOGLE_PLACE;
    public static final int WITHOUT_FEATURES = GOOGLE_PLACE;
}
