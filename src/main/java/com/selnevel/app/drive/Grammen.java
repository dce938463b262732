/*
 * Supplies DrivePage with the fragment_grammen layout and the operator string "Grameen" that the
 * server filter receives.
 */
package com.selnevel.app.drive;

import com.selnevel.app.R;

/** The Grameen tab of the drive packages. */
public class Grammen extends DrivePage {

    @Override
    protected int layout() {
        return R.layout.fragment_grammen;
    }

    @Override
    protected String operator() {
        return "Grameen";
    }
}
