// Stand-in for the Facebook Android SDK 3 class WebDialog: an empty dialog that, for
// "apprequests", completes at once as if the user had invited both stand-in friends
// (a sign-in service that can't be had here).
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class WebDialog extends Dialog {
    private static final String TAG = "StandInWebDialog";
    private static final AtomicLong REQUEST_IDS = new AtomicLong(1);

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final Session session;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        public Builder(Context context, Session session, String action, Bundle params) {
            this.context = context;
            this.session = session;
            this.action = action;
            this.params = params;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    private final Session session;
    private final String action;
    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Builder builder) {
        super(builder.context);
        session = builder.session;
        action = builder.action;
        params = builder.params;
        listener = builder.listener;
    }

    // Shows the (empty) dialog, then closes it on the main thread and reports the outcome.
    @Override
    public void show() {
        super.show();
        Log.d(TAG, action + " " + params);
        // No web page loads and the user picks nothing: every friend that the friends request
        // returns counts as invited, and the request id is a counter.
        if ("apprequests".equals(action)) {
            Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    if (response.getError() != null) {
                        complete(null, new FacebookException(response.getError().getErrorMessage()));
                        return;
                    }
                    Bundle values = new Bundle();
                    values.putString("request", String.valueOf(REQUEST_IDS.getAndIncrement()));
                    for (int i = 0; i < users.size(); i++) {
                        values.putString("to[" + i + "]", users.get(i).getId());
                    }
                    complete(values, null);
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Any other action, such as feed, fails here, while the SDK dialog would show
                    // it.
                    complete(null, new FacebookException("The stand-in dialog has no action " + action));
                }
            });
        }
    }

    private void complete(Bundle values, FacebookException error) {
        dismiss();
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }
}
