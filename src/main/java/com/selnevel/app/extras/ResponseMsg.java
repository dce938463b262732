/*
 * Message dialog with a title, a text and an OK button whose action the caller picks after showing
 * it: a plain close, a close with logout, or a close for exit. setMessage and the OK setters use
 * views found in onCreate, so they must be called after show(). Each setter replaces the OK
 * listener, so the last one called decides what OK does.
 */
package com.selnevel.app.extras;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevel.app.R;
import com.selnevel.app.auth.step.LoginActivity;

import java.util.Objects;

public class ResponseMsg extends Dialog {
    private TextView msgTv, titleTv, okBtn;
    private DialogCallback callback;
    private ImageView closeBtn;
    private SharedPreferenceManager preferenceManager;

    public ResponseMsg(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.response_dialog);

        preferenceManager = new SharedPreferenceManager(getContext());
        closeBtn = findViewById(R.id.closeBtn);
        msgTv = findViewById(R.id.msgTv);
        titleTv = findViewById(R.id.titleTv);
        okBtn = findViewById(R.id.okBtn);

        Objects.requireNonNull(getWindow()).setBackgroundDrawable(
                new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent))
        );

        // Not cancelable, so only the OK action closes it.
        setCancelable(false);
    }

    public void setMessage(String title, String msg) {
        msgTv.setText(msg);
        titleTv.setText(title);
    }

    public void normalOk() {
        okBtn.setOnClickListener(v -> dismiss());
    }

    public void logout(Activity activity, Loading loading) {
        okBtn.setOnClickListener(v -> {
            loading.show();
            dismiss();
            // The loading view stays up for 1500 ms before the logout runs.
            new Handler().postDelayed(() -> logoutUser(activity, loading),1500);
        });
    }

    private void logoutUser(Activity activity, Loading loading) {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts login in a fresh task and removes the existing back
        // stack, so back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getContext().startActivity(intent);
        // Clears every stored preference, including the auth token and PIN.
        preferenceManager.clearData();
        activity.finish();
        loading.dismiss();
    }

    public void exitOk() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    public interface DialogCallback {
        void onExitConfirmed();
    }
}
