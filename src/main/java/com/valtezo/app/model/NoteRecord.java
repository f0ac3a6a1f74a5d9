package com.valtezo.app.model;

import io.realm.RealmObject;

/**
 * Record stored in the Realm database
 */
public class NoteRecord extends RealmObject {
    public String message, time, title, image, page;
    public long id;
    public String timestamp;

    public NoteRecord() {
    }

    /**
     * Argument order as AppController.saveNotification passes it: message, time, title, image,
     * page, id, timestamp.
     */
    public NoteRecord(String message, String time, String title, String image, String page, long id, String timestamp) {
        this.message = message;
        this.time = time;
        this.title = title;
        this.image = image;
        this.page = page;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getPage() {
        return page;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Names NotificationAdapter reads: date is the timestamp, type the page code ("1" post, "3"
     * gym, "4" link), description the message and target the time argument.
     */
    public String getDate() {
        return timestamp;
    }

    public String getType() {
        return page;
    }

    public String getDescription() {
        return message;
    }

    public String getTarget() {
        return time;
    }
}
