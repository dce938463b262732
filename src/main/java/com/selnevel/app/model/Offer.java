/*
 * An offer bean: id has a setter only, and image is the value showOffer on the home page passes to
 * Glide.
 */
package com.selnevel.app.model;

/**
 * One promotional offer: a title and the address of its image.
 */
public class Offer {
    private int id;
    private String title;
    private String image;

    public Offer() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
