package com.valtezo.app.model;

public class WorkoutEntry {
    public String id, name, address, image;
    public String features;
    public int premium, type;

    public WorkoutEntry(String id, String name, String address, String image, int premium, String features, int type) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.image = image;
        this.premium = premium;
        // Strips every square bracket, e.g. "[a, b]" becomes "a, b"; null features throw
        // NullPointerException.
        this.features = features.replace("[", "").replace("]", "");
        this.type = type;
    }
}
