/*
 * A message bean with no getter for id or receiver_id; only sender_id and message can be read
 * back.
 */
package com.selnevel.app.model;

/**
 * One chat message between the user and an admin. A message added locally after sending has no
 * id until the next fetch replaces it.
 */
public class Chats {
    /**
     * With no getter, id is write-only here; a message added locally leaves it at 0.
     */
    private int id;
    private int sender_id;
    private int receiver_id;
    private String message;

    public Chats() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public void setReceiver_id(int receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
