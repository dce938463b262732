package com.codecollection.bdautopay;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Billing stand-in for the outside payment-gateway view, which no registry serves. It takes no
 * payment: startPayment reports the payment cancelled. Only a test's own call to
 * {@link #verifyNextPayment()} makes the next payment verify.
 */
public class bdautopay extends FrameLayout {

    public interface PaymentListener {
        void onPaymentVerified(String status, JSONObject response);

        void onPaymentCancelled(String url);

        void onPaymentError(String message);
    }

    private static boolean verifyNext;
    private PaymentListener listener;
    private String brandKey;

    public bdautopay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For tests only: the next payment verifies instead of being cancelled. */
    public static void verifyNextPayment() {
        verifyNext = true;
    }

    public void initialize(Activity activity, String brandKey) {
        this.brandKey = brandKey;
    }

    public void setPaymentListener(PaymentListener listener) {
        this.listener = listener;
    }

    public void startPayment(String name, String email, String amount) {
        if (listener == null) return;
        if (brandKey == null || brandKey.isEmpty()) {
            listener.onPaymentError("Payment view is not initialised");
            return;
        }
        if (!verifyNext) {
            listener.onPaymentCancelled("cancelled");
            return;
        }
        verifyNext = false;
        try {
            JSONObject response = new JSONObject();
            response.put("cus_name", name);
            response.put("cus_email", email);
            response.put("amount", amount);
            response.put("transaction_id", UUID.randomUUID().toString());
            response.put("payment_method", "stand-in");
            response.put("status", "COMPLETED");
            listener.onPaymentVerified("COMPLETED", response);
        } catch (JSONException e) {
            listener.onPaymentError(e.getMessage());
        }
    }
}
