/*
 * A video bean: id is set but has no getter, and getUrl feeds the home page's ACTION_VIEW intent.
 */
package com.selnevel.app.model;

/**
 * One video shown on the home page, known only by its address.
 */
public class Videos {
    private int id;
    private String url;

    public Videos() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
