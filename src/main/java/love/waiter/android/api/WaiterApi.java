package love.waiter.android.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import love.waiter.android.services.WaiterService;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one client of the Waiter server. Its address is the system property "waiter.server"
 * (default http://127.0.0.1:3000); the REST API is under /api/.
 */
public class WaiterApi {

    public static final String SERVER_PROPERTY = "waiter.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:3000";
    /** The server's date format: ISO-8601 in UTC, e.g. 2026-01-31T14:05:09.123Z. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static WaiterApi instance;

    private final WaiterService client;

    private WaiterApi() {
        // JSON null is sent as such: the editors clear a field with it.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(Date.class, new UtcDateAdapter().nullSafe())
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getServerUrl() + "/api/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Retrofit only picks the main thread by itself on Dalvik; the screens' callbacks
                // touch views, so say it.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        client = retrofit.create(WaiterService.class);
    }

    public static synchronized WaiterApi getInstance() {
        if (instance == null) {
            instance = new WaiterApi();
        }
        return instance;
    }

    public WaiterService getClient() {
        return client;
    }

    /** The server's address, without a trailing slash. */
    public static String getServerUrl() {
        return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER).replaceAll("/+$", "");
    }

    private static class UtcDateAdapter extends TypeAdapter<Date> {
        private SimpleDateFormat format() {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(format().format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String text = in.nextString();
            try {
                return format().parse(text);
            } catch (ParseException e) {
                throw new JsonParseException("Not a date: " + text, e);
            }
        }
    }
}
