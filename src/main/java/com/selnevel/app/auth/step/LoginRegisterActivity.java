/*
 * Entry screen for authentication that shows two buttons: one starts account creation at the
 * country step and the other opens the login screen.
 */
package com.selnevel.app.auth.step;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevel.app.R;

public class LoginRegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        clickViews();
    }

    /**
     * Each tap starts a new activity without finishing this one, so going back returns here.
     */
    private void clickViews() {
        findViewById(R.id.createAccountBtn).setOnClickListener(v -> {
            startActivity(new Intent(LoginRegisterActivity.this, CountryActivity.class));
        });

        findViewById(R.id.loginBtn).setOnClickListener(v -> {
            startActivity(new Intent(LoginRegisterActivity.this, LoginActivity.class));
        });
    }
}
