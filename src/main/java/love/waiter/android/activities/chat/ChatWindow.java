/*
 * Runs a one-to-one chat screen between the signed-in user and one other user over a Socket.IO
 * connection, with paged history, live messages and a typing indicator. onResume registers the
 * socket listeners and connects. onConnect then emits "authentication", and onAuthenticated
 * requests the first history page and enables input, sending and typing events. Incoming "chat
 * message" payloads pass through onNewMessage, which merges them into the data list shared with
 * ChatMessageAdapter, drops duplicates and keeps older entries at the front. Scrolling near the
 * top requests the next page by raising skip by limit. onPause, onDestroy and onBackPressed
 * disconnect the socket and remove listeners.
 */
package love.waiter.android.activities.chat;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.ProfilCloe;
import love.waiter.android.R;
import love.waiter.android.activities.infos.Profil;
import love.waiter.android.adapters.ChatMessageAdapter;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.EndlessRecyclerViewScrollListener;
import love.waiter.android.dto.ChatMessage;
import love.waiter.android.fragments.suggestions.ChoicePageModel;
import love.waiter.android.services.WaiterService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWindow extends AppCompatActivity {
    private static final String TAG = ChatWindow.class.getSimpleName();
    /**
     * Milliseconds the other user's typing row stays visible after their last "typing" event; each
     * new event restarts this delay rather than adding to it.
     */
    private static final int TIME_TO_DISPLAY_TYPING = 10000;
    private ChatMessageAdapter adapter;
    /**
     * Same list instance the adapter renders, so changing it and then calling notifyDataSetChanged
     * is what updates the screen; every change here runs on the main thread (runOnUiThread, the
     * main-looper handler or lifecycle callbacks). Ordered oldest first, and it may end with a
     * placeholder whose message is "typing".
     */
    private ArrayList<ChatMessage> data = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    ImageView sendMessagebtn;
    private String senderToken,senderId, dstId, email;
    private String dstPhoto;
    private String myPhoto;
    private View rootView;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * skip is the offset of the last requested history page, limit its size, pos the scroll target
     * after an older page, and totalMessage the server's count. With limit 20 and totalMessage 55,
     * pages are requested at skip 0, 20 and 40; at 40 the check 40 + 20 < 55 fails, so paging
     * stops.
     */
    private int skip=0, limit=20, pos=5, totalMessage = 0;
    /**
     * isLoading blocks a second page request until an entry for this conversation arrives;
     * firstLoad is set in onResume and cleared after the first batch, so scroll events while the
     * first page renders do not request page two.
     */
    private boolean isLoading = false, firstLoad;
    Handler myHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last emitted "typing" event; null means the next keystroke emits one at once.
     */
    private Date lastSendTyping;
    long diffInMs = 4001;
    /**
     * Removes the current typing row; kept in a field so a repeated typing event can cancel it and
     * post it again.
     */
    private Runnable runnable;
    /**
     * Becomes true once sendMessage runs, and is handed to Main on back navigation.
     */
    private Boolean needUpdateOnResume = false;

    private WaiterService client = WaiterApi.getInstance().getClient();

    {
        // The mSocket declaration below has no initializer, so the socket built in this block is
        // kept; if the server URL is not a valid URI the exception is logged and mSocket stays
        // null.
        try {
            IO.Options options = new IO.Options();
            // Automatic reconnection waits 1 s before the first retry and backs off to at most 5 s
            // between retries.
            options.reconnection = true;
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 5000;
            options.reconnectionAttempts = 0;

            mSocket = IO.socket(WaiterApi.getServerUrl(), options);
        } catch (URISyntaxException e) {
            Log.d("socketError", e.getStackTrace().toString());
        }
    }
    private Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(ChatWindow.this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        // Emoji support is initialised with the bundled font before the layout is inflated.
        EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
        EmojiCompat.init(config);
        // Inflated by hand so setupToolbar and the lookups below can use rootView before
        // setContentView runs at the end of this method.
        this.rootView = getLayoutInflater().inflate(R.layout.chat_window, null);
        // Send stays disabled until a history batch arrives or the user types text.
        rootView.findViewById(R.id.sendMessage).setEnabled(false);

        this.senderId = ((MyApplication) getApplication()).getCurrentUserId();
        this.senderToken = ((MyApplication) getApplication()).getAccessToken();

        Intent intent = getIntent();
        String firstname = intent.getStringExtra("firstname");
        email = intent.getStringExtra("email");
        if (firstname != null) {
            // Capitalises only the first letter, so "alice" becomes "Alice"; firstname must be
            // non-empty, since substring(0, 1) throws on an empty string.
            setupToolbar(firstname.substring(0, 1).toUpperCase() + firstname.substring(1), email);
        } else {
            setupToolbar("", email);
        }
        this.dstId = intent.getStringExtra("userId");
        this.dstPhoto = intent.getStringExtra("dstPhoto");
        this.myPhoto = intent.getStringExtra("myPhoto");
        sendMessagebtn = rootView.findViewById(R.id.sendMessage);

        ImageView profil_ico = rootView.findViewById(R.id.profil_ico);
        profil_ico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // One fixed email address opens ProfilCloe, any other or a null email opens
                // Profil; the toolbar title and profile image handlers in setupToolbar build the
                // same intent.
                if (email != null && email.equals("assistant@chat.example")) {
                    intent = new Intent(ChatWindow.this,  ProfilCloe.class);
                } else {
                    intent = new Intent(ChatWindow.this,  Profil.class);
                }
                intent.putExtra("userId", dstId);
                intent.putExtra("from", "chatWindow");
                intent.putExtra("isMatch", true);
                intent.putExtra("geoloc", getIntent().getBooleanExtra("geoloc", false));
                startActivity(intent);
            }
        });

        // Photo URLs are rewritten before loading: a "180x180" size becomes "560x560"
        // (".../p_180x180.jpg" to ".../p_560x560.jpg"), a "chat_profil_without" name loses its
        // "chat_" prefix, others load unchanged. dstPhoto must be non-null here.
        if (dstPhoto.contains("180x180")) {
            Glide
                    .with(this)
                    .load(dstPhoto.replace("180x180", "560x560"))
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.profil_without_photo_woman_background)
                    .into((ImageView) rootView.findViewById(R.id.profile_image));
        }
        else if (dstPhoto.contains("chat_profil_without")) {
            Glide
                    .with(this)
                    .load(dstPhoto.replace("chat_", ""))
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.profil_without_photo_woman_background)
                    .into((ImageView) rootView.findViewById(R.id.profile_image));
        }
        else {
            Glide
                    .with(this)
                    .load(dstPhoto)
                    .apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.profil_without_photo_woman_background)
                    .into((ImageView) rootView.findViewById(R.id.profile_image));
        }

        // The string resource takes two format arguments: the uppercased first letter and the rest
        // of the name.
        if (firstname != null) {
            ((TextView) rootView.findViewById(R.id.dstFirstname)).setText(getString(R.string.get_to_know, firstname.substring(0, 1).toUpperCase(), firstname.substring(1)));
        }

        RecyclerView rv = rootView.findViewById(R.id.chatMessages);
        linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors the list to the bottom, where the newest message sits.
        linearLayoutManager.setStackFromEnd(true);
        rv.setLayoutManager(linearLayoutManager);
        // The adapter receives the data list itself, not a copy made here, plus display options
        // read from the intent extras.
        adapter = new ChatMessageAdapter(
            ChatWindow.this,
            data,
            this.myPhoto,
            intent.getBooleanExtra("shouldShowSelfieLink", false),
            intent.getStringExtra("myFirstname"),
            intent.getBooleanExtra("isVip", false),
            intent.getIntExtra("availableTips", 0)
        );
        rv.setAdapter(adapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int totalItemCount = data.size();
                if (!isLoading) {
                    Log.d(TAG, "linearLayoutManager.findLastCompletelyVisibleItemPosition()=" + layoutManager.findLastCompletelyVisibleItemPosition());
                    Log.d(TAG, "linearLayoutManager.findFirstCompletelyVisibleItemPosition()=" + layoutManager.findFirstCompletelyVisibleItemPosition());
                    if ( layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() <= 1
                        && !firstLoad && skip + limit < totalMessage ) {
                        skip = skip + limit;
                        loadData(ChatWindow.this.senderId, ChatWindow.this.dstId, limit, skip);
                        // Set right after the emit, before onScrolled can fire again, so one
                        // scroll gesture requests only one page.
                        isLoading = true;
                    }
                }
            }
        });
        ((EditText) rootView.findViewById(R.id.messageToSend))
            .setHint(R.string.connecting);
        ((EditText) rootView.findViewById(R.id.messageToSend))
            .setHintTextColor(ContextCompat.getColor(this,R.color.waiter_pink_2));
        // The input stays disabled, with a "connecting" hint in pink, until onAuthenticated
        // replaces the hint and enables it.
        rootView.findViewById(R.id.messageToSend).setEnabled(false);
        // For a conversation that already has messages, the intro views (hearts, large photo,
        // name) are hidden at once; onNewMessage also hides them when the first batch arrives.
        if (getIntent().getBooleanExtra("hasMessage", false)) {
            rootView.findViewById(R.id.trois_coeurs).setVisibility(View.GONE);
            rootView.findViewById(R.id.profile_image).setVisibility(View.GONE);
            rootView.findViewById(R.id.dstFirstname).setVisibility(View.GONE);
        }
        this.setContentView(rootView);
    }

    /**
     * Needs rootView already inflated, since the toolbar is looked up in it before the content
     * view is set.
     */
    private void setupToolbar(String name, String email) {
        Toolbar toolbar = rootView.findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        TextView title = toolbar.findViewById(R.id.toolbar_title);
        // The custom font is loaded from the app assets on each call.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf");
        title.setTypeface(typeface);

        title.setText(name);//set the custom title
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (email != null && email.equals("assistant@chat.example")) {
                    intent = new Intent(ChatWindow.this,  ProfilCloe.class);
                } else {
                    intent = new Intent(ChatWindow.this,  Profil.class);
                }
                intent.putExtra("userId", dstId);
                intent.putExtra("from", "chatWindow");
                intent.putExtra("isMatch", true);
                intent.putExtra("geoloc", getIntent().getBooleanExtra("geoloc", false));
                startActivity(intent);
            }
        });
        ImageView profile_image = rootView.findViewById(R.id.profile_image);
        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (email != null && email.equals("assistant@chat.example")) {
                    intent = new Intent(ChatWindow.this,  ProfilCloe.class);
                } else {
                    intent = new Intent(ChatWindow.this,  Profil.class);
                }
                intent.putExtra("userId", dstId);
                intent.putExtra("from", "chatWindow");
                intent.putExtra("isMatch", true);
                intent.putExtra("geoloc", getIntent().getBooleanExtra("geoloc", false));
                startActivity(intent);
            }
        });
        // The up arrow ends in onOptionsItemSelected, which runs onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Emits a history request with sender id, other user's id, page size and offset; nothing is
     * read back here, and onNewMessage, the listener for "chat message", is the only place history
     * entries are added to data.
     */
    private void loadData(String senderId, String destId, int limit, int skip) {
        mSocket.emit("user_name", senderId, destId, limit, skip);
    }

    /**
     * Handles a "chat message" payload: a JSONObject with a "discussion" array and a "total"
     * count, processed on the UI thread because it changes views and the adapter's list.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Active le bouton d'envoi lorsque je charge un historique de message
                    ChatWindow.this.sendMessagebtn.setEnabled(true);
                    if (rootView.findViewById(R.id.trois_coeurs) != null) {
                        rootView.findViewById(R.id.trois_coeurs).setVisibility(View.GONE);
                    }
                    if (rootView.findViewById(R.id.profile_image) != null) {
                        rootView.findViewById(R.id.profile_image).setVisibility(View.GONE);
                    }
                    if (rootView.findViewById(R.id.dstFirstname) != null) {
                        rootView.findViewById(R.id.dstFirstname).setVisibility(View.GONE);
                    }

                    JSONArray discussion = new JSONArray();
                    Log.d("CHAT_DEBUG", "  == " + args[0]);
                    JSONObject response = (JSONObject) args[0];
                      try {
                        discussion = response.getJSONArray("discussion");
                      } catch (JSONException e) {
                          e.printStackTrace();
                      }
                    int total = 0;
                    try {
                        total = response.getInt("total");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A payload with total 0 but entries counts as live messages and adds to the
                    // count; any other payload replaces it. Example: history with total 42 sets
                    // 42, then a live payload with one entry and total 0 makes 43.
                    if (total == 0 && discussion.length() > 0) {
                        totalMessage += discussion.length();
                    } else {
                        totalMessage = total;
                    }
                    for (int i = 0; i < discussion.length(); i++) {
                        JSONObject arrayObj = null;
                        try {
                            arrayObj = discussion.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            String id = arrayObj.getString("sender_id");
                            // La condition suivante est nécessaire car je ne filtre pas la récéption de message venant d'autres utilisateurs
                            if (id.equals(ChatWindow.this.dstId) || id.equals(ChatWindow.this.senderId)) {
                                String msg = arrayObj.getString("msg");
                                String date = arrayObj.getString("date_sent");
                                // Dates must match the pattern with milliseconds and a literal Z
                                // and are read as UTC; a date without milliseconds throws
                                // ParseException, which ends the batch.
                                SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date dateSent = inputDateFormat.parse(date);
                                // The user's own photo gets a fixed URL prefix; the other user's
                                // photo is used as received.
                                String photo = "https://chat.example" + ChatWindow.this.myPhoto;

                                if (!id.equals(ChatWindow.this.senderId)) {
                                    photo = ChatWindow.this.dstPhoto;
                                    // A real message from the other user replaces their typing
                                    // row, so a trailing placeholder is removed before the new
                                    // entry is placed.
                                    if (!data.isEmpty() && data.get(data.size() - 1).getMessage().equals("typing")) {
                                        data.remove(data.size() - 1);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                ChatMessage chat = new ChatMessage(
                                    id,
                                    msg,
                                    dateSent==null?new Date():dateSent,
                                    photo,
                                    ChatWindow.this.email
                                );

                                // Entries with the same sender and timestamp as one already listed
                                // are skipped, so a page or live message delivered twice appears
                                // once.
                                if (isNewMessage(chat)) {
                                    if(data.isEmpty()) {
                                        data.add(chat);
                                    }
                                    else {
                                        ChatMessage lastItem = data.get(data.size() - 1);
                                        ChatMessage firstItem = data.get(0);
                                        boolean isTyping = lastItem.getMessage().equals("typing");
                                        // An entry older than the first item goes to the front;
                                        // otherwise it is appended, or placed just before a
                                        // trailing typing row so that row stays last. Example: [A
                                        // 10:00, B 10:05, typing] plus C 10:06 gives [A, B, C,
                                        // typing].
                                        if (chat.getDate().before(firstItem.getDate())) {
                                            data.add(0, chat);
                                        } else if (isTyping) {
                                            data.add(data.size()- 1, chat);
                                        } else {
                                            data.add(chat);
                                        }
                                    }
                                }

                                // Runs for every entry from this conversation, duplicates
                                // included, so any such entry ends the loading state for paging.
                                adapter.notifyDataSetChanged();
                                isLoading = false;
                            } else {
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // On the first page, and for a new message (total 0), this jumps to the newest
                    // message. For older pages it jumps to pos, which grows by limit each time: 5,
                    // 25, 45.
                    firstLoad = false;
                    if (skip == 0 || total == 0) {
                        linearLayoutManager.scrollToPosition(data.size() - 1);
                    }
                    else {
                        linearLayoutManager.scrollToPosition(pos);
                        pos = pos + limit;
                    }
                }
            });
        }
    };

    /**
     * Shows a placeholder row with message "typing" for the other user, ignoring typing events
     * from anyone else, and removes it TIME_TO_DISPLAY_TYPING after the last event.
     */
    private Emitter.Listener typing = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean isDestinationId;
                    JSONObject response = (JSONObject) args[0];
                    try {
                        isDestinationId = response.getString("sender_id").equals(ChatWindow.this.dstId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // La condition suivante est nécessaire car je ne filtre pas la récéption de message venant d'autres utilisateurs
                    if (!isDestinationId) {
                        return;
                    }

                    final ChatMessage chatMessage = new ChatMessage(
                        ChatWindow.this.dstId,
                        "typing",
                        new Date(),
                        ChatWindow.this.dstPhoto,
                        null
                    );
                    // Je regarde d'abord s'il y a déjà le loader en l'affichage
                    if (data.size() != 0 && data.get(data.size() - 1).getMessage().equals("typing")) {
                        Log.d(TAG, "already typing");
                        // Je cancel l'ancien timer
                        myHandler.removeCallbacks(runnable);
                        // Je remet le timer à TIME_TO_DISPLAY_TYPING
                        myHandler.postDelayed(runnable, TIME_TO_DISPLAY_TYPING);
                    } else {
                        // Il n'y a pas encore le loader, on l'affiche
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                // List.remove(Object) leaves the list unchanged when no matching
                                // row remains, as when onNewMessage already removed the
                                // placeholder.
                                data.remove(chatMessage);
                                adapter.notifyDataSetChanged();
                                linearLayoutManager.scrollToPosition(data.size() - 1);
                            }
                        };
                        data.add(chatMessage);
                        adapter.notifyDataSetChanged();
                        linearLayoutManager.scrollToPosition(data.size() - 1);
                        myHandler.postDelayed(runnable, TIME_TO_DISPLAY_TYPING);
                    }
                }
            });
        }
    };

    /**
     * Once the socket connects, sends the access token, user id and other user's id as
     * "authentication"; onAuthenticated, registered for "authenticated", continues the setup.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "connect");
                    // This local data shadows the message list field; it is only the
                    // authentication payload.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", senderToken);
                        data.put("userId", senderId);
                        data.put("dstId", dstId);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getStackTrace().toString());
                    }
                    Log.d(TAG, "authentication userId=" + senderId + " dstId=" + dstId);
                    mSocket.emit("authentication", data);
                }
            });
        }
    };

    /* ---- RECONNECTION EVENTS -----------------------------------------------------------------*/

    private Emitter.Listener onReconnectAttempt = new Emitter.Listener() {

        // The reconnection listeners below only log; onResume registers them and onPause removes
        // them.
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "onReconnectAttempt");
                }
            });
        }
    };

    private Emitter.Listener onReconnect = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "onReconnect");
                }
            });
        }
    };

    private Emitter.Listener onReconnecting = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "onReconnecting");
                }
            });
        }
    };

    private Emitter.Listener onReconnectError = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "onReconnectError");
                }
            });
        }
    };

    private Emitter.Listener onReconnectFailed = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "onReconnectFailed");
                }
            });
        }
    };
    private Emitter.Listener onAuthenticated = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Runs on every authentication, including after each onResume, so history is
                    // requested again from skip, which onResume has reset to 0.
                    Log.d(TAG, "Authenticated");
                    loadData(ChatWindow.this.senderId, ChatWindow.this.dstId, limit, skip);
                    ((EditText) rootView.findViewById(R.id.messageToSend)).setHint(ChatWindow.this.getString(R.string.your_message));
                    ((EditText) rootView.findViewById(R.id.messageToSend)).setHintTextColor((ContextCompat.getColor(ChatWindow.this,R.color.waiter_black)));
                    // The input is enabled only now, so no text or typing events go out before the
                    // socket is authenticated.
                    rootView.findViewById(R.id.messageToSend).setEnabled(true);
                    ((EditText) rootView.findViewById(R.id.messageToSend)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // IME_NULL with ACTION_DOWN is the Enter key pressed on a hardware or
                            // IME key event. Returning true stops the Enter from reaching other
                            // listeners.
                            if ((actionId == EditorInfo.IME_NULL) &&(event.getAction()==KeyEvent.ACTION_DOWN)) {
                                // Sends only while the socket is connected; otherwise a short
                                // toast reports it and the text stays in the field.
                                if (mSocket.connected()) {
                                    sendMessage(v);
                                } else {
                                    Toast.makeText(ChatWindow.this, ChatWindow.this.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                                }
                                return true; // consume.
                            }
                            return false; // pass on to other listeners.
                        }
                    });
                    sendMessagebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mSocket.connected()) {
                                sendMessage(view);
                            } else {
                                Toast.makeText(ChatWindow.this, ChatWindow.this.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                   ((EditText) rootView.findViewById(R.id.messageToSend)).addTextChangedListener(new TextWatcher(){
                         @Override
                         public void afterTextChanged(Editable s) {
                         }
                         @Override
                         public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                         }
                         @Override
                         public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Date now = new Date();
                            // Non-empty text enables send and emits "typing" only when more than 4
                            // whole seconds have passed since the last one: toSeconds truncates,
                            // so 4999 ms gives 4 and sends nothing, while 5000 ms gives 5 and
                            // sends.
                            if (s.length() != 0 && s != null) {
                                sendMessagebtn.setEnabled(true);
                                if (lastSendTyping != null) {
                                    diffInMs = now.getTime() - lastSendTyping.getTime();
                                }
                                if (lastSendTyping == null || (TimeUnit.MILLISECONDS.toSeconds(diffInMs)) > 4) {
                                    lastSendTyping = now;
                                    JsonObject typingJson = new JsonObject();
                                    typingJson.addProperty("sender_id", ChatWindow.this.senderId);
                                    typingJson.addProperty("receiver_id", ChatWindow.this.dstId);
                                    Object[] typingData = new Object[1];
                                    typingData[0] = typingJson;
                                    mSocket.emit("typing", typingData);
                                }
                            } else {
                                // Empty text, such as after the field is cleared on a successful
                                // send, disables the send button.
                                sendMessagebtn.setEnabled(false);
                            }
                        }
                    });
                }

                // Marks the session for a refresh on return, ignores empty text and disables send
                // until the acknowledgement or timeout. The text is not added to data here; it
                // appears only when a "chat message" payload delivers it.
                private void sendMessage(View view) {
                    ChatWindow.this.needUpdateOnResume = true;
                    final EditText messageEdit = rootView.findViewById(R.id.messageToSend);
                    String message = messageEdit.getText().toString();

                    if (message.length() == 0) {
                        return;
                    }
                    sendMessagebtn.setEnabled(false);
                    JsonObject sendTextMessage = new JsonObject();
                    sendTextMessage.addProperty("sender_id", ChatWindow.this.senderId);
                    sendTextMessage.addProperty("msg", message);
                    sendTextMessage.addProperty("receiver_id", ChatWindow.this.dstId);
                    Object[] textMsgData = new Object[2];
                    textMsgData[0] = sendTextMessage;
                    // Passed as the last emit argument, so Socket.IO treats it as the
                    // acknowledgement callback. "No Ack" re-enables send and shows a toast; "true"
                    // cancels the timer, clears lastSendTyping so the next keystroke emits typing
                    // at once, and empties the field. Any other reply leaves send disabled until
                    // the text changes.
                    textMsgData[1] = new AckWithTimeOut(10000) {
                        @Override
                        public void call(Object... args) {
                            if(args != null){
                                if (args[0].toString().equalsIgnoreCase("No Ack")) {
                                    Log.d("ACK_SOCKET", "AckWithTimeOut : " + args[0].toString());
                                    // Ack callbacks can arrive off the main thread, so view
                                    // changes are posted to the UI thread.
                                    ChatWindow.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatWindow.this.sendMessagebtn.setEnabled(true);
                                            Toast.makeText(ChatWindow.this, ChatWindow.this.getString(R.string.message_not_sent), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else if (args[0].toString().equalsIgnoreCase("true")) {
                                    cancelTimer();
                                    Log.d("ACK_SOCKET", "AckWithTimeOut : " + args[0].toString());
                                    ChatWindow.this.lastSendTyping = null;
                                    ChatWindow.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatWindow.this.sendMessagebtn.setEnabled(true);
                                            messageEdit.setText("");
                                        }
                                    });
                                }
                            }
                        }
                    };


                    // The payload carries sender id, text and receiver id as a Gson JsonObject,
                    // followed by the ack callback.
                    mSocket.emit("chat message", textMsgData);
                }
            });
        }
    };

    /* ---- ACTIVITY LIFECYCLE ------------------------------------------------------------------*/

    @Override
    public void onDestroy() {
        // Disconnects and closes the socket, removing the message, connect and authentication
        // listeners first.
        super.onDestroy();

        mSocket.disconnect();
        mSocket.off("chat message", onNewMessage);
        mSocket.off("connect", onConnect);
        mSocket.off("authenticated", onAuthenticated);
        mSocket.close();
    }

    @Override
    protected void onPause() {
        // Disconnects and removes every listener onResume adds, so the next onResume, which
        // registers them again, does not double them.
        super.onPause();
        mSocket.disconnect();
        mSocket.off("chat message", onNewMessage);
        mSocket.off("connect", onConnect);
        mSocket.off("authenticated", onAuthenticated);
        // onResume registers these again.
        mSocket.off("typing", typing);
        mSocket.off("reconnect", onReconnect);
        mSocket.off("reconnect_attempt", onReconnectAttempt);
        mSocket.off("reconnecting", onReconnecting);
        mSocket.off("reconnect_error", onReconnectError);
        mSocket.off("reconnect_failed", onReconnectFailed);
        mSocket.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration and reset happen only when the socket is not connected.
        if (!mSocket.connected()) {
            // The list is emptied because onAuthenticated reloads history after reconnecting,
            // from the newest page again. Nothing runs if the socket is still connected.
            data.clear();
            adapter.notifyDataSetChanged();
            skip = 0;
            // Scroll target and first-load guard go back to their starting values together with
            // skip, matching the emptied list.
            pos = 5;
            firstLoad = true;
            mSocket.on("chat message", onNewMessage);
            mSocket.on("connect", onConnect);
            mSocket.on("authenticated", onAuthenticated);
            mSocket.on("typing", typing);
            mSocket.on("reconnect", onReconnect);
            mSocket.on("reconnect_attempt", onReconnectAttempt);
            mSocket.on("reconnecting", onReconnecting);
            mSocket.on("reconnect_error", onReconnectError);
            mSocket.on("reconnect_failed", onReconnectFailed);

            // Listeners are attached before connecting so the "connect" event reaches onConnect,
            // which starts authentication and then history loading.
            mSocket.connect();
        }
    }


    /* ---- OTHER METHODS -----------------------------------------------------------------------*/

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        onBackPressed();
        return true;
    }

    /**
     * Replaces the default back behaviour: it reopens Main on its messaging fragment with
     * CLEAR_TOP, then tears down the socket and finishes this activity.
     */
    public void onBackPressed() {
        Intent intent = new Intent(ChatWindow.this, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // We go to the chat fragment
        intent.putExtra("fragment", "MessagingFragment");
        // Coming from "ChooseResultMatch" always asks Main to refresh; otherwise a refresh is
        // requested only if sendMessage ran in this session.
        if (getIntent().getStringExtra("referer") != null && getIntent().getStringExtra("referer").equals("ChooseResultMatch")) {
            intent.putExtra("needUpdateOnResume", true);
            startActivityForResult(intent, ChoicePageModel.VIEW_PROFILE.intValue());
        } else {
            intent.putExtra("needUpdateOnResume", needUpdateOnResume);
            startActivityForResult(intent, ChoicePageModel.VIEW_PROFILE.intValue());
        }

        // The socket is torn down here as well because finish follows immediately.
        mSocket.disconnect();
        mSocket.off("chat message", onNewMessage);
        mSocket.off("connect", onConnect);
        mSocket.off("authenticated", onAuthenticated);
        mSocket.close();
        finish();
    }

    /**
     * Linear scan of data comparing user id and exact timestamp; two distinct messages from one
     * sender with the same millisecond count as one. With 40 listed items, each incoming entry
     * costs up to 40 comparisons.
     */
    private boolean isNewMessage(ChatMessage msg) {
        for (ChatMessage message : data) {
            if (message.getUserId().equals(msg.getUserId()) && message.getDate().equals(msg.getDate())) {
                return false;
            }
        }
        return true;
    }
}
