/*
 * Bottom sheet that shows a summary of the registration details and the selfie, for the user to
 * confirm before submitting. The values travel in the fragment's arguments bundle, set by
 * newInstance, so they survive the fragment being recreated. onCreateDialog reads them back, maps
 * the account type to a display label and decodes the selfie. The submit button is enabled only
 * while the terms box is checked, and cancelling closes the sheet and also finishes the host
 * activity.
 */
package com.selnevel.app.extras;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevel.app.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.checkbox.MaterialCheckBox;

public class RegistrationConfirmationBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_NAME = "name";
    private static final String ARG_COUNTRY = "country";
    private static final String ARG_PHONE = "phone";
    private static final String ARG_TYPE = "type";
    private static final String ARG_SELFIE = "selfie";
    private static final String ARG_PASSWORD = "password";
    private static final String ARG_PIN = "pin";

    /**
     * Use this instead of the constructor: the system recreates fragments through the no-argument
     * constructor and restores only the arguments bundle.
     */
    public static RegistrationConfirmationBottomSheet newInstance(String name, String phone, String type, String selfie, String country, String password, String pin) {
        RegistrationConfirmationBottomSheet fragment = new RegistrationConfirmationBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_COUNTRY, country);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_TYPE, type);
        // selfie is the photo as Base64 text, decoded in onCreateDialog.
        args.putString(ARG_SELFIE, selfie);
        args.putString(ARG_PASSWORD, password);
        args.putString(ARG_PIN, pin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomSheetDialogFragment builds a BottomSheetDialog, which is why this cast holds.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.bottom_sheet_confirm_registration, null);
        dialog.setContentView(view);

        ImageView ivSelfie = view.findViewById(R.id.ivSelfie);
        TextView tvUserInfo = view.findViewById(R.id.tvUserInfo);
        MaterialCheckBox checkTerms = view.findViewById(R.id.checkTerms);
        Button btnSubmit = view.findViewById(R.id.btnSubmit);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        Bundle args = getArguments();
        if (args != null) {
            String name = args.getString(ARG_NAME);
            String country = args.getString(ARG_COUNTRY);
            String phone = args.getString(ARG_PHONE);
            String type = args.getString(ARG_TYPE);
            String selfie = args.getString(ARG_SELFIE);
            String password = args.getString(ARG_PASSWORD);
            String pin = args.getString(ARG_PIN);
            assert type != null;
            // Maps user to PERSONAL and retailer to BUSINESS; any other type is shown as given.
            if (type.equals("user")) {
                type = "PERSONAL";
            } else if (type.equals("retailer")) {
                type = "BUSINESS";
            }

            // Set user info
            tvUserInfo.setText("Name: " + name + "\nCountry: " + country + "\nPhone: +" + phone + "\nType: " + type + "\nPin: "+pin+"\nPassword: "+ password);

            // If the decoded bytes are not an image, decodeByteArray returns null and the image
            // view is left empty.
            byte[] decodedBytes = Base64.decode(selfie, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            ivSelfie.setImageBitmap(bitmap);
        }

        checkTerms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Submit follows the checkbox: enabled while it is checked and disabled again when it
            // is unchecked.
            btnSubmit.setEnabled(isChecked);
        });

        btnCancel.setOnClickListener(v -> {
            dismiss();
            // Finishing the activity after dismissing takes the user out of the registration
            // screen, not just out of the sheet.
            requireActivity().finish();
        });

        return dialog;
    }
}
