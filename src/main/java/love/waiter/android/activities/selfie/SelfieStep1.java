/*
 * Shows the user's photo and first name, then takes a camera picture and uploads it as the selfie.
 * The button goes through takeSelfie, which first obtains the camera permission;
 * onRequestPermissionsResult calls takeSelfie again once it is granted. The camera result arrives
 * in onActivityResult, which compresses the thumbnail to JPEG and posts it. Only a successful
 * upload leaves the screen, and it replaces the whole task with Main.
 */
package love.waiter.android.activities.selfie;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.helpers.TimeDateHelper;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks for a selfie to certify the profile (extras "photoUrl" and "firstname"): the camera's
 * picture goes to the server, which puts the badge in progress, and the profile home opens with
 * "didSelfie".
 */
public class SelfieStep1 extends AppCompatActivity {

    /**
     * Distinct request codes keep the camera result and the permission result apart in their
     * callbacks.
     */
    private static final int REQUEST_SELFIE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfie_step_1);

        // The "photoUrl" extra is a path appended to a fixed media host; the placeholder shows
        // while the photo loads, and also if the load fails.
        Glide.with(this).load("https://media.example" + getIntent().getStringExtra("photoUrl"))
                .apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.profil_without_photo_woman_background)
                .into((ImageView) findViewById(R.id.photo));
        ((TextView) findViewById(R.id.firstname)).setText(getString(R.string.selfie_hello, getIntent().getStringExtra("firstname")));
        findViewById(R.id.takeSelfie).setOnClickListener(v -> takeSelfie());
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());

        // The choice page offers this screen at most once a day.
        SettingsStorage.getInstance(this).setSelfieDateShowed(TimeDateHelper.getDateConvertedInStringDMY());
    }

    private void takeSelfie() {
        // Without permission this only asks for it and returns; the capture then starts from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        // ACTION_IMAGE_CAPTURE with no output URI returns a small thumbnail Bitmap in the "data"
        // extra, which onActivityResult reads.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_SELFIE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request (empty grantResults) does nothing and leaves the user on
        // this screen.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takeSelfie();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled captures, other request codes and results without a Bitmap under
        // "data".
        if (requestCode != REQUEST_SELFIE || resultCode != RESULT_OK || data == null || data.getExtras() == null
                || !(data.getExtras().get("data") instanceof Bitmap)) {
            return;
        }
        // Compresses the picture in memory at quality 90 and sends it as multipart field "selfie",
        // with file name selfie.jpg and type image/jpeg.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        MultipartBody.Part selfie = MultipartBody.Part.createFormData("selfie", "selfie.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()));
        MyApplication application = (MyApplication) getApplication();
        WaiterApi.getInstance().getClient().uploadSelfie(application.getCurrentUserId(), application.getAccessToken(), selfie)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A rejected upload stays on this screen, so the user can try again.
                        if (!response.isSuccessful()) {
                            Toast.makeText(SelfieStep1.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(SelfieStep1.this, Main.class);
                        intent.putExtra("fragment", Main.PROFILE_HOME);
                        intent.putExtra("didSelfie", true);
                        // NEW_TASK combined with CLEAR_TASK removes every activity of the task, so
                        // Back cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure also keeps the screen open.
                        Toast.makeText(SelfieStep1.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
