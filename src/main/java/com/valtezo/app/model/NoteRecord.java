package com.valtezo.app.model;

import io.realm.RealmObject;
import io.realm.ac;
import io.realm.internal.RealmObjectProxy;

/**
 * Record stored in the Realm database
 */
public class NoteRecord extends RealmObject implements ac {
    public String body;
    public String title, category, subject, summary, link;
    public long timestamp;

    public NoteRecord() {
        // The cast call only runs when the runtime object is a RealmObjectProxy subclass.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).b();
        }
    }

    /**
     * Argument order differs from field order: title, body, category, subject, summary, timestamp,
     * link.
     */
    public NoteRecord(String title, String body, String category, String subject, String summary, long timestamp, String link) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).b();
        }
        setTitle(title);
        setBody(body);
        setCategory(category);
        setSubject(subject);
        setSummary(summary);
        setTimestamp(timestamp);
        setLink(link);
    }


    /**
     * Interface getters use short names: a title, r_ body, c category, d subject, e summary, f
     * link, g timestamp.
     */
    @Override
    public String a() {
        return title;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String e() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String f() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public long g() {
        return timestamp;
    }

    @Override
    public String r_() {
        return body;
    }

    @Override
    public String c() {
        return category;
    }

    @Override
    public String d() {
        return subject;
    }

}
