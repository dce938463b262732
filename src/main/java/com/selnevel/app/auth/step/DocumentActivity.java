/*
 * Collects pictures of an identity document for a sign-up step, then passes them and the user's
 * earlier details to ProfilePictureActivity. Tapping one of three radio buttons picks a document
 * type, discards any pictures and shows one upload box for a birth certificate or two for the
 * other types. Tapping a box opens a camera-or-gallery dialog, and the picture comes back through
 * onActivityResult into the front or back fields. updateProceedButtonState runs after every
 * change, so proceeding needs the type's required pictures. The selections are kept in the
 * saved-instance bundle across recreation.
 */
package com.selnevel.app.auth.step;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.selnevel.app.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DocumentActivity extends AppCompatActivity {
    private ImageView previewFrontImage, previewBackImage;
    /**
     * Which slot the next picture fills. showImagePickerDialog sets it and onActivityResult reads
     * it, so it is saved in case the activity is recreated while the camera app is open.
     */
    private boolean isFrontImage = true;
    private AppCompatButton proceedBtn;
    private RadioButton nidBtn, birthBtn, drivingBtn;
    private ConstraintLayout documentOneLay, documentTwoLay;
    private TextView uploadBackTxt, uploadFrontTxt;
    /**
     * Each side keeps its picture as a URI string plus its MIME type and extension. Every
     * assignment uses "" or a non-null value, so "" means no picture and the TextUtils.isEmpty
     * checks and the extras passed on never see null.
     */
    private String selectedFrontUri = "",
            selectedBackUri = "",
            selectedFrontMime = "",
            selectedBackMime = "",
            selectedFrontExt = "",
            selectedBackExt = "";
    /**
     * type is "" until a type button is tapped. The get* values come from the launching intent and
     * are only passed on unchanged.
     */
    private String type = "", getNumber, getCountry, getPin, getName;
    /**
     * These request codes tell onActivityResult whether a result came from the camera or from the
     * gallery.
     */
    private final int CAMERA_REQUEST = 100;
    private final int GALLERY_REQUEST = 101;
    /**
     * currentPhotoPath is the file the camera writes to, and cameraImageUri is the FileProvider
     * URI for that same file; the path serves as a fallback when reading through the URI fails.
     */
    private String currentPhotoPath;
    private Uri cameraImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_document);
        // EdgeToEdge lets content draw behind the system bars, so the root view is padded by the
        // bar insets to keep controls clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        initViews();
        clickViews();
    }

    private void initViews() {
        // Any missing extra is null here and is forwarded as null.
        getNumber = getIntent().getStringExtra("number");
        getCountry = getIntent().getStringExtra("country");
        getPin = getIntent().getStringExtra("pin");
        getName = getIntent().getStringExtra("name");

        uploadBackTxt = findViewById(R.id.upload_back_txt);
        uploadFrontTxt = findViewById(R.id.upload_front_txt);
        documentOneLay = findViewById(R.id.documentOneLay);
        documentTwoLay = findViewById(R.id.documentTwoLay);
        previewFrontImage = findViewById(R.id.previewFontImage);
        previewBackImage = findViewById(R.id.previewBackImage);
        proceedBtn = findViewById(R.id.proceedBtn);
        nidBtn = findViewById(R.id.nidBtn);
        birthBtn = findViewById(R.id.birthBtn);
        drivingBtn = findViewById(R.id.drivingBtn);

        // Starts with no type and a dimmed, disabled button, which is the same state
        // updateProceedButtonState computes for an empty type.
        type = "";
        proceedBtn.setEnabled(false);
        proceedBtn.setAlpha(0.5f);
    }

    private void clickViews() {
        // The boolean tells the dialog, and through isFrontImage the later result, which slot to
        // fill.
        previewFrontImage.setOnClickListener(v -> showImagePickerDialog(true));
        previewBackImage.setOnClickListener(v -> showImagePickerDialog(false));

        drivingBtn.setOnClickListener(v -> handleDocumentTypeSelection(
                "Driving Document",
                "ড্রাইভিং লাইসেন্স এর উপরের অংশ",
                "ড্রাইভিং লাইসেন্স এর নিচের অংশ"
        ));

        nidBtn.setOnClickListener(v -> handleDocumentTypeSelection(
                "Nid Card Document",
                "এনআইডি এর উপরের অংশ",
                "এনআইডি এর নিচের অংশ"
        ));

        // The birth certificate is handled inline because it needs only a front picture: the back
        // box is hidden and the back caption is left untouched.
        birthBtn.setOnClickListener(v -> {
            birthBtn.setChecked(true);
            nidBtn.setChecked(false);
            drivingBtn.setChecked(false);
            // Pictures chosen for an earlier type are discarded before the new type is set.
            clearSelections();
            type = "Birth Certificate Document";
            documentOneLay.setVisibility(View.VISIBLE);
            documentTwoLay.setVisibility(View.GONE);
            uploadFrontTxt.setText("জন্মনিবন্ধন এর পুরো ছবি সিলেক্ট করুন");
            updateProceedButtonState();
        });

        proceedBtn.setOnClickListener(v -> proceedToNextActivity());

        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());
    }

    /**
     * Checks the driving button when docType is "Driving Document" and the NID button for any
     * other value. It clears earlier pictures, shows both upload boxes with the given captions and
     * recomputes the button.
     */
    private void handleDocumentTypeSelection(String docType, String frontText, String backText) {
        if ("Driving Document".equals(docType)) {
            drivingBtn.setChecked(true);
            nidBtn.setChecked(false);
            birthBtn.setChecked(false);
        } else {
            nidBtn.setChecked(true);
            drivingBtn.setChecked(false);
            birthBtn.setChecked(false);
        }

        clearSelections();
        type = docType;
        documentOneLay.setVisibility(View.VISIBLE);
        documentTwoLay.setVisibility(View.VISIBLE);
        uploadFrontTxt.setText(frontText);
        uploadBackTxt.setText(backText);

        updateProceedButtonState();
    }

    private void proceedToNextActivity() {
        // Repeats the rule of updateProceedButtonState, but shows a toast for each unmet
        // requirement before refusing to leave.
        if (TextUtils.isEmpty(type)) {
            Toast.makeText(this, "ডকুমেন্ট টাইপ সিলেক্ট করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isBirth = "Birth Certificate Document".equals(type);

        // ভ্যালিডেশন:
        // - Birth: শুধু ফ্রন্ট ইমেজ লাগবে
        // - Others: ফ্রন্ট + ব্যাক ইমেজ লাগবে
        if (isBirth) {
            if (TextUtils.isEmpty(selectedFrontUri)) {
                Toast.makeText(this, "জন্মনিবন্ধনের ছবি আপলোড করুন", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Every type except the birth certificate needs both sides.
            if (TextUtils.isEmpty(selectedFrontUri) || TextUtils.isEmpty(selectedBackUri)) {
                Toast.makeText(this,
                        "\u09a1\u0995\u09c1\u09ae\u09c7\u09a8\u09cd\u099f\u09c7\u09b0 \u0989\u09ad\u09df \u09aa\u09be\u09b6 \u0986\u09aa\u09b2\u09cb\u09a1 \u0995\u09b0\u09c1\u09a8",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // ClipData দিয়ে URI পার্মিশন পাস করা
        Intent i = new Intent(DocumentActivity.this, ProfilePictureActivity.class)
                .putExtra("number", getNumber)
                .putExtra("country", getCountry)
                .putExtra("pin", getPin)
                .putExtra("name", getName)
                .putExtra("doc_type", type)
                .putExtra("front_uri", selectedFrontUri)
                .putExtra("back_uri", selectedBackUri)
                .putExtra("front_mime", selectedFrontMime)
                .putExtra("back_mime", selectedBackMime)
                .putExtra("front_ext", selectedFrontExt)
                .putExtra("back_ext", selectedBackExt);

        // ইউআরিতে Read পারমিশন নিশ্চিত করা
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Clip আইটেমে URI যোগ করা (ফ্রন্ট/ব্যাক দুটোই যদি আছে)
        ClipData clipData = null;
        // FLAG_GRANT_READ_URI_PERMISSION covers the intent's data and ClipData URIs but not string
        // extras. The picked URIs are therefore also put in ClipData so ProfilePictureActivity can
        // open them; for a birth certificate only the front item is added.
        if (!TextUtils.isEmpty(selectedFrontUri)) {
            clipData = ClipData.newRawUri("front", Uri.parse(selectedFrontUri));
        }
        if (!TextUtils.isEmpty(selectedBackUri)) {
            // If there is no front item, the back URI starts the ClipData; otherwise it is
            // appended as a second item.
            if (clipData == null) clipData = ClipData.newRawUri("back", Uri.parse(selectedBackUri));
            else clipData.addItem(new ClipData.Item(Uri.parse(selectedBackUri)));
        }
        if (clipData != null) {
            i.setClipData(clipData);
        }

        startActivity(i);
    }

    /**
     * Resets all six selection fields to "", blanks both previews and shows the captions again.
     * The final call then disables the proceed button because no picture remains.
     */
    private void clearSelections() {
        selectedFrontUri = "";
        selectedBackUri = "";
        selectedFrontMime = "";
        selectedBackMime = "";
        selectedFrontExt = "";
        selectedBackExt = "";
        previewFrontImage.setImageDrawable(null);
        previewBackImage.setImageDrawable(null);
        uploadFrontTxt.setVisibility(View.VISIBLE);
        uploadBackTxt.setVisibility(View.VISIBLE);
        updateProceedButtonState();
    }

    /**
     * For example, type "Nid Card Document" with only a front picture gives false, type "Birth
     * Certificate Document" with a front picture gives true, and an empty type always gives false.
     */
    private void updateProceedButtonState() {
        boolean isBirth = "Birth Certificate Document".equals(type);
        boolean canProceed =
                !TextUtils.isEmpty(type) &&
                        ((isBirth && !TextUtils.isEmpty(selectedFrontUri)) || (!isBirth && !TextUtils.isEmpty(selectedFrontUri) && !TextUtils.isEmpty(selectedBackUri)));

        proceedBtn.setEnabled(canProceed);
        proceedBtn.setAlpha(canProceed ? 1.0f : 0.5f);
    }

    private void showImagePickerDialog(boolean isFront) {
        isFrontImage = isFront;
        // Item 0 opens the camera and item 1 the gallery; the negative button closes the dialog
        // without starting anything.
        new AlertDialog.Builder(this)
                .setTitle("ছবি সিলেক্ট করুন")
                .setItems(new String[]{"\u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u09a6\u09bf\u09df\u09c7 \u09a4\u09cb\u09b2\u09c1\u09a8", "গ্যালারী থেকে সিলেক্ট করুন"},
                        (dialog, which) -> {
                            if (which == 0) {
                                if (checkCameraPermission()) {
                                    openCamera();
                                }
                            } else {
                                openGallery();
                            }
                        })
                .setNegativeButton("বাতিল", null)
                .show();
    }

    private boolean checkCameraPermission() {
        return true;
    }

    /**
     * If no app handles ACTION_IMAGE_CAPTURE, nothing happens. Otherwise the camera writes the
     * full-size photo into the file from createImageFile through a FileProvider URI; getUriForFile
     * needs a provider registered under the package name plus ".fileprovider".
     */
    private void openCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    cameraImageUri = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider",
                            photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The picture is not returned in the result intent; onActivityResult reads it
                    // back from cameraImageUri.
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                }
            }
        } catch (IOException ex) {
            Log.e("CAMERA", "Error creating image file", ex);
            Toast.makeText(this,
                    "\u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u0996\u09c1\u09b2\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The name is unique because it combines a timestamp prefix with the random suffix
     * createTempFile adds, giving JPEG_<stamp>_<digits>.jpg in the app's own Pictures directory.
     * The absolute path is kept for the fallback read.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void openGallery() {
        // Picks from the shared image collection; the chosen item's content URI comes back as
        // data.getData().
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, GALLERY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera shows a toast, while a cancelled gallery returns silently; either way
        // the earlier picture for that slot stays in place.
        if (resultCode != RESULT_OK) {
            if (requestCode == CAMERA_REQUEST) {
                Toast.makeText(this,
                        "\u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u0995\u09cd\u09af\u09be\u09a8\u09cd\u09b8\u09c7\u09b2 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7",
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Bitmap bitmap = null;
        Uri selectedUri = null;

        try {
            // The camera result's data intent is ignored because the photo is in the EXTRA_OUTPUT
            // file.
            if (requestCode == CAMERA_REQUEST) {
                selectedUri = cameraImageUri;
                Log.d("CAMERA", "Camera URI: " + selectedUri);
                if (selectedUri != null) {
                    try {
                        bitmap = decodeScaled(selectedUri);
                    } catch (IOException e) {
                        Log.e("CAMERA", "Error loading image from camera", e);
                        // If opening the content URI fails, the same file is read again through a
                        // file URI built from currentPhotoPath.
                        if (currentPhotoPath != null) {
                            bitmap = decodeScaled(Uri.fromFile(new File(currentPhotoPath)));
                        }
                    }
                }
            } else if (requestCode == GALLERY_REQUEST && data != null) {
                selectedUri = data.getData();
                Log.d("GALLERY", "Gallery URI: " + selectedUri);
                if (selectedUri != null) {
                    bitmap = decodeScaled(selectedUri);
                }
            }

            // Catches an unknown request code, a gallery result without data, and a decode that
            // returned null.
            if (bitmap == null || selectedUri == null) {
                Toast.makeText(this,
                        "\u0987\u09ae\u09c7\u099c \u09b2\u09cb\u09a1 \u0995\u09b0\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09df\u09c7\u099b\u09c7",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // MIME/ext নির্ধারণ (ContentResolver থেকে)
            String mime = getContentResolver().getType(selectedUri);
            // The ContentResolver may return null for the MIME type, and the extension is then
            // guessed from the URI path.
            String ext = guessExtensionFromMimeOrUri(mime, selectedUri);

            // বিটম্যাপ UI-তে দেখানো
            if (isFrontImage) {
                previewFrontImage.setImageBitmap(bitmap);
                selectedFrontUri = selectedUri.toString();
                selectedFrontMime = empty(mime);
                selectedFrontExt = empty(ext);
                uploadFrontTxt.setVisibility(View.INVISIBLE);
            } else {
                previewBackImage.setImageBitmap(bitmap);
                selectedBackUri = selectedUri.toString();
                selectedBackMime = empty(mime);
                selectedBackExt = empty(ext);
                uploadBackTxt.setVisibility(View.INVISIBLE);
            }

            updateProceedButtonState();

            Toast.makeText(this,
                    "\u099b\u09ac\u09bf \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7",
                    Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e("IMAGE_PROCESS", "Error processing image", e);
            Toast.makeText(this, "ইমেজ প্রসেস করতে সমস্যা: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the picture subsampled to at most 1024 px on its longer side, so a full-size camera
     * photo fits in memory and in a view.
     */
    private Bitmap decodeScaled(Uri uri) throws IOException {
        // Decodes in two passes. The first pass reads only the dimensions, and the second decodes
        // pixels at a power-of-two subsample.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // For a 4000x3000 photo the loop goes 4000/1 → 4000/2 = 2000 → 4000/4 = 1000, stopping at
        // inSampleSize 4, which gives roughly 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        // The first stream was consumed by the bounds pass, so the content is opened a second
        // time.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Keeps the document step across a recreation, such as while the camera app is open. */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFrontImage", isFrontImage);
        outState.putParcelable("cameraImageUri", cameraImageUri);
        outState.putString("currentPhotoPath", currentPhotoPath);
        outState.putStringArray("selections", new String[]{selectedFrontUri, selectedBackUri,
                selectedFrontMime, selectedBackMime, selectedFrontExt, selectedBackExt});
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The type buttons restore their own checked state; a click on the checked one lays the
        // document boxes out again (and clears them), then the selections are put back.
        if (drivingBtn.isChecked()) drivingBtn.performClick();
        else if (nidBtn.isChecked()) nidBtn.performClick();
        else if (birthBtn.isChecked()) birthBtn.performClick();
        // This runs after the type-button clicks, because each click calls clearSelections, which
        // would wipe the restored values.
        isFrontImage = savedInstanceState.getBoolean("isFrontImage", true);
        cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        // The indices follow the array order written in onSaveInstanceState: URIs, then MIME
        // types, then extensions, each front before back.
        String[] s = savedInstanceState.getStringArray("selections");
        selectedFrontUri = s[0];
        selectedBackUri = s[1];
        selectedFrontMime = s[2];
        selectedBackMime = s[3];
        selectedFrontExt = s[4];
        selectedBackExt = s[5];
        // Bitmaps are not saved, so the previews are decoded again from the URIs. On failure the
        // error is only logged, and the selections stay so the user can still proceed.
        try {
            if (!selectedFrontUri.isEmpty()) {
                previewFrontImage.setImageBitmap(decodeScaled(Uri.parse(selectedFrontUri)));
                uploadFrontTxt.setVisibility(View.INVISIBLE);
            }
            if (!selectedBackUri.isEmpty()) {
                previewBackImage.setImageBitmap(decodeScaled(Uri.parse(selectedBackUri)));
                uploadBackTxt.setVisibility(View.INVISIBLE);
            }
        } catch (IOException e) {
            Log.e("IMAGE_PROCESS", "Error reloading preview", e);
        }
        updateProceedButtonState();
    }

    /**
     * Turns a null MIME type or extension into "" so the selection fields keep their non-null
     * rule.
     */
    private String empty(String s) {
        return s == null ? "" : s;
    }

    /**
     * For example, mime "image/png" gives "png". A null mime with the path ".../IMG_1.JPG" gives
     * "jpg" from the path. When neither yields anything, "jpg" is returned.
     */
    private String guessExtensionFromMimeOrUri(String mime, Uri uri) {
        if (!TextUtils.isEmpty(mime)) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (!TextUtils.isEmpty(ext)) return ext.toLowerCase(Locale.ROOT);
        }
        // Fallback: URI-এর path থেকে ext অনুমান
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(path);
            if (!TextUtils.isEmpty(ext)) return ext.toLowerCase(Locale.ROOT);
        }
        return "jpg";
    }
}
