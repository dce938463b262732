/*
 * An installment bean set field by field; InstallmentsActivity.row fills all four fields, and the
 * three Strings stay exactly as the reply wrote them.
 */
package com.selnevel.app.model;

/**
 * One bill of a loan: its number, the amount due, the last date to pay and whether it is "paid"
 * or "unpaid".
 */
public class Installment {
    private int installment_id;
    private String next_pay;
    private String due_date;
    /**
     * Nothing here limits status to the two values; any text is stored as given.
     */
    private String status;

    public Installment() {
    }

    public int getInstallment_id() {
        return installment_id;
    }

    public void setInstallment_id(int installment_id) {
        this.installment_id = installment_id;
    }

    public String getNext_pay() {
        return next_pay;
    }

    public void setNext_pay(String next_pay) {
        this.next_pay = next_pay;
    }

    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
