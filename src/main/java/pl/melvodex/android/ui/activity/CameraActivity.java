/*
 * Starts the camera app with a new file as its output and keeps that file's path across
 * recreation. On a successful result it forwards the path and the incoming vote id to
 * PreviewActivity. The activity finishes after every result.
 */
package pl.melvodex.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import pl.melvodex.android.ui.utils.AppTools;

/**
 * Takes one photo through the device's camera app and hands it to PreviewActivity for the vote
 * given in "voteID". It shows nothing itself and finishes when the camera app returns.
 */
public class CameraActivity extends Activity {

    /**
     * Identifies this activity's own camera request in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Absolute path of the file the camera app writes to. Kept in the saved state, because this
     * activity may be recreated while the camera app is in front.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means a first start; a recreated activity must not open the camera a second
        // time, so it only restores the path.
        if (savedInstanceState == null) {
            File photo = AppTools.getOutputMediaFile();
            photoPath = photo.getAbsolutePath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera app write the full image into this file instead of
            // returning it in the result intent, which is why the data intent is never read.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } else {
            photoPath = savedInstanceState.getString("photoPath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("photoPath", photoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, PreviewActivity.class);
            // getLong returns 0 when the starting intent carries no voteID extra.
            intent.putExtra("voteID", getIntent().getExtras().getLong("voteID"));
            // A plain path: PreviewActivity adds the file:// scheme itself.
            intent.putExtra("PhotoURI", photoPath);
            startActivity(intent);
        }
        // A cancelled photo returns to the screen that opened the camera.
        finish();
    }
}
