/*
 * Activity screen where the user sees, reorders and adds profile photos, loading the photos from
 * the Waiter API and uploading new ones. onCreate inflates rootView and calls setupToolbar, which
 * also fetches the user to wire the tutorial button. A stored flag then either sends a first-time
 * visitor to the SelfieTutoPre tutorial or runs setupData, which attaches the data provider
 * fragment, fetches the user and adds the draggable grid fragment. Adding a photo goes
 * pickImageFromGallery, then onActivityResult (scale, save as JPEG, check size and shape), then a
 * square UCrop crop, then uploadFile, which sets the new photo's position, fetches the user again
 * and refreshes the grid. rootView, both fragment fields and the SettingsStorage flag are shared
 * across these callbacks.
 */
package love.waiter.android.activities.infos;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.tuto.SelfieTutoPre;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.common.data.AbstractDataProvider;
import love.waiter.android.common.data.ExampleDataProvider;
import love.waiter.android.common.fragment.ExampleDataProviderFragment;
import love.waiter.android.common.utils.ImageUtils;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.demo_d_grid.DraggableGridExampleFragment;
import love.waiter.android.dto.Upload;
import love.waiter.android.dto.UploadResponse;
import love.waiter.android.dto.User;
import love.waiter.android.services.WaiterService;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotosEditActivity extends AppCompatActivity {
    private static final String TAG = PhotosEditActivity.class.getSimpleName();
    /**
     * Request code for the gallery picker started in openImagePicker; its result is checked and
     * scaled in onActivityResult.
     */
    private final static int PICK_IMAGE = 2;
    /**
     * Shares its onActivityResult branch with UCrop.REQUEST_CROP; a picture picked under this code
     * goes straight to cropping, with no size checks.
     */
    private static final int REQUEST_SELECT_PICTURE = 0x01;
    /**
     * Request code for the app settings screen opened from the permission-denied label; on return,
     * the permission is checked again.
     */
    private static final int REQUEST_PERMISSION_SETTING = 114;

    /**
     * Set in setupData, either to the fragment found by tag or to one created once user details
     * arrive; uploadFile uses it to refresh the grid.
     */
    private DraggableGridExampleFragment draggableGridExampleFragment;

    /**
     * Fixed cache file name for the UCrop output, so each crop overwrites the one before.
     */
    private static final String SAMPLE_CROPPED_IMAGE_NAME = "SampleCropImage01";

    /**
     * Tags under which setupData looks the fragments up again, so a recreated activity reuses them
     * instead of adding duplicates.
     */
    private static final String FRAGMENT_TAG_DATA_PROVIDER = "data provider";
    private static final String FRAGMENT_LIST_VIEW = "list view";

    /**
     * Fixed cache file name for the scaled JPEG made from the picked image; each pick overwrites
     * it.
     */
    private static final String SAMPLE_IMAGE_NAME = "SampleImage01";
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 113;

    /**
     * Starts as a new instance and is replaced in setupData by the fragment already in the
     * FragmentManager, if there is one.
     */
    ExampleDataProviderFragment exampleDataProviderFragment = new ExampleDataProviderFragment();

    /**
     * Inflated once in onCreate; every view lookup in this class goes through it, so it has to
     * exist before setupToolbar runs.
     */
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only for the log line: a density of 2.0 gives 320.
        final int densityDpi = (int) (getResources().getDisplayMetrics().density * 160f);
        Log.d(TAG, "densityDpi=" + densityDpi);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated by hand rather than passed as a layout id, so that setupToolbar and
        // initTexViewPhotoLabel can find their views before setContentView.
        rootView = inflater.inflate(R.layout.photos_edit,null);


        // Must run before the getSupportActionBar calls below, since it is the one that calls
        // setSupportActionBar.
        setupToolbar();
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);

        // When the caller says uploads exist, the label switches to the reorder text with its drag
        // icon before the view is shown.
        if (getIntent().getBooleanExtra("hasUploads",false)) {
            initTexViewPhotoLabel();
            setContentView(rootView);
        } else {
            setContentView(rootView);
        }


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        final SettingsStorage settingsStorage = SettingsStorage.getInstance(this);
        // "0" is the default, so a user with nothing stored counts as a first visit.
        String alreadyBeenInPhotoEdityActivity = settingsStorage.getAlreadyBeenInPhotoEdityActivity("0");
        // The flag becomes "1" before the tutorial opens, so the next visit goes to setupData
        // instead.
        if (alreadyBeenInPhotoEdityActivity.equals("0")) {
            settingsStorage.setAlreadyBeenInPhotoEdityActivity("1");
            openTuto();
        } else {
            setupData();
        }

        // Only a stored "2" shows the popup; showDialog then stores "3", so the popup appears on a
        // single visit.
        if (alreadyBeenInPhotoEdityActivity.equals("2")) {
            showDialog();
        }
    }

    /**
     * Attaches the data provider fragment with the user's credentials, then fetches the user and
     * fills the grid once the response arrives.
     */
    private void setupData() {

        // handle instance state
        final FragmentManager fm = getSupportFragmentManager();

        // find the retained fragment
        ExampleDataProviderFragment fragment = (ExampleDataProviderFragment) fm.findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER);
        // Read before the request starts; the callback below checks whether it was null to decide
        // between adding a grid and refreshing the existing one.
        DraggableGridExampleFragment listFragment =
                (DraggableGridExampleFragment) fm.findFragmentByTag(FRAGMENT_LIST_VIEW);

        // After recreation the fragment already in the manager takes the place of the one made at
        // field initialization.
        if (fragment != null) {
            this.exampleDataProviderFragment = fragment;
        }


        if (listFragment != null) {
            this.draggableGridExampleFragment = listFragment;
        }

        // The provider fragment gets its userId and accessToken as arguments.
        Bundle bundle  = new Bundle();
        bundle.putString("userId", ((MyApplication) getApplication()).getCurrentUserId());
        bundle.putString("accessToken", ((MyApplication) getApplication()).getAccessToken() );

        exampleDataProviderFragment.setArguments(bundle);

        // add the fragment
        if (fragment == null) {
            // Added with no container, so it holds data and has no view.
            fm.beginTransaction().add(exampleDataProviderFragment, FRAGMENT_TAG_DATA_PROVIDER).commit();
        }

        // Runs the add now instead of later, so findFragmentByTag in getDataProvider already finds
        // the fragment.
        fm.executePendingTransactions();


        // Asks only for the id, uploadsList and device fields; see getUserDetailsCall.
        Call<User> userDetails = getUserDetailsCall(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources()));

        // Both fragments are touched only inside this callback, so the grid appears only after a
        // successful, non-empty response.
        userDetails.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {

                        User user = response.body();

                        // The uploads are taken from uploadsList, the field the request asks for,
                        // before the provider reads them.
                        user.setUploads(user.getUploadsList());

                        // Like the hasUploads extra in onCreate, a valid or pending upload
                        // switches the label to the reorder text.
                        if (user.hasValidOrPendingUpload()) {
                            initTexViewPhotoLabel();
                        }

                        ((ExampleDataProvider) exampleDataProviderFragment.getDataProvider()).initData(user);

                        // With no grid found by tag, a new one is added to R.id.container;
                        // commitAllowingStateLoss lets the add go through even if the response
                        // arrives after the activity state was saved.
                        if (listFragment == null) {

                            draggableGridExampleFragment = new DraggableGridExampleFragment();
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container, draggableGridExampleFragment, FRAGMENT_LIST_VIEW)
                                    .commitAllowingStateLoss();


                        } else {
                            // A reused grid only needs its adapter refreshed, since the provider
                            // now holds the new data; the adapter may not be created yet.
                            if (draggableGridExampleFragment.getmWrappedAdapter() != null) {
                                draggableGridExampleFragment.getmWrappedAdapter().notifyDataSetChanged();
                            }
                        }


                    }
                }
            }

            // On a network failure nothing is shown: no grid is added and no message appears.
            @Override
            public void onFailure(Call<User> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches the user with uploads included and hands over to the selfie tutorial, which then
     * replaces this activity.
     */
    private void openTuto() {
        WaiterService waiterService = WaiterApi.getInstance().getClient();



        JsonObject filter = new JsonObject();
        JsonArray include = new JsonArray();

        include.add("uploads");

        filter.add("include", include);

        waiterService.userDetails(((MyApplication) getApplication()).getCurrentUserId(),
                filter.toString(),((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Without the details the tutorial can't start: the photos show instead.
                if (response.body() == null) {
                    setupData();
                    return;
                }
                Intent tuto;
                tuto = new Intent(PhotosEditActivity.this, SelfieTutoPre.class);

                // The referer extra this activity got is passed on to the tutorial unchanged.
                if (getIntent().getStringExtra("referer") != null) {
                    tuto.putExtra("referer" , getIntent().getStringExtra("referer"));
                }
                // The tutorial gets hasUploads, gender and lookingFor from this response.
                tuto.putExtra("hasUploads" , response.body().hasValidOrPendingUpload());
                tuto.putExtra("gender" , response.body().get_details().getGender());
                tuto.putExtra("lookingFor" , response.body().get_details().getLookingFor());
                startActivity(tuto);
                // Finished so that Back from the tutorial doesn't return to this screen.
                finish();

            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d(TAG, "userDetails Error");
                // A failed request falls back to showing the photos, as with an empty body above.
                setupData();
            }
        });
    }




    /**
     * Shows the popup layout on a transparent window; it is reached only when the stored flag is
     * "2".
     */
    private void showDialog() {
        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.popup_layout);
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width in pixels is the only input to the window margin below.
        int width = size.x;

        layoutParams.verticalMargin = (float) -width;
        layoutParams.horizontalMargin = 0;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        SettingsStorage settingsStorage = SettingsStorage.getInstance(this);
        // Storing "3" means the check in onCreate doesn't show the popup again.
        settingsStorage.setAlreadyBeenInPhotoEdityActivity("3");
        dialog.show();



    }

    /**
     * Turns the photos label into the reorder hint: font, text, color and a drag icon on its left.
     */
    private void initTexViewPhotoLabel() {
        TextView tv = rootView.findViewById(R.id.photosLabel);
        Typeface face = Typeface.createFromAsset(getAssets(),
                "fonts/DroidSans.ttf");
        tv.setTypeface(face);
        tv.setText(getString(R.string.change_picture_order));
        tv.setTextColor(ContextCompat.getColor(this, R.color.waiter_black));
        Drawable img = getResources().getDrawable(R.drawable.drag_and_drop);
        final float density = getResources().getDisplayMetrics().density;

        Bitmap bitmapOrg = ((BitmapDrawable)getResources().getDrawable(R.drawable.drag_and_drop)).getBitmap();
        // The icon size comes from resource integers in dp, converted by dpToPx; for example 24 dp
        // with xdpi 320 gives 48 px.
        Bitmap bo = Bitmap.createScaledBitmap(bitmapOrg, dpToPx(getResources().getInteger(R.integer.photoEdit_dragndrop_width)), dpToPx(getResources().getInteger(R.integer.photoEdit_dragndrop_height)), true);
        // The scaled bitmap is encoded as PNG bytes and decoded again, and the decoded copy is
        // what the label shows.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bo.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bArray = bos.toByteArray();
        Bitmap d = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);
        tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), d), null, null, null);
    }

    /**
     * Returns the provider of the fragment stored under FRAGMENT_TAG_DATA_PROVIDER; it needs
     * setupData to have added that fragment first, otherwise the lookup gives null and the call
     * throws.
     */
    public AbstractDataProvider getDataProvider() {
        final FragmentManager fm = getSupportFragmentManager();
        return ((ExampleDataProviderFragment)fm.findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER)).getDataProvider();
    }

    /**
     * Installs the custom toolbar as the action bar and, in the background, fetches the user so
     * the toolbar button can open the tutorial.
     */
    public void setupToolbar () {

        Toolbar toolbar = rootView.findViewById(R.id.my_toolbar);

        // The built-in title is cleared so that only the custom toolbar_title text shows.
        toolbar.setTitle("");
        TextView tx = toolbar.findViewById(R.id.toolbar_title);
        tx.setText(getString(R.string.your_pictures_));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf");
        tx.setTypeface(typeface);

        setSupportActionBar(toolbar);
        final WaiterService waiterService = WaiterApi.getInstance().getClient();

        // Same filter as in openTuto: the user with their uploads included.
        JsonObject filter = new JsonObject();
        JsonArray include = new JsonArray();

        include.add("uploads");

        filter.add("include", include);

        waiterService.userDetails(((MyApplication) getApplication()).getCurrentUserId(),
                filter.toString(),((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, final Response<User> response) {
                // The tutorial button gets its listener only when user details arrive. Until then,
                // or if the request fails or is refused, tapping it does nothing.
                if (response.body() == null) {
                    return;
                }
                rootView.findViewById(R.id.toolbar_button)
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent tuto;
                        tuto = new Intent(PhotosEditActivity.this, SelfieTutoPre.class);
                        if (getIntent().getStringExtra("referer") != null) {
                            tuto.putExtra("referer", getIntent().getStringExtra("referer"));
                        }
                        // The extras come from the response captured when the listener was set,
                        // not from a fresh request at tap time.
                        tuto.putExtra("hasUploads" , response.body().hasValidOrPendingUpload());

                        tuto.putExtra("gender" , response.body().get_details().getGender());
                        tuto.putExtra("lookingFor" , response.body().get_details().getLookingFor());
                        startActivity(tuto);
                        // As in openTuto, this activity closes once the tutorial starts.
                        finish();
                    }
                });

            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d(TAG, "userDetails Error");


            }
        });

        // Non-null here because setSupportActionBar ran above.
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

    }

    /**
     * Receives results from the gallery picker, UCrop and the app settings screen, told apart by
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        switch (requestCode) {
            // Both codes share one branch; the inner checks route a picked picture to cropping and
            // a finished crop to upload.
            case REQUEST_SELECT_PICTURE:
            case UCrop.REQUEST_CROP: {
                if (resultCode == RESULT_OK) {
                    if (requestCode == REQUEST_SELECT_PICTURE) {
                        final Uri selectedUri = result.getData();
                        if (selectedUri != null) {
                            startCropActivity(result.getData());
                        } else {
                            Toast.makeText(PhotosEditActivity.this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                        }
                    } else if (requestCode == UCrop.REQUEST_CROP) {
                        handleCropResult(result);
                    }
                }
                // Checked apart from RESULT_OK, so a UCrop failure is reported with its own
                // message.
                if (resultCode == UCrop.RESULT_ERROR) {
                    handleCropError(result);
                }
                break;
            }

            case PICK_IMAGE:
                // A picker closed without a choice gives a null result and nothing happens.
                if (result != null) {
                    Uri selectedUri = result.getData();

                    try {
                        Bitmap bitmap = ImageUtils.getBitmapFromURI(this, selectedUri);

                        // The longest side becomes at most 1680 and the aspect ratio is kept. A
                        // 4000x3000 photo becomes 1680x1260, while a 400x300 photo keeps its size,
                        // so the checks below see a small photo as small.
                        final float MAX = 1680f;
                        bitmap = scaleDown(bitmap, MAX, true);

                        // A null file means writing the JPEG failed, which ends in the toast
                        // below.
                        File bitmapAsJPEG = saveBitmapAsJPEG(bitmap);


                        if (bitmapAsJPEG != null) {
                            final long length = bitmapAsJPEG.length();

                            // Both ratios come from the scaled bitmap; for example 1680x600 gives
                            // 2.8, which is over 2.5 and counts as a panorama.
                            double widthToHeight = (double) bitmap.getWidth() / bitmap.getHeight();
                            double heightToWidth = (double) bitmap.getHeight() / bitmap.getWidth();

                            // For example 400x300, or 1680x450 from a larger photo.
                            if (bitmap.getWidth() < 500 || bitmap.getHeight() < 500){
                                alert(this, getString(R.string.picture_to_small));
                            } else if ((widthToHeight > 2.5 || heightToWidth > 2.5)) {
                                alert(this, getString(R.string.picture_to_pano));
                            } else {

                                // The limit is 10 × 1024 × 1024 bytes of the saved JPEG, tested
                                // only after the size and shape checks pass.
                                if (length > 10485760L) {
                                    alert(this, getString(R.string.picture_to_big));
                                } else {
                                    Uri fromFile = Uri.fromFile(bitmapAsJPEG);
                                    // Only a picture that passes all three checks is cropped, from
                                    // its cache copy rather than the original URI.
                                    startCropActivity(fromFile);
                                }
                            }

                        } else {
                            Toast.makeText(PhotosEditActivity.this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PhotosEditActivity.this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                    }
                }


                break;
            // Back from the settings screen: with the permission now granted the label returns to
            // the reorder hint; without it the activity closes.
            case REQUEST_PERMISSION_SETTING: {
                if (ContextCompat.checkSelfPermission(PhotosEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    initTexViewPhotoLabel();
                } else {
                    finish();
                }
            }

        }


    }

    /**
     * UCrop's output is the cache file set in startCropActivity; a missing URI shows a toast and
     * nothing is uploaded.
     */
    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            saveCroppedImage(resultUri);
        } else {
            Toast.makeText(PhotosEditActivity.this, R.string.toast_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveCroppedImage(@NonNull Uri uri) {
        // Only file URIs are uploaded, because uploadFile reads the image through the URI's path.
        if (uri != null && uri.getScheme().equals("file")) {
            uploadFile(uri);
        } else {
            Toast.makeText(PhotosEditActivity.this, getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Writes the bitmap as a full-quality JPEG to the cache and returns the file, or null if
     * writing throws an IOException.
     */
    private File saveBitmapAsJPEG(Bitmap bitmap) {
        File file = new File(getCacheDir(), SAMPLE_IMAGE_NAME + ".jpg");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            // Runs after the stream is closed, so it works on the finished file.
            ImageUtils.setOrientation(file, "0");

            return file;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Opens UCrop on the given image, writing the cropped result to the cache directory.
     *
     * @param uri the selected URI
     */
    public void startCropActivity(@NonNull Uri uri) {
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.waiter_black));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.waiter_black));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.waiter_white));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(this, R.color.waiter_pink_3));

        options.setShowCropGrid(false);
        options.setMaxScaleMultiplier(5);
        // The crop result goes to a fixed cache file, read back in handleCropResult.
        UCrop of = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), SAMPLE_CROPPED_IMAGE_NAME + ".jpg")));
        // Adds the square aspect ratio and the 1024 pixel size limit.
        UCrop uCrop = basisConfig(of);


        // The colors and controls set above are applied after the base configuration.
        uCrop = uCrop.withOptions(options);

        // The result comes back to onActivityResult under UCrop.REQUEST_CROP.
        uCrop.start(this);


    }


    private UCrop basisConfig(@NonNull UCrop uCrop) {
        // A 1:1 ratio makes every crop square.
        uCrop = uCrop.withAspectRatio(1, 1);

        final Integer maxWidth = 1024;
        final Integer maxHeight = 1024;
        final int maxWidth_ = maxWidth.intValue();
        final int maxHeight_ = maxHeight.intValue();
        // With both limits at 1024 the check passes, and the output is capped at 1024x1024.
        if ((maxWidth_ > 0) && (maxHeight_ > 0)) {
            uCrop = uCrop.withMaxResultSize(maxWidth_, maxHeight_);
        }

        return uCrop;
    }


    /**
     * Shows UCrop's own error message if it supplied one, and a generic error toast if not.
     */
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Log.e(TAG, "handleCropError: ", cropError);
            Toast.makeText(PhotosEditActivity.this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(PhotosEditActivity.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up arrow behaves like the Back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the image picker, first asking for storage permission on older Android versions.
     */
    public void pickImageFromGallery() {
        // From API 33 the picker opens with no storage permission request; older versions need
        // READ_EXTERNAL_STORAGE first.
        if (Build.VERSION.SDK_INT >= 33)
            openImagePicker();
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which opens the picker if the
            // permission was granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            openImagePicker();
        }
    }

    public int dpToPx(int dp) {
        // Uses the horizontal dpi over 160 as the scale factor; for example 10 dp at an xdpi of
        // 480 gives 30 px.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void openImagePicker() {
        String[] types = {"image/webp", "image/png", "image/heic", "image/heif","image/jpg", "image/jpeg"};

        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, types);
            startActivityForResult(intent, PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent();
            intent.setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);
        }
    }

    /**
     * Shows a message in the custom alert layout; its only button closes it.
     */
    private void alert(Context context, String message ) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_custom);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView text = dialog.findViewById(R.id.text);
        text.setText(message);

        Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setText(getString(R.string.close));
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Uploads the cropped file as a multipart part, then sets the new photo's position, then
     * fetches the user again to refresh the grid.
     */
    private void uploadFile (final Uri fileUri) {

        WaiterService service = WaiterApi.getInstance().getClient();
        // The file is read from the URI's path, which saveCroppedImage has already checked is a
        // file URI.
        File file = new File(fileUri.getPath());

        String type = ActivitiesHelper.getMimeType(fileUri.toString());
        //creating request body for file
        RequestBody requestFile =
                RequestBody.create(MediaType.parse(type), file);


        MultipartBody.Part uploadedFile =
                MultipartBody.Part.createFormData("uploadedFile", file.getName(), requestFile);

        Call<UploadResponse> call = service.upload(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken(), uploadedFile);

        call.enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                if (response.isSuccessful() && response.body() != null) {

                    Log.v("Upload", "success");

                    JsonObject position = new JsonObject();

                    // Every new upload is sent with position 6.
                    position.addProperty("position", 6);

                    // The id of the photo just created comes from the upload response body.
                    service.updatePhoto(((MyApplication) getApplication()).getCurrentUserId(), response.body().getResponse().getId(), position, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<Upload>() {
                        @Override
                        public void onResponse(Call<Upload> call, Response<Upload> response2) {

                            if (response2.isSuccessful()) {
                                Log.d(TAG, "updatePositionOK");
                            } else {
                                try {
                                    // An error body is parsed as JSON only so it can be logged;
                                    // parse failures are caught and printed.
                                    JSONObject jObjError = new JSONObject(response2.errorBody().string());

                                    Log.d(TAG, jObjError.toString());


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Runs whether or not the position update succeeded, but not when that
                            // request itself fails, so the grid shows the new photo in either
                            // case.
                            Call<User> userDetails = getUserDetailsCall(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources()));

                            userDetails.enqueue(new Callback<User>() {
                                @Override
                                public void onResponse(Call<User> call, Response<User> response) {
                                    if (response.isSuccessful()) {
                                        if (response.body() != null) {

                                            User user = response.body();

                                            // Same preparation as in setupData: the uploads come
                                            // from uploadsList before the provider reads them.
                                            user.setUploads(user.getUploadsList());

                                            ((ExampleDataProvider) exampleDataProviderFragment.getDataProvider()).initData(user);

                                            // The grid is only refreshed, never added here, so the
                                            // new photo shows only if setupData has already put
                                            // the grid in place.
                                            if (draggableGridExampleFragment.getmWrappedAdapter() != null) {
                                                draggableGridExampleFragment.getmWrappedAdapter().notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<User> call, Throwable t) {
                                }
                            });

                        }

                        @Override
                        public void onFailure(Call<Upload> call, Throwable t) {
                            Log.d(TAG, "updatePosition ERROR");
                            t.printStackTrace();
                        }
                    });

                } else {
                    // An unsuccessful status or an empty body gives the same generic error toast
                    // as a network failure.
                    Toast.makeText(PhotosEditActivity.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                Log.e("Upload error:", String.valueOf(t.getMessage()));
                Toast.makeText(PhotosEditActivity.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the storage request from pickImageFromGallery is handled here; other codes go to
        // the superclass.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // grantResults is read only at index 0 because exactly one permission is
                // requested. An interrupted request brings none and changes nothing.
                if (grantResults.length == 0) {
                    break;
                }
                int grantResult = grantResults[0];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();

                } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                    // A false rationale after a denial means the system won't ask again, so the
                    // label turns red and a tap on it opens this app's settings page.
                    if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        TextView tv = rootView.findViewById(R.id.photosLabel);

                        tv.setText(getString(R.string.to_add_pictures));
                        tv.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
                        tv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0);

                        tv.setOnClickListener(new View.OnClickListener(){

                            public void onClick(View v){
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                // The result returns to onActivityResult as
                                // REQUEST_PERMISSION_SETTING, where the permission is checked
                                // again.
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                            }
                        });
                    } else {
                        // When the system may still ask again, a denial simply closes the
                        // activity.
                        finish();
                    }
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    /**
     * Fits the image inside a maxImageSize square and keeps its proportions. For example,
     * 3000x2000 with 1680 gives a ratio of 0.56 and a size of 1680x1120. A smaller image keeps
     * its size.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        // The outer min with 1 means an image is never enlarged: any ratio above 1 becomes 1.
        float ratio = Math.min(1f, Math.min(
                (float) maxImageSize / realImage.getWidth(),
                (float) maxImageSize / realImage.getHeight()));
        // Each side is scaled by the same ratio and rounded; 3000x2000 at a ratio of 0.56 gives
        // 1680x1120.
        int width = Math.round((float) ratio * realImage.getWidth());
        int height = Math.round((float) ratio * realImage.getHeight());

        Log.d(TAG, "width= " + width);
        Log.d(TAG, "heigth= " + height);

        // The filter flag is passed through to createScaledBitmap, and onActivityResult passes
        // true.
        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }

    /**
     * Builds a user details request limited to the id, uploadsList and device fields, unlike the
     * include-uploads filter in openTuto and setupToolbar; setupData and the refresh after an
     * upload both use it.
     */
    private Call<User> getUserDetailsCall(String userId, String token, String language) {
        WaiterService waiterService = WaiterApi.getInstance().getClient();


        JsonObject filter = new JsonObject();
        JsonArray fields = new JsonArray();

        fields.add("id");
        fields.add("uploadsList");
        fields.add("device");

        filter.add("fields", fields);

        return waiterService.userDetails(userId, filter.toString(), token, language);
    }
}
