/*
 * Supplies DrivePage with the Airtel layout and operator string; all loading and display comes
 * from DrivePage.
 */
package com.selnevel.app.drive;

import com.selnevel.app.R;

/** The Airtel tab of the drive packages. */
public class Airtel extends DrivePage {

    @Override
    protected int layout() {
        return R.layout.fragment_airtel;
    }

    @Override
    protected String operator() {
        return "Airtel";
    }
}
