/*
 * Loads the country list from the server in the user's language and shows the names in a list.
 * Tapping a name, or the delete button when a slot is being replaced, ends the screen with a
 * result for the caller. The countries and the adapter's names are filled in the same order, so a
 * row's position picks its Country directly. returnResult builds every result, whatever the
 * choice.
 */
package love.waiter.android.activities.hobbies;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.Country;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Picks the travel country of slot "position". Without "countryId" a pick adds it (result 1);
 * with one, a pick replaces that country (result 2) and a delete button removes it (result 0).
 * The result carries "countryId", "data" ({"position":n}), "country" (the picked Country as JSON)
 * and "currentCountryId" (the country the slot held).
 */
public class MyHobbiesChooseCountry extends AppCompatActivity {

    private static final int RESULT_DELETE = 0;
    private static final int RESULT_ADD = 1;
    private static final int RESULT_UPDATE = 2;

    /**
     * Filled only by the country request, in server order, so it lines up with the adapter's rows.
     * It is empty until then, so the list has no rows to tap.
     */
    private final List<Country> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_hobbies_choose_country);
        setupToolbar();

        // Only the presence of "countryId" matters here, not its value. It decides both whether
        // delete shows and which code a pick returns.
        boolean replacing = getIntent().hasExtra("countryId");
        View delete = findViewById(R.id.deleteCountry);
        delete.setVisibility(replacing ? View.VISIBLE : View.GONE);
        // Delete passes no country, so its result carries only "data" and "currentCountryId".
        delete.setOnClickListener(v -> returnResult(RESULT_DELETE, null));

        ListView list = findViewById(R.id.countriesList);
        ArrayAdapter<String> names = new ArrayAdapter<>(this, R.layout.city_item, R.id.text1, new ArrayList<>());
        list.setAdapter(names);
        list.setOnItemClickListener((parent, view, position, id) ->
                returnResult(replacing ? RESULT_UPDATE : RESULT_ADD, countries.get(position)));

        WaiterApi.getInstance().getClient().getCountries(LocaleUtils.getLanguageCode(getResources()),
                ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<List<Country>>() {
            @Override
            public void onResponse(Call<List<Country>> call, Response<List<Country>> response) {
                // A non-2xx answer has no body; the list then stays empty and the user can only
                // leave the screen.
                if (response.body() == null) {
                    Toast.makeText(MyHobbiesChooseCountry.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                countries.addAll(response.body());
                for (Country country : countries) {
                    names.add(country.getCountryName());
                }
            }

            @Override
            public void onFailure(Call<List<Country>> call, Throwable t) {
                Toast.makeText(MyHobbiesChooseCountry.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void returnResult(int resultCode, Country picked) {
        JsonObject position = new JsonObject();
        // The slot defaults to 1 when the caller sent no "position"; for example, position 2 gives
        // the string {"position":2}.
        position.addProperty("position", getIntent().getIntExtra("position", 1));
        Intent data = new Intent();
        data.putExtra("data", position.toString());
        // This is 0 when adding, since no "countryId" was sent; otherwise it is the id the slot
        // held before.
        data.putExtra("currentCountryId", getIntent().getIntExtra("countryId", 0));
        if (picked != null) {
            // The picked id is cast to int, the same type the caller's "countryId" extra is read
            // as above.
            data.putExtra("countryId", (int) picked.getId());
            data.putExtra("country", new Gson().toJson(picked));
        }
        setResult(resultCode, data);
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        title.setText(R.string.choose_country);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without setResult, so the caller gets RESULT_CANCELED and no data.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
