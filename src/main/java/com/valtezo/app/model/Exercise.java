package com.valtezo.app.model;

/**
 * A row of AllExercises. videoId is the id that VideoPlayer takes as "url"; downloadUrl
 * is the file saved for local playback.
 */
public class Exercise {
    public String name;
    public String thumbnail;
    public String videoId;
    public String downloadUrl;
    public boolean downloaded;

    public Exercise(String name, String thumbnail, String videoId, String downloadUrl, boolean downloaded) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.videoId = videoId;
        this.downloadUrl = downloadUrl;
        this.downloaded = downloaded;
    }
}
