/*
 * A wallet bean set field by field; number is a String, so it keeps leading zeros and any
 * formatting the reply gives.
 */
package com.selnevel.app.model;

/**
 * One mobile-wallet number the user can send money to for an add-money request, with how to send
 * it (the sending type) and the wallet's logo.
 */
public class MobileGateway {
    private int id;
    private String name;
    private String number;
    /**
     * Free text from the reply; nothing here restricts its values.
     */
    private String sending_type;
    private String logo;

    public MobileGateway() {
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSending_type() {
        return sending_type;
    }

    public void setSending_type(String sending_type) {
        this.sending_type = sending_type;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
