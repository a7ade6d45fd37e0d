package pl.melvodex.android.ui.utils;

import android.util.Log;
import android.widget.Toast;

public class ToastExpander {
  /**
   * ToastExpander allows to set an arbitrary Toast duration, even above
   * Toast.LENGTH_LONG.
   */

  public static final String TAG = "ToastExpander";

  /**
   * This method allows to display a Toast for a definite duration.
   * @param aToast The already configured Toast (Text & view) to be displayed.
   * @param durationInMilliseconds The duration of the Toast display in ms.
   */
  public static void showFor(final Toast aToast,
                             final long durationInMilliseconds) {

    /*  Set the toast duration to short and show it repeatedly
        until the requested duration has elapsed.
     */
    aToast.setDuration(Toast.LENGTH_SHORT);

    Thread t = new Thread() {
      long timeElapsed = 0L;
      @Override
      public void run() {
        try {
          // Each pass shows the toast and then sleeps 1750 ms, so time is counted in steps of at
          // least 1750 ms. Because the test is <=, a duration of 0 still shows once. For 4000 ms
          // the checks run at about 0, 1750 and 3500, giving three shows.
          while(timeElapsed <= durationInMilliseconds) {
            long start = System.currentTimeMillis();

            aToast.show();
            sleep(1750);

            timeElapsed += System.currentTimeMillis() - start;
          }
        }
        catch (InterruptedException e) {
          // An interruption stops any further shows.
          Log.e(TAG, e.toString());
        }
      }
    };

    t.start();
  }
}
