/*
 * Collects a required first name and an optional last name, then forwards them to DocumentActivity
 * along with the number, country and PIN from the previous step. initViews reads the incoming
 * extras and binds the fields. A watcher on the first-name field turns the proceed button on and
 * off, and the proceed handler validates the input and builds the outgoing intent. initViews must
 * run before the watcher is attached, because the watcher uses f_nameEt and proceedBtn.
 */
package com.selnevel.app.auth.step;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.selnevel.app.R;

public class PersonalInfoNameActivity extends AppCompatActivity {

    private EditText f_nameEt, l_nameEt;
    private AppCompatButton proceedBtn;
    /**
     * Values from the launching intent; a missing extra is null here and is passed on as null.
     */
    private String getPin, getCountry, getNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info_name);
        initViews();
        clickViews();

        f_nameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the first name controls the button, which leaves the last name optional.
                // The raw length is checked, so "  " enables the button, and the click handler
                // then rejects it after trimming.
                if (s.length() > 0) {
                    proceedBtn.setEnabled(true);
                } else {
                    proceedBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> {
            // Goes through the back dispatcher, so any registered back callbacks run before the
            // screen closes.
            getOnBackPressedDispatcher().onBackPressed();
        });

        findViewById(R.id.proceedBtn).setOnClickListener(v -> {
            String fName = f_nameEt.getText().toString().trim();
            String lName = l_nameEt.getText().toString().trim();

            if (fName.isEmpty()) {
                f_nameEt.setError("আপনার নামের প্রথম অংশ দিন");
                f_nameEt.requestFocus();
            } else {
                // Parts are joined with one space; an empty last name leaves no trailing space:
                // "Rahim" + "" gives "Rahim".
                startActivity(new Intent(this, DocumentActivity.class)
                        .putExtra("number", getNumber)
                        .putExtra("country", getCountry)
                        .putExtra("pin", getPin)
                        .putExtra("name", (fName + " " + lName).trim()));
            }
        });
    }

    private void initViews() {
        getNumber = getIntent().getStringExtra("number");
        getCountry = getIntent().getStringExtra("country");
        getPin = getIntent().getStringExtra("pin");

        f_nameEt = findViewById(R.id.first_nameEt);
        l_nameEt = findViewById(R.id.last_nameEt);

        proceedBtn = findViewById(R.id.proceedBtn);
    }
}
