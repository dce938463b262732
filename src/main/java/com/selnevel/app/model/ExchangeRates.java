/*
 * Read-only holder for one currency row: an id plus the flag, currency name, rate and percentage,
 * all kept as the strings given. Fields are set only in the constructor and have no setters, so a
 * row cannot change after it is built.
 */
package com.selnevel.app.model;

public class ExchangeRates {
    private int id;
    private String flag;
    private String currency_name;
    private String exchange_rates;
    private String percentage;
    
    public ExchangeRates(int id, String flag, String currency_name, String exchange_rates, String percentage) {
        this.id = id;
        this.flag = flag;
        this.currency_name = currency_name;
        this.exchange_rates = exchange_rates;
        this.percentage = percentage;
    }
    
    public int getId() {
        return id;
    }
    
    public String getFlag() {
        return flag;
    }
    
    public String getCurrency_name() {
        return currency_name;
    }
    
    public String getExchange_rates() {
        return exchange_rates;
    }
    
    public String getPercentage() {
        return percentage;
    }
}
