// Stand-in for the app's backend, which can't be had: one loan and its installments, in memory.
package com.selnevel.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** A loan of the stand-in server. Public fields so tests can read the state. */
public class Loan {
    public int id;
    public int userId;
    public double amount;
    public int months;
    /** Percent, taken from the server's own setting when the loan was made. */
    public double interest;
    /** amount × (1 + interest / 100). */
    public double total;
    /** total / months. */
    public double perInstallment;
    /** pending, accepted, rejected or closed. */
    public String status = "pending";
    public String createdAt = "";
    public final List<Installment> installments = new ArrayList<>();

    /** One monthly bill of a loan. */
    public static class Installment {
        public int id;
        public double amount;
        public LocalDate dueDate;
        public boolean paid;
    }

    public int paidCount() {
        int n = 0;
        for (Installment i : installments) if (i.paid) n++;
        return n;
    }

    /** Pending, or accepted with an installment still unpaid. */
    public boolean isOpen() {
        return "pending".equals(status) || ("accepted".equals(status) && paidCount() < installments.size());
    }
}
