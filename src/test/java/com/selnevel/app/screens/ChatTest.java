/*
 * Exercises the admin chat against the stub server: ChatActivity lists admins, and MessageActivity
 * shows one conversation, sends messages and rebuilds its list from a poll that the tests reach by
 * advancing five seconds. Each test logs in through TestSupport first, then builds screens
 * directly or from the intent the previous screen started. rows() turns a RecyclerView into
 * strings after forcing a layout, and until() advances the main-looper clock while waiting, which
 * the timed poll needs. volleyThreads() is sampled before and after lifecycle restarts to show
 * that coming back adds no network threads.
 */
package com.selnevel.app.screens;

import static com.selnevel.app.TestSupport.DEMO_PHONE;
import static com.selnevel.app.TestSupport.DEMO_PIN;
import static com.selnevel.app.TestSupport.loaded;
import static com.selnevel.app.TestSupport.server;
import static com.selnevel.app.TestSupport.volleyThreads;
import static com.selnevel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevel.app.MainActivity;
import com.selnevel.app.R;
import com.selnevel.app.TestSupport;
import com.selnevel.app.extras.SharedPreferenceManager;
import com.selnevel.server.Misreply;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Chat with admins: the admin list, a conversation, sending and the polled rebuild. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The admin's greeting as rows() formats it, on the received side.
     */
    private static final String WELCOME = "received: Welcome! How can we help you today?";

    @Test
    public void chatListsAdminsSendsAndPollRebuildsBubblesFromServer() throws Exception {
        String token = TestSupport.login(DEMO_PHONE, DEMO_PIN);
        // The sender_id of the message sent below must equal this id.
        int myId = server().user(DEMO_PHONE).id;
        // Home stores the account's id (the chat tells its own messages by it); its tile opens the chat.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferenceManager prefs = new SharedPreferenceManager(home);
        waitFor("user id", () -> prefs.get_user_id() == myId);
        home.findViewById(R.id.liveChatLay).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView admins = chat.findViewById(R.id.recyclerView);
        // Two rows in server order, Support first.
        waitFor("admins", () -> rows(admins).size() == 2);
        assertEquals(List.of("Support Admin", "Billing Admin"), rows(admins));

        // The first row is Support Admin; the message sent below goes to receiver 9001.
        admins.getChildAt(0).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        MessageActivity msg = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        assertEquals("Support Admin", ((TextView) msg.findViewById(R.id.nameTv)).getText().toString());
        RecyclerView bubbles = msg.findViewById(R.id.chatRecyclerView);
        // The first poll shows only the greeting.
        waitFor("first poll", () -> rows(bubbles).equals(List.of(WELCOME)));

        ((EditText) msg.findViewById(R.id.chatEt)).setText("My transfer is stuck");
        msg.findViewById(R.id.sendBtn).performClick();
        waitFor("sent bubble", () -> rows(bubbles).size() == 2);
        assertEquals(List.of(WELCOME, "sent: My transfer is stuck"), rows(bubbles));
        // The server's copy is checked too, not just the bubble: its last entry holds the text,
        // the sender id and the receiver.
        List<JSONObject> held = server().messages(DEMO_PHONE);
        JSONObject last = held.get(held.size() - 1);
        assertEquals("My transfer is stuck", last.getString("message"));
        assertEquals(myId, last.getInt("sender_id"));
        assertEquals(9001, last.getInt("receiver_id"));
        // After sending, the input is cleared.
        assertEquals("", ((EditText) msg.findViewById(R.id.chatEt)).getText().toString());

        // A message sent from elsewhere shows only after the next poll (5 s later) rebuilds the list.
        TestSupport.post("api/messages", new JSONObject().put("message", "Ref TRX42").put("receiver_id", 9001), token);
        // Advancing five seconds lets the delayed poll fire; waitFor then covers the network
        // reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("poll", () -> rows(bubbles).size() == 3);
        assertEquals(List.of(WELCOME, "sent: My transfer is stuck", "sent: Ref TRX42"), rows(bubbles));
    }

    @Test
    public void emptyMessageIsRefusedOnThePhone() throws Exception {
        TestSupport.login(DEMO_PHONE, DEMO_PIN);
        // Opens the conversation directly with the extras the admin list passes: id 9001 and the
        // name.
        MessageActivity msg = Robolectric.buildActivity(MessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                        .putExtra("id", 9001).putExtra("name", "Support Admin")).setup().get();
        RecyclerView bubbles = msg.findViewById(R.id.chatRecyclerView);
        int held = server().messages(DEMO_PHONE).size();
        // Waits until the first poll shows everything the server holds, so a later change in
        // either count could only come from the send.
        waitFor("first poll", () -> rows(bubbles).size() == held);
        EditText chatEt = msg.findViewById(R.id.chatEt);
        chatEt.setText("   ");
        msg.findViewById(R.id.sendBtn).performClick();
        // The blank text is refused at once with an error on the field.
        assertNotNull(chatEt.getError());
        // Gives any request that might have gone out time to reach the server, and the looper time
        // to deliver a reply, before both counts are compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(held, server().messages(DEMO_PHONE).size());
        assertEquals(held, rows(bubbles).size());
    }

    /** Each reply of the admin list closes the spinner: an empty list, a refusal, and one of another shape. */
    @Test
    public void adminListOnOddRepliesAndComingBack() throws Exception {
        TestSupport.login(DEMO_PHONE, DEMO_PIN);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        RecyclerView admins = chat.get().findViewById(R.id.recyclerView);
        // The normal reply first, so the list holds two rows before the odd replies replace it.
        waitFor("admins", () -> rows(admins).size() == 2);
        long threads = volleyThreads();
        // Three replies: a valid empty list, status false, and data whose one item has only an id
        // given as a string.
        String[] replies = {"{\"status\":true,\"data\":[]}", "{\"status\":false}", "{\"data\":[{\"id\":\"x\"}]}"};
        for (String reply : replies) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // no earlier dismissal left pending
            // Misreply.serve makes the server answer api/admins with this body and status 200
            // until restore.
            Misreply.serve(server(), "api/admins", 200, reply, 0);
            try {
                // Running the lifecycle back to resume makes the screen fetch the admins again.
                chat.pause().stop().restart().start().resume();
                // loaded() is the wait for the spinner to close, and until advances the clock on
                // each check.
                until("the spinner", () -> loaded());
                // Each odd reply must leave the list empty rather than keep the two earlier rows.
                assertEquals(reply, 0, rows(admins).size());
            } finally {
                // Restored in finally so a failed assertion does not leave the next reply or test
                // with the odd answer.
                Misreply.restore(server(), "api/admins");
            }
        }
        // The latest toast comes from the last reply, the one of another shape.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Response parsing error"));
        // Three restarts must add no threads.
        assertEquals(threads, volleyThreads());
    }

    /** Polling starts again after the chat comes back, adds no threads, and leaves a reader who scrolled up where they are. */
    @Test
    public void chatPollsAgainAfterComingBackWithoutMovingTheReader() throws Exception {
        // An account of its own, so the other tests' conversations stay as they were.
        TestSupport.post("api/register", new JSONObject().put("name", "Reader").put("phone", "01855555555")
                .put("country", "Bangladesh").put("password", "5555").put("doc_type", "Birth Certificate Document")
                .put("doc_front", "AAAA"), null);
        // Thirty messages give the list room to scroll.
        String token = TestSupport.login("01855555555", "5555");
        for (int i = 0; i < 30; i++) {
            TestSupport.post("api/messages", new JSONObject().put("message", "Line " + i).put("receiver_id", 9001), token);
        }
        // held counts everything the server returns for this account, which is what the first poll
        // shows.
        int held = server().messages("01855555555").size();
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                        .putExtra("id", 9001).putExtra("name", "Support Admin")).setup();
        RecyclerView bubbles = chat.get().findViewById(R.id.chatRecyclerView);
        LinearLayoutManager layout = (LinearLayoutManager) bubbles.getLayoutManager();
        // The first poll leaves the newest message visible at the bottom.
        until("first poll at the newest", () -> layout.findLastVisibleItemPosition() == held - 1);
        // Threads are counted after the first poll, so only the restart below is measured.
        long threads = volleyThreads();

        chat.pause().stop().restart().start().resume();
        // Scrolls far past the top so the first item is at the top, as a reader going back would.
        bubbles.scrollBy(0, -100_000);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.post("api/messages", new JSONObject().put("message", "Ref TRX42").put("receiver_id", 9001), token);
        // Five seconds for the next poll, after which the count grows by the new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        until("the next poll", () -> bubbles.getAdapter().getItemCount() == held + 1);
        // Two more seconds let any scroll the rebuild posts run before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The reader is still at the top: the rebuild did not jump to the newest message.
        assertEquals(0, layout.findFirstVisibleItemPosition());
        assertEquals(threads, volleyThreads());
    }

    /**
     * Each check first advances the main looper by 100 ms, so delayed posts and the poll timer
     * fire while waitFor repeats.
     */
    private static void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** What a list shows, row by row: a chat bubble as "sent: …"/"received: …" by its side, else the row's name. */
    private static List<String> rows(RecyclerView rv) {
        // Forces a 1080-by-1920 layout so child views exist; only rows that fit in that height are
        // returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // A row with tvMessage is a chat bubble; any other row is read through nameTv.
            TextView bubble = row.findViewById(R.id.tvMessage);
            if (bubble == null) {
                out.add(((TextView) row.findViewById(R.id.nameTv)).getText().toString());
            } else {
                // The side comes from the row's gravity: END means sent, anything else received;
                // the mask keeps only the start/end part.
                boolean end = (((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
                out.add((end ? "sent: " : "received: ") + bubble.getText());
            }
        }
        return out;
    }
}
