/*
 * Drives the chat screen under Robolectric against the app's test server. Each test signs in,
 * reaches the chat by tapping a match row in the messaging list, then checks what the screen shows
 * and sends. A second socket.io client, opened by hugoConnects, plays the other side by emitting
 * the "chat message" and "typing" events. The fields controller and chat are set by open, or
 * directly in a test, and read by the row and input helpers, so a screen must be built before
 * those helpers are called. tearDown closes the second socket when a test opened one.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.socket.client.IO;
import io.socket.client.Socket;
import love.waiter.android.activities.chat.ChatWindow;
import love.waiter.android.activities.infos.Profil;

/** The chat between Alice and her match Hugo (22 messages), through the server's socket.io. */
@RunWith(WaiterTestRunner.class)
public class ChatTest {

    /**
     * Kept after the screen is built so tests can pause and resume it later and check reconnection
     * and reloading.
     */
    private ActivityController<ChatWindow> controller;
    private ChatWindow chat;
    /**
     * Stays null unless hugoConnects ran; tearDown closes it so no second session outlives its
     * test.
     */
    private Socket hugo;

    @Before
    public void setUp() {
        AppHost.prepare();
        // Every test starts signed in as this account; a test that needs another one calls signIn
        // again.
        AppHost.signIn("+33600000001");
    }

    @After
    public void tearDown() {
        if (hugo != null) {
            hugo.close();
        }
    }

    /** Main on messaging, and a tap on a match: the chat's intent. */
    private static Intent chatWith(String firstname) {
        // Opens Main on the messaging fragment, then repeatedly clicks every row whose firstname
        // matches, until AppHost.pendingScreen reports a started screen. Repeating covers rows
        // that are not bound yet. The intent is returned rather than started, so callers can add
        // extras before building the chat.
        Main main = AppHost.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Main.class)
                .putExtra("fragment", Main.MESSAGING));
        RecyclerView matches = main.findViewById(R.id.matchesList);
        // A one-element array, because the lambda may only write into an effectively final local.
        Intent[] chat = new Intent[1];
        AppHost.await(() -> {
            for (int i = 0; i < matches.getChildCount(); i++) {
                if (((TextView) matches.getChildAt(i).findViewById(R.id.matchFirstname)).getText().toString().equals(firstname)) {
                    matches.getChildAt(i).performClick();
                }
            }
            // The assignment both keeps the intent and ends the wait as soon as it is non-null.
            return (chat[0] = AppHost.pendingScreen()) != null;
        });
        return chat[0];
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume. visible() attaches the window so the RecyclerView
        // lays out real children.
        controller = Robolectric.buildActivity(ChatWindow.class, intent).setup().visible();
        chat = controller.get();
    }

    private RecyclerView messages() {
        return chat.findViewById(R.id.chatMessages);
    }

    private EditText input() {
        return chat.findViewById(R.id.messageToSend);
    }

    /** The text of a row of the conversation (negative: from the end), laid out first. */
    private String message(int row) {
        // A negative row counts from the end: with 21 items, row -1 is position 20.
        int position = row < 0 ? messages().getAdapter().getItemCount() + row : row;
        messages().scrollToPosition(position);
        // Scrolling only requests a layout; idling the main looper runs it, so the holder lookup
        // below finds a bound row.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = messages().findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.messageText)).getText().toString();
    }

    private void awaitRows(int count) {
        AppHost.await(() -> messages().getAdapter().getItemCount() == count);
    }

    /** Hugo's own session on the chat, from the other side. */
    private void hugoConnects() throws Exception {
        // Signs in through the phone auth endpoint and keeps the returned "id" as the token sent
        // with the authentication event.
        String token = new JSONObject(AppHost.call("POST", "/api/auth/phone", "{\"token\":\"phone-v1:+33600000006\"}")).getString("id");
        hugo = IO.socket(AppHost.start());
        boolean[] ready = new boolean[1];
        // Registered before connect so the server's answer cannot arrive before anything listens
        // for it.
        hugo.on("authenticated", args -> ready[0] = true);
        // Authentication is emitted on each connect, as user u6 talking to u1.
        hugo.on(Socket.EVENT_CONNECT, args -> {
            try {
                hugo.emit("authentication", new JSONObject().put("id", token).put("userId", "u6").put("dstId", "u1"));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
        hugo.connect();
        // Returns only once the server has answered "authenticated", so the events a test emits
        // afterwards come from an authenticated session.
        AppHost.await(() -> ready[0]);
    }

    @Test
    public void theMessagingListOpensTheChatWithWhatItNeeds() {
        Intent intent = chatWith("Hugo");
        assertEquals(ChatWindow.class.getName(), intent.getComponent().getClassName());
        assertEquals("u6", intent.getStringExtra("userId"));
        assertEquals("Hugo", intent.getStringExtra("firstname"));
        assertTrue(intent.getBooleanExtra("hasMessage", false));
        assertTrue(intent.getStringExtra("dstPhoto").startsWith("http"));
    }

    @Test
    public void theChatConnectsThenShowsTheNewestPageAndOlderOnesAbove() throws Exception {
        // Only create() runs at first, so the state before any connection can be checked: input
        // disabled and a connecting hint.
        controller = Robolectric.buildActivity(ChatWindow.class, chatWith("Hugo")).create();
        chat = controller.get();
        assertFalse(input().isEnabled());
        assertEquals(chat.getString(R.string.connecting), input().getHint().toString());
        assertEquals("Hugo", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        // Once started and resumed, the newest page of 20 rows arrives and the input becomes
        // enabled.
        controller.start().resume().visible();
        awaitRows(20);
        assertTrue(input().isEnabled());
        assertEquals(chat.getString(R.string.your_message), input().getHint().toString());
        assertEquals("Yes! See you there.", message(-1));

        // A message arrives meanwhile: the next page overlaps the shown one by a message, shown once.
        hugoConnects();
        hugo.emit("chat message", "{\"sender_id\":\"u6\",\"receiver_id\":\"u1\",\"msg\":\"Are you there?\"}");
        // The history holds 22 messages and the newest 20 are shown; the new one makes 21 rows
        // here.
        awaitRows(21);
        assertEquals("Are you there?", message(-1));
        messages().scrollToPosition(0);
        // Scrolling to the top fetches the older page. 21 shown rows plus the 2 oldest gives 23,
        // because the one message both pages share is shown once.
        awaitRows(23);
        assertEquals("Hi Alice! Happy to match with you :)", message(0));
        assertEquals("Hi Hugo! Me too", message(1));
        assertEquals("How is your week going?", message(2));
        assertEquals("Are you there?", message(-1));

        // Read from the top, a new message brings the list down to it.
        messages().scrollToPosition(0);
        // The scroll to the top is laid out before the next message arrives, so the check below
        // proves that the message moves the list.
        shadowOf(Looper.getMainLooper()).idle();
        hugo.emit("chat message", "{\"sender_id\":\"u6\",\"receiver_id\":\"u1\",\"msg\":\"Hello?\"}");
        awaitRows(24);
        LinearLayoutManager layout = (LinearLayoutManager) messages().getLayoutManager();
        // Position 23 is the 24th and newest row.
        AppHost.await(() -> layout.findLastVisibleItemPosition() == 23);

        // Away and back: the newest page again.
        controller.pause();
        // The socket is read from the private field mSocket. It disconnects off the main thread,
        // so the test waits for it.
        Socket socket = org.robolectric.util.ReflectionHelpers.getField(chat, "mSocket");
        AppHost.await(() -> !socket.connected());
        controller.resume();
        // After resume the list is rebuilt as just the newest page of 20, ending with the last
        // message received.
        AppHost.await(() -> messages().getAdapter().getItemCount() == 20 && message(-1).equals("Hello?"));
    }

    @Test
    public void aSentMessageIsAckedAndShownOnceThenBackSaysSo() {
        open(chatWith("Hugo"));
        awaitRows(20);
        input().setText("See you Thursday");
        chat.findViewById(R.id.sendMessage).performClick();
        // Both conditions are awaited together: the input clears and the row appears only after
        // the send went through.
        AppHost.await(() -> input().getText().length() == 0 && messages().getAdapter().getItemCount() == 21);
        assertEquals("See you Thursday", message(-1));
        // Enter sends too.
        input().setText("At six");
        input().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHost.await(() -> messages().getAdapter().getItemCount() == 22);
        // One more second of looper time, then the count is checked again, so a later echo of the
        // same message would show up as a 23rd row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(22, messages().getAdapter().getItemCount());

        chat.onBackPressed();
        // Back starts Main on the messaging fragment, flagged to refresh on resume.
        Intent back = AppHost.nextScreen();
        assertEquals(Main.MESSAGING, back.getStringExtra("fragment"));
        assertTrue(back.getBooleanExtra("needUpdateOnResume", false));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void withoutConnectionOrAckTheTextStays() throws Exception {
        open(chatWith("Hugo"));
        awaitRows(20);
        // The server refuses a blank message, so no true ack comes: after 10 s the text is kept.
        input().setText("   ");
        chat.findViewById(R.id.sendMessage).performClick();
        // The 15 s bound leaves room over the 10 s wait. Each pass advances both the looper clock
        // and real time by 100 ms, so the toast comes whichever clock the wait runs on.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!chat.getString(R.string.message_not_sent).equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("   ", input().getText().toString());
        // The text is kept and the send button is enabled again, so the user can retry.
        assertTrue(chat.findViewById(R.id.sendMessage).isEnabled());

        controller.pause();
        // The socket disconnects on socket.io's own thread.
        Socket socket = org.robolectric.util.ReflectionHelpers.getField(chat, "mSocket");
        AppHost.await(() -> !socket.connected());
        input().setText("Hello?");
        chat.findViewById(R.id.sendMessage).performClick();
        // With the socket down, sending reports not_connected at once, without waiting for any
        // ack.
        assertEquals(chat.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewMatchKeepsTheIntroUntilTheFirstMessage() {
        // Switches to an account whose match with the named user has no messages yet.
        AppHost.signIn("+33600000003");
        open(chatWith("Karim"));
        AppHost.await(() -> input().isEnabled());
        // The history of an empty conversation brings nothing, however long it is waited for.
        long until = System.currentTimeMillis() + 1000;
        // A full second of real time passes before checking that the intro views are still shown.
        AppHost.await(() -> System.currentTimeMillis() > until);
        for (int id : new int[]{R.id.trois_coeurs, R.id.profile_image, R.id.dstFirstname}) {
            assertEquals(android.view.View.VISIBLE, chat.findViewById(id).getVisibility());
        }
        input().setText("Hello Karim");
        chat.findViewById(R.id.sendMessage).performClick();
        // The first sent row hides the intro views.
        awaitRows(1);
        assertEquals(android.view.View.GONE, chat.findViewById(R.id.trois_coeurs).getVisibility());
    }

    @Test
    public void theMatchTypesThenWrites() throws Exception {
        open(chatWith("Hugo"));
        awaitRows(20);
        hugoConnects();
        hugo.emit("typing", "{\"sender_id\":\"u6\",\"receiver_id\":\"u1\"}");
        // The typing indicator is a row of its own, so the count goes from 20 to 21.
        awaitRows(21);
        // The indicator goes after 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(20, messages().getAdapter().getItemCount());

        hugo.emit("typing", "{\"sender_id\":\"u6\",\"receiver_id\":\"u1\"}");
        awaitRows(21);
        hugo.emit("chat message", "{\"sender_id\":\"u6\",\"receiver_id\":\"u1\",\"msg\":\"Ready!\"}");
        AppHost.await(() -> message(-1).equals("Ready!"));
        // The incoming message takes the indicator's place, so the count stays at 21 instead of
        // reaching 22.
        assertEquals(21, messages().getAdapter().getItemCount());
    }

    @Test
    public void theToolbarOpensTheMatchsProfileAndBackGoesToMessaging() {
        Intent intent = chatWith("Hugo");
        intent.putExtra("referer", "ChooseResultMatch");
        open(intent);
        // The title, the profile icon and the photo each start Profil with the same extras.
        for (int id : new int[]{R.id.toolbar_title, R.id.profil_ico, R.id.profile_image}) {
            chat.findViewById(id).performClick();
            Intent profile = AppHost.nextScreen();
            assertEquals(Profil.class.getName(), profile.getComponent().getClassName());
            assertEquals("u6", profile.getStringExtra("userId"));
            assertEquals("chatWindow", profile.getStringExtra("from"));
            assertTrue(profile.getBooleanExtra("isMatch", false));
        }
        chat.onBackPressed();
        // With that referer, back still asks the messaging list to refresh on resume.
        assertTrue(AppHost.nextScreen().getBooleanExtra("needUpdateOnResume", false));

        open(chatWith("Cloe"));
        chat.findViewById(R.id.profil_ico).performClick();
        // This match opens ProfilCloe instead of Profil.
        assertEquals(ProfilCloe.class.getName(), AppHost.nextScreen().getComponent().getClassName());
        chat.onBackPressed();
        // The default passed is true, so the assertion only passes if the extra is present and
        // false.
        assertFalse(AppHost.nextScreen().getBooleanExtra("needUpdateOnResume", true));
    }
}
