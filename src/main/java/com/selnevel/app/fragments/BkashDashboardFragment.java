/*
 * Builds the home page. onCreateView turns the four native strings into URLs, binds the views and
 * wires every tile and list. onResume hides the balance again and sends four GETs through get().
 * Each GET raises pending in begin() and lowers it in end() when AuthorizedGet finishes, so one
 * Loading dialog covers all four and closes after the last one. Replies fill the static name and
 * email, the stored user id and the three lists; each list is cleared and refilled in place before
 * its adapter is notified.
 */
package com.selnevel.app.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selnevel.app.R;
import com.selnevel.app.adapters.ExchangeAdapter;
import com.selnevel.app.adapters.OfferAdapter;
import com.selnevel.app.adapters.VideoAdapter;
import com.selnevel.app.addmoney.AutoAddMoney;
import com.selnevel.app.extras.AuthorizedGet;
import com.selnevel.app.extras.Loading;
import com.selnevel.app.extras.ResponseMsg;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.app.model.ExchangeRates;
import com.selnevel.app.model.Offer;
import com.selnevel.app.model.Videos;
import com.selnevel.app.screens.AddMoneyActivity;
import com.selnevel.app.screens.AddUser;
import com.selnevel.app.screens.BankTransfer;
import com.selnevel.app.screens.ChatActivity;
import com.selnevel.app.screens.DrivePackage;
import com.selnevel.app.screens.GlobalRecharge;
import com.selnevel.app.screens.History;
import com.selnevel.app.screens.LoanActivity;
import com.selnevel.app.screens.LoanRecordsActivity;
import com.selnevel.app.screens.MobileBanking;
import com.selnevel.app.screens.MyUser;
import com.selnevel.app.screens.Recharge;
import com.selnevel.app.screens.RemittanceActivity;
import com.selnevel.app.screens.SendMoney;
import com.selnevel.app.utils.Base;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Home page: the user's name, picture and hidden balance, a tile for every service, and the
 * offer, video and exchange-rate lists. Everything is fetched again on each resume.
 */
public class BkashDashboardFragment extends Fragment {
    static {
        // Loads the library behind data(), offers(), videos() and exchangeRates(); the static
        // block runs before any instance can call them.
        System.loadLibrary("native-lib");
    }

    /** The signed-in user's name and email, read by AutoAddMoney for the payment view. */
    public static String name, email;

    private TextView nameTv, balanceTv;
    private CircleImageView profileImg;
    private Loading loading;
    private ResponseMsg responseMsg;
    private SharedPreferenceManager preferenceManager;

    /**
     * Handed to their adapters once in setRecyclers and refilled in place by the fetch methods, so
     * the references never change.
     */
    private final ArrayList<Offer> offerList = new ArrayList<>();
    private final ArrayList<Videos> videoList = new ArrayList<>();
    private final ArrayList<ExchangeRates> exchangeList = new ArrayList<>();
    private OfferAdapter offerAdapter;
    private VideoAdapter videoAdapter;
    private ExchangeAdapter exchangeAdapter;

    // The balance from the last user fetch; null until one has arrived.
    private String balance;
    // Requests still running; the loading dialog stays up until it is back at zero.
    private int pending;

    // JNI URLs
    private String userParameter, offersParameter, videosParameter, exchangeParameter;

    public BkashDashboardFragment() { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bkash_dashboard, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // Each native string must split into exactly three parts; otherwise its URL stays null.
        userParameter = endpoint(data());
        offersParameter = endpoint(offers());
        videosParameter = endpoint(videos());
        exchangeParameter = endpoint(exchangeRates());

        nameTv = view.findViewById(R.id.nameTv);
        balanceTv = view.findViewById(R.id.balanceTv);
        profileImg = view.findViewById(R.id.profileImg);
        // One instance per view; get() shows it and end() dismisses it for all four requests
        // together.
        loading = new Loading(requireContext());
        responseMsg = new ResponseMsg(requireContext());
        preferenceManager = new SharedPreferenceManager(requireContext());

        // Before the first user reply, balance is null and a tap leaves the label unchanged; after
        // a reply with balance "250.00", a tap shows "৳ 250.00".
        balanceTv.setOnClickListener(v -> {
            if (balance != null) {
                balanceTv.setText("৳ " + balance);
            }
        });

        clickViews(view);
        setRecyclers(view);
    }

    /**
     * Splits on ':' and joins Base.base68 of the first two parts with the third part unchanged, so
     * "a:b:/path" gives base68("a", "b") + "/path". String.split drops trailing empty parts, so
     * "a:b:" yields only two parts and returns null. A third part that contains ':' also gives
     * more than three parts and returns null.
     */
    private static String endpoint(String nativeValue) {
        String[] parts = nativeValue.split(":");
        if (parts.length == 3) {
            return Base.base68(parts[0], parts[1]) + parts[2];
        }
        return null;
    }

    private void clickViews(View view) {
        // Each Intent is built once here and reused on every tap of its tile.
        open(view, R.id.sendMoneyLay, new Intent(requireContext(), SendMoney.class));
        open(view, R.id.rechargeLay, new Intent(requireContext(), Recharge.class));
        open(view, R.id.addMoneyLay, new Intent(requireContext(), AddMoneyActivity.class));
        open(view, R.id.bankTransferLay, new Intent(requireContext(), BankTransfer.class));
        open(view, R.id.remittanceLay, new Intent(requireContext(), RemittanceActivity.class));
        // MobileBanking receives a fixed "service" extra along with the tile's Intent.
        open(view, R.id.g_m_bankingLay, new Intent(requireContext(), MobileBanking.class).putExtra("service", "bKash"));
        open(view, R.id.g_m_rechargeLay, new Intent(requireContext(), GlobalRecharge.class));
        open(view, R.id.loanLay, new Intent(requireContext(), LoanActivity.class));
        open(view, R.id.recordsLay, new Intent(requireContext(), LoanRecordsActivity.class));
        open(view, R.id.historyLay, new Intent(requireContext(), History.class));
        open(view, R.id.liveChatLay, new Intent(requireContext(), ChatActivity.class));
        open(view, R.id.addUserLay, new Intent(requireContext(), AddUser.class));
        open(view, R.id.myUserLay, new Intent(requireContext(), MyUser.class));
        // Both tiles open DrivePackage; isRegular false selects offers and true selects the
        // regular packs.
        open(view, R.id.offerLay, new Intent(requireContext(), DrivePackage.class).putExtra("isRegular", false));
        open(view, R.id.regularPackLay, new Intent(requireContext(), DrivePackage.class).putExtra("isRegular", true));

        // The automatic add-money page lives inside MainActivity's container; back returns here.
        view.findViewById(R.id.addMoneyBtn).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.nav_container, new AutoAddMoney())
                        .addToBackStack(null)
                        .commit());
    }

    /**
     * Keeps clickViews to one line per tile: the tile's click starts the Intent it was given.
     */
    private void open(View view, int tileId, Intent intent) {
        view.findViewById(tileId).setOnClickListener(v -> startActivity(intent));
    }

    private void setRecyclers(View view) {
        RecyclerView offerRecycler = view.findViewById(R.id.offerItemRecycler);
        // The click callback receives the adapter's list and a position, and opens that offer's
        // image full screen.
        offerAdapter = new OfferAdapter(requireContext(), offerList, (list, position) -> showOffer(list.get(position)));
        offerRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        offerRecycler.setAdapter(offerAdapter);

        RecyclerView videoRecycler = view.findViewById(R.id.videoItemRecycler);
        // A video tap hands the video's URL to whichever app handles ACTION_VIEW.
        videoAdapter = new VideoAdapter(requireContext(), videoList, (list, position) -> openVideo(list.get(position).getUrl()));
        videoRecycler.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        videoRecycler.setAdapter(videoAdapter);

        // The rates scroll sideways one card at a time, like a pager.
        RecyclerView exchangePager = view.findViewById(R.id.exchangePager);
        exchangeAdapter = new ExchangeAdapter(exchangeList, requireContext());
        exchangePager.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        // PagerSnapHelper settles each fling on a single card.
        new PagerSnapHelper().attachToRecyclerView(exchangePager);
        exchangePager.setAdapter(exchangeAdapter);
    }

    /** Shows the offer's picture over the screen until closeBtn is tapped. */
    private void showOffer(Offer offer) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_full_screen_image);
        Window window = Objects.requireNonNull(dialog.getWindow());
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // MATCH_PARENT for both sides makes the window cover the whole screen instead of the
        // default dialog width.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imagePreview = dialog.findViewById(R.id.image_preview);
        Glide.with(this).load(offer.getImage()).into(imagePreview);
        dialog.findViewById(R.id.closeBtn).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void openVideo(String url) {
        // Uri.parse does not validate the text; if no app can handle the URI, startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The balance goes back behind its label each time the page comes back.
        balanceTv.setText(R.string.tap_for_balance);
        // Each fetch goes through get(), which counts it in pending, so the single loading dialog
        // stays up until all four are back.
        fetchUser();
        fetchOffers();
        fetchVideos();
        fetchExchangeRates();
    }

    private void fetchUser() {
        get(userParameter, response -> {
            // A missing key makes getJSONObject, getString or getInt throw JSONException, so
            // nothing after that point in this reply is applied.
            JSONObject data = response.getJSONObject("data");
            name = data.getString("name");
            email = data.getString("email");
            balance = data.getString("balance");
            // MessageActivity and ChatAdapter read the id to tell own messages apart.
            preferenceManager.store_user_id(data.getInt("id"));
            nameTv.setText(name);
            // profile is optional: optString does not throw, and a failed load shows
            // R.drawable.boy instead.
            Glide.with(this)
                    .load(data.optString("profile"))
                    .placeholder(R.drawable.boy)
                    .error(R.drawable.boy)
                    .into(profileImg);
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetchOffers() {
        get(offersParameter, response -> {
            JSONArray dataArray = response.getJSONArray("data");
            // Cleared only after getJSONArray succeeds, so a reply without data leaves the old
            // offers on screen.
            offerList.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                Offer offer = new Offer();
                offer.setId(item.getInt("id"));
                offer.setTitle(item.getString("title"));
                offer.setImage(item.getString("image"));
                offerList.add(offer);
            }
            // A full refresh, because the whole list is replaced on every fetch.
            offerAdapter.notifyDataSetChanged();
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetchVideos() {
        get(videosParameter, response -> {
            JSONArray dataArray = response.getJSONArray("data");
            // Same pattern as the offers: the old list survives a reply that has no data array.
            videoList.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                Videos video = new Videos();
                video.setId(item.getInt("id"));
                video.setUrl(item.getString("url"));
                videoList.add(video);
            }
            videoAdapter.notifyDataSetChanged();
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void fetchExchangeRates() {
        get(exchangeParameter, response -> {
            JSONArray dataArray = response.getJSONArray("data");
            // Cleared only after the data array was read, as in the other two lists.
            exchangeList.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                // Rate and percentage are shown as the server writes them.
                exchangeList.add(new ExchangeRates(
                        item.getInt("id"),
                        item.getString("flag"),
                        item.getString("currency_name"),
                        item.getString("exchange_rates"),
                        item.getString("percentage")));
            }
            exchangeAdapter.notifyDataSetChanged();
        });
    }

    /** GETs url (AuthorizedGet); a reply with a true status goes to onData. */
    private void get(String url, AuthorizedGet.OnReply onData) {
        // requireContext() throws when the fragment is detached, so nothing is sent then.
        if (!isAdded() || getContext() == null) {
            return;
        }
        // begin() runs only for requests that are actually sent, and end is passed to
        // AuthorizedGet as this request's finishing callback.
        begin();
        AuthorizedGet.send(requireActivity(), url, loading, responseMsg, response -> {
            // isAdded is checked again because the reply can arrive after the fragment was
            // detached, when onData would touch its views and Glide.with(this); a false status
            // also skips onData.
            if (isAdded() && response.getBoolean("status")) {
                onData.onReply(response);
            }
        }, this::end);
    }

    /**
     * Post-increment shows the dialog only on the step from 0 to 1, so four fetches in a row show
     * it once and leave pending at 4.
     */
    private void begin() {
        if (pending++ == 0) {
            loading.show();
        }
    }

    private void end() {
        // The pending > 0 guard stops an extra end() from driving the count below zero. With
        // pending at 4, three calls bring it to 1 and only the fourth dismisses. isShowing skips a
        // dialog that is already closed.
        if (pending > 0 && --pending == 0 && loading.isShowing()) {
            loading.dismiss();
        }
    }

    /**
     * Each native method returns a colon-separated string that endpoint() turns into a URL.
     */
    private native String data();

    private native String offers();

    private native String videos();

    private native String exchangeRates();
}
