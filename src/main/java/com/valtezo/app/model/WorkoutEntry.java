package com.valtezo.app.model;

public class WorkoutEntry {
    public String title, group, subtitle, image;
    public String tags;
    public int reps, order;

    public WorkoutEntry(String title, String group, String subtitle, String image, int reps, String tags, int order) {
        this.title = title;
        this.group = group;
        this.subtitle = subtitle;
        this.image = image;
        this.reps = reps;
        // Strips every square bracket, e.g. "[a, b]" becomes "a, b"; null tags throw
        // NullPointerException.
        this.tags = tags.replace("[", "").replace("]", "");
        this.order = order;
    }
}
