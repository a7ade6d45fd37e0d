// Stand-in for the Aviary SDK photo editor activity FeatherActivity: applies no edit, only scales
// the given image to "max-image-size" and stores it as a new MediaStore JPEG, showing nothing
// (a photo editor that no served package provides).
package com.aviary.android.feather;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {
    private static final String TAG = "StandInFeather";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = null;
        try {
            output = saveEdited();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "edit failed", e);
        }
        if (output != null) {
            Intent data = new Intent();
            data.setData(output);
            data.putExtra("bitmap-changed", true);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    // Returns the content:// Uri of the stored image, or null when the input can't be read.
    private Uri saveEdited() throws IOException {
        Uri input = getIntent().getData();
        if (input == null) {
            return null;
        }
        Bitmap bitmap = decodeScaled(input, getIntent().getIntExtra("max-image-size", 0));
        if (bitmap == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "edited_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        boolean written = false;
        try {
            OutputStream out = getContentResolver().openOutputStream(uri);
            if (out != null) {
                try {
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG,
                            getIntent().getIntExtra("output-quality", 90), out);
                } finally {
                    out.close();
                }
            }
        } finally {
            if (!written) {
                getContentResolver().delete(uri, null, null);
            }
        }
        return written ? uri : null;
    }

    // Decodes the file:// or content:// image so that its longer side is at most maxSize (no limit
    // when maxSize <= 0).
    private Bitmap decodeScaled(Uri input, int maxSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(input, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);

        // Sample down by powers of two while the result stays at least maxSize.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (maxSize > 0 && longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(input, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.max(width, height);
        if (maxSize <= 0 || side <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / side;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private Bitmap decode(Uri input, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(input)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
