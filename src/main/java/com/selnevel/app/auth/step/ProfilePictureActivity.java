/*
 * Finishes sign-up: it reads the earlier steps' data (phone, country, PIN, name, document type and
 * document image URIs with their MIME types and extensions) from the launching Intent, then turns
 * the document images into Base64 on a background thread. The user may pick an optional profile
 * photo, which is encoded the same way. The proceed button unlocks only when the terms box is
 * checked and document encoding has finished. It then POSTs one JSON body to the endpoint held in
 * parameter and routes to a login screen based on the reply. Encoded strings are written on the io
 * pool and read on the main thread after main.post hands results back.
 */
package com.selnevel.app.auth.step;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.selnevel.app.R;
import com.selnevel.app.extras.Helper;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.LocationHelper;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.utils.Base;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePictureActivity extends AppCompatActivity {
    private CircleImageView profileView;
    private ImageView addBtn;
    private CheckBox terms;
    private AppCompatButton proceedBtn;
    /**
     * Filled once in onCreate; location starts empty and is replaced only when the LocationHelper
     * callback fires, so a request sent before then carries an empty location.
     */
    private String getNumber, getCountry, getPin, getName, location = "", docType = "";
    private String frontUriStr = "", backUriStr = "";
    /**
     * Written by the io thread in startDocumentEncoding; each stays empty when its URI is empty,
     * its decode returns null, or, for the back, the document is a birth certificate.
     */
    private String encodedFront = "", encodedBack = "";
    private String frontMime = "", backMime = "";
    private String frontExt = "", backExt = "";
    private SharedPreferenceManager preferenceManager;

    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Base64 JPEG of the chosen profile photo; while empty, processToRegister leaves the "profile"
     * key out entirely.
     */
    private String selectedImage = "";
    /**
     * Request URL for the registration POST; assigned only when register() splits into exactly
     * three parts, otherwise it stays null.
     */
    private String parameter;
    private Loading loading;

    static {
        // Runs when the class is initialized, so the native library is loaded before initViews
        // first calls register().
        System.loadLibrary("native-lib");
    }

    private native String register();

    /**
     * Two threads let the document encoding and a profile-photo encoding run at the same time;
     * shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Becomes true only after both document branches finish without an exception; it gates both
     * updateProceedButtonState and validateInputs.
     */
    private boolean isEncodingComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture);

        getNumber = getIntent().getStringExtra("number");
        getCountry = getIntent().getStringExtra("country");
        getPin = getIntent().getStringExtra("pin");
        getName = getIntent().getStringExtra("name");

        // safe() maps null to "" and trims, so later isEmpty checks and the birth-certificate
        // equals() compare work on missing extras.
        docType = safe(getIntent().getStringExtra("doc_type"));

        frontUriStr = safe(getIntent().getStringExtra("front_uri"));
        backUriStr = safe(getIntent().getStringExtra("back_uri"));

        frontMime = safe(getIntent().getStringExtra("front_mime"));
        backMime = safe(getIntent().getStringExtra("back_mime"));
        frontExt = safe(getIntent().getStringExtra("front_ext"));
        backExt = safe(getIntent().getStringExtra("back_ext"));

        fetchLocation();

        // Try to persist read permission if possible
        adoptUriPermissionIfPossible(frontUriStr);
        adoptUriPermissionIfPossible(backUriStr);

        // Must come before startDocumentEncoding, which calls loading.show(), because loading is
        // created here; setupClicks also needs the views found here.
        initViews();
        startDocumentEncoding();
        setupClicks();
    }

    private void initViews() {
        // The native string is expected as three colon-separated parts; the first two go through
        // Base.base68 and the third is appended as is.
        String[] keys = register().split(":");
        if (keys.length == 3) {
            parameter = Base.base68(keys[0], keys[1]) + keys[2];
        }
        profileView = findViewById(R.id.profileView);
        addBtn = findViewById(R.id.addBtn);
        terms = findViewById(R.id.terms);
        proceedBtn = findViewById(R.id.proceedBtn);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        // Starts disabled; only updateProceedButtonState enables it.
        proceedBtn.setEnabled(false);
        proceedBtn.setAlpha(0.5f);
    }

    private void fetchLocation() {
        LocationHelper locationHelper = new LocationHelper(this, (lat, lng, address) -> {
            if (!TextUtils.isEmpty(address)) {
                location = address;
            } else {
                location = "Location not available";
            }
        });
        locationHelper.fetchLocation();
    }

    private void startDocumentEncoding() {
        loading.show();
        isEncodingComplete = false;

        io.execute(() -> {
            try {
                if (!TextUtils.isEmpty(frontUriStr)) {
                    Bitmap frontBmp = loadBitmapFromUri(Uri.parse(frontUriStr));
                    if (frontBmp != null) {
                        // The load already subsamples to roughly 1024 px; this then caps both
                        // sides at 1024 and keeps the aspect ratio.
                        frontBmp = resizeBitmap(frontBmp, 1024, 1024);
                        // Keeps the source type where it can, so a PNG stays lossless and the
                        // quality of 80 applies only to JPEG and WEBP.
                        Bitmap.CompressFormat fmt = pickFormatFromMime(frontMime);
                        encodedFront = bitmapToBase64(frontBmp, fmt, 80);
                        android.util.Log.d("ENCODING", "Front encoded: mime=" + frontMime + " ext=" + frontExt + " size=" + encodedFront.length());
                    }
                }

                // A birth certificate has only a front side, matching validateInputs, which does
                // not ask for encodedBack in that case.
                if (!TextUtils.isEmpty(backUriStr) && !"Birth Certificate Document".equals(docType)) {
                    Bitmap backBmp = loadBitmapFromUri(Uri.parse(backUriStr));
                    if (backBmp != null) {
                        backBmp = resizeBitmap(backBmp, 1024, 1024);
                        Bitmap.CompressFormat fmt = pickFormatFromMime(backMime);
                        encodedBack = bitmapToBase64(backBmp, fmt, 80);
                        android.util.Log.d("ENCODING", "Back encoded: mime=" + backMime + " ext=" + backExt + " size=" + encodedBack.length());
                    }
                }

                // Set before the post, so the posted updateProceedButtonState sees true. A null
                // front decode still reaches here with encodedFront empty, and validateInputs
                // reports that.
                isEncodingComplete = true;
                main.post(() -> {
                    loading.dismiss();
                    updateProceedButtonState();
                    Toast.makeText(this, "ডকুমেন্ট প্রসেসিং সম্পন্ন", Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                // On failure the flag stays false, so the proceed button stays disabled.
                android.util.Log.e("ENCODING", "Encoding failed: " + e.getMessage());
                main.post(() -> {
                    loading.dismiss();
                    Toast.makeText(this, "ডকুমেন্ট প্রসেসিং ব্যর্থ: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void setupClicks() {
        profileView.setOnClickListener(v -> {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");
            // The pick result arrives in onActivityResult under PICK_IMAGE_REQUEST.
            startActivityForResult(galleryIntent, PICK_IMAGE_REQUEST);
        });

        addBtn.setOnClickListener(v -> profileView.performClick());
        terms.setOnCheckedChangeListener((buttonView, isChecked) -> updateProceedButtonState());

        proceedBtn.setOnClickListener(v -> {
            // Checks are repeated here even though the button is gated. The loading shown next is
            // dismissed by the response or error handler, or by the catch below.
            if (!validateInputs()) return;
            loading.show();
            try {
                processToRegister();
            } catch (JSONException e) {
                loading.dismiss();
                Toast.makeText(this, "ডাটা ফরমেট ভুল", Toast.LENGTH_SHORT).show();
            }
        });


        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false, so the user
     * sees one problem at a time.
     */
    private boolean validateInputs() {
        if (!terms.isChecked()) {
            Toast.makeText(this, "Terms & Conditions এগ্রি করুন", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isEncodingComplete) {
            Toast.makeText(this, "ডকুমেন্ট প্রসেসিং সম্পন্ন হয়নি", Toast.LENGTH_SHORT).show();
            return false;
        }

        boolean isBirth = "Birth Certificate Document".equals(docType);
        if (TextUtils.isEmpty(docType)) {
            Toast.makeText(this, "ডকুমেন্ট টাইপ পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(encodedFront)) {
            Toast.makeText(this, "ডকুমেন্টের সামনের অংশ প্রসেসিং হয়নি", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A birth certificate passes with only the front encoded.
        if (!isBirth && TextUtils.isEmpty(encodedBack)) {
            Toast.makeText(this, "ডকুমেন্টের পিছনের অংশ প্রসেসিং হয়নি", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void updateProceedButtonState() {
        boolean canProceed = terms.isChecked() && isEncodingComplete;
        proceedBtn.setEnabled(canProceed);
        proceedBtn.setAlpha(canProceed ? 1.0f : 0.5f);
    }

    /**
     * Every string goes through safe(), so no value is null; doc_back and its metadata are sent as
     * empty strings for birth certificates.
     */
    private void processToRegister() throws JSONException {
        JSONObject requestObject = new JSONObject();

        requestObject.put("name", safe(getName));
        requestObject.put("phone", safe(getNumber));
        requestObject.put("country", safe(getCountry));
        requestObject.put("password", safe(getPin));
        requestObject.put("location", safe(location));

        if (!TextUtils.isEmpty(selectedImage)) {
            requestObject.put("profile", selectedImage);
        }

        requestObject.put("doc_type", safe(docType));
        requestObject.put("doc_front", safe(encodedFront));
        requestObject.put("doc_back", safe(encodedBack));
        requestObject.put("doc_front_ext", safe(frontExt));
        requestObject.put("doc_back_ext", safe(backExt));
        requestObject.put("doc_front_mime", safe(frontMime));
        requestObject.put("doc_back_mime", safe(backMime));

        android.util.Log.d("REGISTER", "Sending registration request...");

        RequestQueue regQueue = Helper.requestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                parameter,
                requestObject,
                response -> handleRegistrationResponse(response),
                error -> handleRegistrationError(error)
        );

        // The body carries several Base64 images, so the timeout is raised to 30 s. It is not
        // retried: a resent POST would try to register the phone again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Sent asynchronously; Volley delivers the response or error callback on the main thread,
        // where loading is dismissed.
        regQueue.add(jsonObjectRequest);
    }

    /**
     * A true status goes to LoginActivity after 1 s, and finishAffinity clears the task's
     * activities. A false status, a missing status or a parse error goes to LoginRegisterActivity
     * after 1.5 s.
     */
    private void handleRegistrationResponse(JSONObject response) {
        loading.dismiss();
        try {
            android.util.Log.d("REGISTER", "Response: " + response.toString());

            if (response.has("status")) {
                // getBoolean throws JSONException when "status" cannot be read as a boolean; the
                // catch below then redirects.
                boolean status = response.getBoolean("status");
                String message = response.optString("message", "");

                if (status) {
                    // The toast below shows at once while navigation waits 1000 ms, so the message
                    // stays readable before the screen changes.
                    new Handler().postDelayed(() -> {
                        startActivity(new Intent(this, LoginActivity.class));
                        finishAffinity();
                    }, 1000);

                    Toast.makeText(this,
                            message.isEmpty() ? "রেজিস্ট্রেশন সফল" : message,
                            Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(this,
                            message.isEmpty() ? "রেজিস্ট্রেশন ব্যর্থ" : message,
                            Toast.LENGTH_LONG).show();
                    redirectToLogin(message);
                }

            } else {
                Toast.makeText(this, "অপ্রত্যাশিত রেসপন্স", Toast.LENGTH_SHORT).show();
                redirectToLogin("সার্ভার থেকে ভুল রেসপন্স");
            }

        } catch (JSONException e) {
            android.util.Log.e("REGISTER", "JSON parsing error: " + e.getMessage());
            Toast.makeText(this, "ডাটা প্রসেসিং এ সমস্যা", Toast.LENGTH_SHORT).show();
            redirectToLogin("ডাটা এনালাইসিস ব্যর্থ");
        }
    }

    /**
     * Without a networkResponse (no connection or a client-side timeout) the default message
     * stays. Only 400, 401, 500 and 408 get their own text. No redirect happens, so the user can
     * press proceed again.
     */
    private void handleRegistrationError(VolleyError error) {
        loading.dismiss();

        String errorMessage = "নেটওয়ার্ক সমস্যা। আবার চেষ্টা করুন";

        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            switch (statusCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    errorMessage = "ইনপুট ডাটা ভুল";
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    errorMessage = "অননুমোদিত অ্যাক্সেস";
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    errorMessage = "সার্ভার সমস্যা";
                    break;
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    errorMessage = "টাইমআউট হয়েছে, আবার চেষ্টা করুন";
                    break;
            }
        }

        android.util.Log.e("REGISTER", "Volley Error: " + error.getMessage(), error);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private void redirectToLogin(String reason) {
        android.util.Log.d("REDIRECT", "Redirecting to login: " + reason);
        // Unlike the success path, finish() closes only this activity; reason is used only for the
        // log.
        new Handler().postDelayed(() -> {
            startActivity(new Intent(this, LoginRegisterActivity.class));
            finish();
        }, 1500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or empty result is ignored, leaving any earlier selectedImage in place.
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == PICK_IMAGE_REQUEST) {
            Uri selected = data.getData();
            try {
                // Loads the picture, subsampled to about 1024 px, on the main thread for the
                // preview. Only the resize and encoding below run on io.
                Bitmap bitmap = loadBitmapFromUri(selected);
                Glide.with(this).load(bitmap).into(profileView);
                addBtn.setVisibility(View.GONE);

                loading.show();
                io.execute(() -> {
                    try {
                        // The profile photo is capped at 600×600 and always sent as JPEG at 80,
                        // whatever its source format.
                        Bitmap resized = resizeBitmap(bitmap, 600, 600);
                        String b64 = bitmapToBase64(resized, Bitmap.CompressFormat.JPEG, 80);
                        main.post(() -> {
                            // Assigned on the main thread, where processToRegister reads it.
                            selectedImage = b64;
                            loading.dismiss();
                            Toast.makeText(this, "প্রোফাইল ছবি সিলেক্টেড", Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception e) {
                        main.post(() -> {
                            loading.dismiss();
                            Toast.makeText(this, "প্রোফাইল ছবি প্রসেসিং ব্যর্থ", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "ছবি লোড করতে সমস্যা", Toast.LENGTH_SHORT).show();
            }
        }
    }

  
    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, fills only outWidth and outHeight
     * and consumes the stream, so the URI is reopened for the real decode at the computed
     * inSampleSize. A SecurityException becomes IOException so callers handle one type. Returns
     * null when BitmapFactory cannot decode the data.
     */
    private Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        InputStream inputStream = null;
        try {
            try {
                inputStream = getContentResolver().openInputStream(uri);
            } catch (SecurityException se) {
               
                throw new IOException("Permission denied for URI: " + uri);
            }
            if (inputStream == null) {
                throw new IOException("Cannot open input stream for URI: " + uri);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            // Closed here because the variable is reassigned next; the finally block closes only
            // the second stream.
            inputStream.close();

            try {
                inputStream = getContentResolver().openInputStream(uri);
            } catch (SecurityException se) {
                throw new IOException("Permission denied for URI: " + uri);
            }
            options.inJustDecodeBounds = false;
            final int reqW = 1024, reqH = 1024;
            options.inSampleSize = calculateInSampleSize(options, reqW, reqH);

            return BitmapFactory.decodeStream(inputStream, null, options);

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Doubles the sample size while both halved sides, divided by it, still reach the target.
     * Example: 4000×3000 with 1024 gives halves 2000 and 1500. At size 1 both are ≥1024, so it
     * becomes 2; at 2, 1000 < 1024 stops it. The decode is 2000×1500, and resizeBitmap later makes
     * that 1024×768. Unknown bounds of -1 return 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqWidth || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Only PNG and the WEBP variants get their own format; empty, JPEG, HEIC, HEIF and any other
     * MIME fall back to JPEG.
     */
    private Bitmap.CompressFormat pickFormatFromMime(String mime) {
        if (TextUtils.isEmpty(mime)) return Bitmap.CompressFormat.JPEG;
        switch (mime) {
            case "image/png":
                return Bitmap.CompressFormat.PNG;
            case "image/webp":
            case "image/webp.lossless":
            case "image/webp.lossy":
                return Bitmap.CompressFormat.WEBP;
            case "image/jpeg":
            case "image/jpg":
            case "image/heic":
            case "image/heif":
            default:
                return Bitmap.CompressFormat.JPEG;
        }
    }

    private String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat fmt, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless and ignores quality, so 100 is passed for it.
        int q = (fmt == Bitmap.CompressFormat.PNG) ? 100 : quality;
        bitmap.compress(fmt, q, baos);
        // NO_WRAP leaves out line breaks, giving one continuous string for the JSON field.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns the same instance when it already fits. Otherwise one scale factor keeps the aspect
     * ratio: 3000×2000 capped at 600 gives min(0.2, 0.3) = 0.2, so 600×400.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) return bitmap;

        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newW = Math.round(width * scale);
        int newH = Math.round(height * scale);
        return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
    }

    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() only stops new tasks; an encoding already running continues to completion.
        if (!io.isShutdown()) io.shutdown();
    }

    // Try to adopt persistable permission if we can from permissions passed in intent
    private void adoptUriPermissionIfPossible(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) return;
        Uri uri = Uri.parse(uriStr);
        // Keeps only the grant bits the launching Intent carried, and only the read bit is then
        // requested. A SecurityException is ignored, and a later read without access surfaces as
        // IOException from loadBitmapFromUri.
        int takeFlags = getIntent().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            getContentResolver().takePersistableUriPermission(uri, takeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
    }
}
