package love.waiter.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.UserInfoStorage;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the host gives the app under Robolectric: the server replacement (stubs/server), started
 * once per JVM on a free port before the app reads waiter.server and stopped with the JVM, and a
 * signed package, as an installed app has.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts node stubs/server/server.js unless this JVM already did; returns its address. */
    public static synchronized String start() {
        String running = System.getProperty(WaiterApi.SERVER_PROPERTY);
        if (running != null) {
            return running;
        }
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs/server"))
                    .redirectErrorStream(true).redirectOutput(new File("target/server.log"));
            builder.environment().put("PORT", String.valueOf(port));
            Process process = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long deadline = System.currentTimeMillis() + 20_000;
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("The server replacement did not start, see target/server.log");
                    }
                    Thread.sleep(100);
                }
            }
            String address = "http://127.0.0.1:" + port;
            System.setProperty(WaiterApi.SERVER_PROPERTY, address);
            return address;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the server out of the app's reach, as with no network, or back in it; the clients made
     * from then on go there.
     */
    public static void offline(boolean off) {
        String up = System.getProperty("waiter.server.up", start());
        System.setProperty("waiter.server.up", up);
        System.setProperty(WaiterApi.SERVER_PROPERTY, off ? "http://127.0.0.1:1" : up);
        org.robolectric.util.ReflectionHelpers.setStaticField(WaiterApi.class, "instance", null);
    }

    /** Before each test: the server in reach with the seeded data back; a signed package and a device id, as a device has. */
    public static void prepare() {
        offline(false);
        call("POST", "/api/reset", null);
        started.clear();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01})};
        // View animations run frame by frame over time, as on a device (not all at once).
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A device has one application per process; here each test has its own, so the view
        // models' shared factory must not keep an earlier test's.
        try {
            java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs in a phone number as the app's sign-in does (server token, then stored in
     * UserInfoStorage and MyApplication); returns the user's id.
     */
    public static String signIn(String phoneNumber) {
        try {
            JSONObject token = new JSONObject(call("POST", "/api/auth/phone", "{\"token\":\"phone-v1:" + phoneNumber + "\"}"));
            MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
            UserInfoStorage.getInstance(app).setAccessToken(token.getString("id"));
            UserInfoStorage.getInstance(app).setUserId(token.getString("userId"));
            app.setAccessToken(token.getString("id"));
            app.setUserId(token.getString("userId"));
            return token.getString("userId");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A route of the server, for setting up or reading back what it holds; returns the body. */
    public static String call(String method, String path, String body) {
        okhttp3.RequestBody content = body == null ? (method.equals("GET") ? null : okhttp3.RequestBody.create(null, new byte[0]))
                : okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), body);
        okhttp3.Request request = new okhttp3.Request.Builder().url(start() + path).method(method, content).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(method + " " + path + ": " + response.code() + " " + text);
            }
            return text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed-in user as the server holds it (GET users/{id} with the app's token). */
    public static JSONObject user(String filter) {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        try {
            String query = "?access_token=" + app.getAccessToken()
                    + (filter == null ? "" : "&filter=" + java.net.URLEncoder.encode(filter, "UTF-8"));
            return new JSONObject(call("GET", "/api/users/" + app.getCurrentUserId() + query, null));
        } catch (org.json.JSONException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screens the app started and a test has not looked at yet, oldest first. */
    private static final java.util.ArrayDeque<android.content.Intent> started = new java.util.ArrayDeque<>();

    /** The oldest screen of its own (permission prompts aside) the app started and no test took yet, or null. */
    public static android.content.Intent pendingScreen() {
        java.util.List<android.content.Intent> newest = new java.util.ArrayList<>();
        android.content.Intent next;
        // Robolectric hands the started intents newest first.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            newest.add(0, next);
        }
        for (android.content.Intent intent : newest) {
            if (intent.getComponent() != null) {
                started.add(intent);
            }
        }
        return started.poll();
    }

    /** Runs the main looper until the app starts a screen of its own, 10 s at most; returns its intent. */
    public static android.content.Intent nextScreen() {
        android.content.Intent[] found = new android.content.Intent[1];
        await(() -> (found[0] = pendingScreen()) != null);
        return found[0];
    }

    /** Creates, starts and resumes the screen an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> T open(android.content.Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = org.robolectric.Robolectric.buildActivity(cls, intent).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends android.app.Activity> T open(Class<T> cls) {
        return open(new android.content.Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Runs the main looper until the condition holds (the server's answers arrive there), 10 s at most. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            // Time passes on the device too: layouts, animations and delayed work run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
