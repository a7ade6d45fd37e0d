/*
 * Static helpers shared by the screens: a network check, toasts, list conversion, new photo files
 * in the shared pictures folder, screen size and unit conversions. None of them keeps state. The
 * unit helpers take the density from the given Context, except dpToPx, which uses the system's.
 */
package pl.melvodex.android.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.melvodex.android.ui.activity.MainActivity;

public class AppTools {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so null counts as
        // offline, as does a known network that is not connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            // Each Integer is unboxed, so a null element throws NullPointerException; an empty
            // list gives an empty array.
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Returns a new JPEG file, named after the current time, in the app's public pictures folder.
     * The folder is created when missing; MainActivity and CreateVoteActivity empty it.
     */
    public static File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                MainActivity.PHOTOS_FOLDER);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // Milliseconds are part of the name, so photos taken within the same second still get
        // different files; Locale.US keeps the digits ASCII whatever the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        return new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // widthPixels is the width in the current orientation, so the value changes when the
        // screen rotates.
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static float convertToPx(int dp, Context context) {
        // applyDimension multiplies by the density: 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float convertSpToPx(int sp, Context context) {
        // sp also applies the user's font scale: 10 sp at density 2.0 and font scale 1.5 gives
        // 30.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    // Uses the system density, so it needs no Context.
    public static int dpToPx(int dp) {
        // The cast truncates: 3 dp at density 1.5 gives 4.5, which is returned as 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
