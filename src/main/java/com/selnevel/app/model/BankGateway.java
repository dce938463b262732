/*
 * A plain bean with a no-argument constructor and a getter and setter for each field. Each field
 * is set once by the code that reads the reply and read back by the screen that lists the
 * gateways. No value is checked, so a field that is never set stays 0 or null, and every String is
 * kept exactly as given.
 */
package com.selnevel.app.model;

/**
 * One bank account the user can pay into for a manual add-money request, filled field by field
 * from the server's reply.
 */
public class BankGateway {
    private int id;
    private String name;
    /**
     * The holder's name and account number are kept as text, so leading zeros in the number
     * survive.
     */
    private String holder_name;
    private String holder_number;
    private String ibn;
    private String branch;
    private String country;
    private String logo;

    public BankGateway() {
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

    public String getHolder_name() {
        return holder_name;
    }

    public void setHolder_name(String holder_name) {
        this.holder_name = holder_name;
    }

    public String getHolder_number() {
        return holder_number;
    }

    public void setHolder_number(String holder_number) {
        this.holder_number = holder_number;
    }

    public String getIbn() {
        return ibn;
    }

    public void setIbn(String ibn) {
        this.ibn = ibn;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
