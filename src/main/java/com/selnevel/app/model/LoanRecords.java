/*
 * A loan bean set field by field from a reply. Only perInstallment is a double, so a fractional
 * share such as 333.33 survives. The other counts stay as text for display.
 */
package com.selnevel.app.model;

/**
 * One loan of the user. The amount is whole taka and the per-installment amount a number; the
 * total, the installment count and the paid count are kept as the server's text.
 */
public class LoanRecords {
    private int amount;
    /**
     * The installment count as text; a reader who does arithmetic with it and paid_installment
     * must parse both first.
     */
    private String installments;
    private double perInstallment;
    private String status;
    /**
     * Text while amount is an int, so the two cannot be compared without parsing totalAmount.
     */
    private String totalAmount;
    private String paid_installment;

    public LoanRecords() {
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getInstallments() {
        return installments;
    }

    public void setInstallments(String installments) {
        this.installments = installments;
    }

    public double getPerInstallment() {
        return perInstallment;
    }

    public void setPerInstallment(double perInstallment) {
        this.perInstallment = perInstallment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getPaid_installment() {
        return paid_installment;
    }

    public void setPaid_installment(String paid_installment) {
        this.paid_installment = paid_installment;
    }
}
