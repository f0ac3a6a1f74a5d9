/*
 * Holds one exercise's settings. The constructor parses the mode string and copies the single
 * given value into both minValue and maxValue, except that mode 2 sets both to 10.
 */
package com.valtezo.app.model;

/**
 *  The model class for exercises
 */
public class ExerciseConfig {
    public int mode, minValue, maxValue, stepCount, position, level;
    public String category, caption, label, videoId, thumbnail, note;
    public long lastUpdated;

    public ExerciseConfig(String label, String category, String caption, int value, int stepCount, String mode, int position, int level, String thumbnail, String videoId) {
        lastUpdated = 0;
        note = "";
        this.label = label;
        this.category = category;
        this.caption = caption;
        this.stepCount = stepCount;
        // A non-numeric or null mode throws NumberFormatException.
        this.mode = Integer.parseInt(mode);

        // For example, value 25 with mode "2" gives min and max 10; with mode "1" both are 25.
        if (this.mode == 2) {
            this.minValue = 10;
            this.maxValue = 10;
        } else {
            this.minValue = value;
            this.maxValue = value;
        }
        this.position = position;
        this.level = level;
        this.videoId = videoId;
        this.thumbnail = thumbnail;
    }

}
