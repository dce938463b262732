/*
 * A spinner dialog that back and outside taps cannot close; callers show it before a request and
 * dismiss it themselves, as BkashDashboardFragment and RecordListActivity do.
 */
package com.selnevel.app.extras;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.selnevel.app.R;

import java.util.Objects;

/**
 * A spinner shown over the screen while a request runs. Only the code that showed it can close
 * it: back and taps outside do nothing.
 */
public class Loading extends Dialog {

    public Loading(Context context) {
        super(context);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before super.onCreate and setContentView, because
        // Android rejects window features asked for after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);

        // A transparent background lets only the layout's own shapes show, with no default dialog
        // frame around them.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
