/*
 * Supplies DrivePage with the Banglalink layout and operator string; all loading and display comes
 * from DrivePage.
 */
package com.selnevel.app.drive;

import com.selnevel.app.R;

/** The Banglalink tab of the drive packages. */
public class Banglalink extends DrivePage {

    @Override
    protected int layout() {
        return R.layout.fragment_banglalink;
    }

    @Override
    protected String operator() {
        return "Banglalink";
    }
}
