/*
 * Registration step that shows the phone number from the previous step in a locked field, takes a
 * four-character PIN and passes country, number and PIN on to PersonalInfoNameActivity. Extras are
 * read in onCreate before initViews, because initViews writes getPhone into the field. initViews
 * calls clickViews only after binding proceedBtn, which clickViews uses directly.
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
import com.selnevel.app.extras.Loading;

public class PinInputActivity extends AppCompatActivity {

    private String getCountry, getPhone;
    private Loading loading;
    private EditText numberEt, pinEt;
    private AppCompatButton proceedBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_input);

        findViewById(R.id.proceedBtn).setOnClickListener(v -> {
            startActivity(new Intent(PinInputActivity.this, PersonalInfoNameActivity.class));
        });

        if (getIntent() != null) {
            getCountry = getIntent().getStringExtra("country");
            getPhone = getIntent().getStringExtra("number");
        }

        initViews();
    }

    private void initViews() {
        numberEt = findViewById(R.id.phoneEt);
        pinEt = findViewById(R.id.pinEt);

        proceedBtn = findViewById(R.id.proceedBtn);

        loading = new Loading(this);

        numberEt.setText(getPhone);
        // Locked so the number carried forward is the one from the earlier step.
        numberEt.setEnabled(false);

        clickViews();

        pinEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only at exactly four characters; three or five disable it.
                proceedBtn.setEnabled(s.length() == 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> {
            finish();
        });

        proceedBtn.setOnClickListener(v -> {
            String pin = pinEt.getText().toString().trim();
            // The button needs four raw characters, but the check runs on trimmed text: four
            // spaces enable the button, trim to "" and end here.
            if (pin.isEmpty()) {
                pinEt.setError("চার সংখ্যার পিন দিন");
                pinEt.requestFocus();
                return;
            }

            startActivity(new Intent(PinInputActivity.this, PersonalInfoNameActivity.class)
                    .putExtra("country", getCountry)
                    .putExtra("number", getPhone)
                    .putExtra("pin", pin)
            );
        });
    }
}
