package com.valtezo.app.model;

/**
 * A row of AllExercises. videoUrl holds the video id that VideoPlayer takes as "url"; downloadUrl
 * is the file saved for local playback.
 */
public class Exercise {
    public String name;
    public String thumbnail;
    public String videoUrl;
    public String downloadUrl;
    public boolean downloaded;

    public Exercise(String name, String thumbnail, String videoUrl, String downloadUrl, boolean downloaded) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.videoUrl = videoUrl;
        this.downloadUrl = downloadUrl;
        this.downloaded = downloaded;
    }
}
