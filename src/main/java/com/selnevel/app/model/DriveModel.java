/*
 * A package bean filled from a reply. Price, discount and validity are plain ints, so the amount
 * paid is getPrice() - getDiscount(): a price of 299 with a discount of 20 gives 279.
 */
package com.selnevel.app.model;

/**
 * One operator data package. Price and discount are whole taka, and validity is in days; the
 * amount paid is price minus discount.
 */
public class DriveModel {
    private int id;
    private String name;
    private String operator;
    private String type;
    /**
     * Whole days; stays 0 if the reply never set it.
     */
    private int validity;
    private int price;
    /**
     * Subtracted from price by the reader; nothing here keeps it at or below the price.
     */
    private int discount;

    public DriveModel() {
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

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }
}
