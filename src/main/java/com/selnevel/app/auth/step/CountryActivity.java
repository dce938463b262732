/*
 * Collects the country and phone number that start sign-up. initViews fills the spinner with the
 * device's own names for every ISO country code and preselects Bangladesh. clickViews makes the
 * back button finish the screen and the proceed button check the number and start
 * PinInputActivity. The country is passed as its display name in the device's language, not as a
 * code.
 */
package com.selnevel.app.auth.step;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.selnevel.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * First sign-up step: the user picks a country and types a phone number, which are handed on to
 * PinInputActivity as "country" and "number".
 */
public class CountryActivity extends AppCompatActivity {

    private Spinner countryPicker;
    private EditText phoneEt;
    private AppCompatButton proceedBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        initViews();
        clickViews();
    }

    private void initViews() {
        countryPicker = findViewById(R.id.countryCodePicker);
        phoneEt = findViewById(R.id.phoneEt);
        proceedBtn = findViewById(R.id.proceedBtn);

        // One display name per ISO 3166 code, sorted by name.
        ArrayList<String> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            String name = new Locale("", code).getDisplayCountry();
            // Names that are empty, or that were already added from another code, are skipped, so
            // each name appears once.
            if (!name.isEmpty() && !countries.contains(name)) {
                countries.add(name);
            }
        }
        // Sorting uses String's natural order, which compares character codes. Accented or
        // non-Latin names can therefore sort apart from where an alphabet would place them.
        Collections.sort(countries);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryPicker.setAdapter(adapter);

        // Bangladesh is looked up by its code, so the preselection holds in any display language.
        int bangladesh = countries.indexOf(new Locale("", "BD").getDisplayCountry());
        // indexOf returns -1 when the name is absent. The spinner then stays on its first item.
        if (bangladesh >= 0) {
            countryPicker.setSelection(bangladesh);
        }
    }

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        proceedBtn.setOnClickListener(v -> {
            // Only emptiness after trimming is checked. The number is passed on with no format or
            // length check.
            String phone = phoneEt.getText().toString().trim();
            if (phone.isEmpty()) {
                phoneEt.setError("ফোন নম্বর দিন");
                phoneEt.requestFocus();
                return;
            }
            // PinInputActivity reads these two keys.
            String country = String.valueOf(countryPicker.getSelectedItem());
            startActivity(new Intent(CountryActivity.this, PinInputActivity.class)
                    .putExtra("country", country)
                    .putExtra("number", phone));
        });
    }
}
