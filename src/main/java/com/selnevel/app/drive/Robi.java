/*
 * Supplies DrivePage with the Robi layout and operator string; all loading and display comes from
 * DrivePage.
 */
package com.selnevel.app.drive;

import com.selnevel.app.R;

/** The Robi tab of the drive packages. */
public class Robi extends DrivePage {

    @Override
    protected int layout() {
        return R.layout.fragment_robi;
    }

    @Override
    protected String operator() {
        return "Robi";
    }
}
