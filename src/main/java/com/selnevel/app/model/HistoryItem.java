/*
 * A history row built in a single constructor call, with getters but no setters, and no getter for
 * id.
 */
package com.selnevel.app.model;

import java.util.Map;

/**
 * One transaction history row. The amount is kept as the server's text, and details maps each
 * label to its text in the order the caller's map gives.
 */
public class HistoryItem {
    private int id;
    private String historyType;
    /**
     * Kept as text, so the server's formatting, such as "1,200.00", is shown unchanged.
     */
    private String amount;
    private String status;
    private String createdAt;
    /**
     * Stored as the same map the caller passed, so later changes to that map show through
     * getDetails.
     */
    private Map<String, String> details;

    public HistoryItem(int id, String historyType, String amount, String status, String createdAt, Map<String, String> details) {
        this.id = id;
        this.historyType = historyType;
        this.amount = amount;
        this.status = status;
        this.createdAt = createdAt;
        this.details = details;
    }

    public String getHistoryType() {
        return historyType;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Map<String, String> getDetails() {
        return details;
    }
}
