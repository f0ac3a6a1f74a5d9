package com.valtezo.app.model;

/**
 * A row of AllExercises. videoUrl holds the video id that VideoPlayer takes as "url".
 */
public class Exercise {
    public String name;
    public String thumbnail;
    public String videoUrl;
    public boolean downloaded;

    public Exercise(String name, String thumbnail, String videoUrl, boolean downloaded) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.videoUrl = videoUrl;
        this.downloaded = downloaded;
    }
}
