/*
 * An account bean with a getter and setter for every field; MyUser.row sets all five, and any
 * field a reader never sets stays null.
 */
package com.selnevel.app.model;

/**
 * One account: an admin to chat with (id and name only) or a user this account created (with
 * email, phone and level as well).
 */
public class Users {
    private int id;
    private String name;
    private String email;
    private String phone;
    /**
     * Kept as the reply's text, not as a number.
     */
    private String level;

    public Users() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
