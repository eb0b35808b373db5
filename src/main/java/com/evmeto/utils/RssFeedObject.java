/*
 * Mutable holder for one feed entry's title, description and link; each field stays null until its
 * setter runs, and setters store values as given.
 */
package com.evmeto.utils;

/**
 * One feed entry as RSSPuller reads it.
 */
public class RssFeedObject {
    private String title;
    private String description;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
