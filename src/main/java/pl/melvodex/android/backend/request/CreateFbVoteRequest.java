/*
 * Publishes a vote as a Facebook Open Graph action in the background and reports the outcome to a
 * Handler. createVote starts an AsyncTask whose background step builds an action object pointing
 * at the vote's URL and POSTs it with the Facebook session that is active at that moment.
 * onPostExecute then sends one message through sendMessage: MSG_VOTE_CREATED with the new post id,
 * or MSG_ERROR with the error text.
 */
package pl.melvodex.android.backend.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import pl.melvodex.android.AppConfig;
import pl.melvodex.android.backend.data.model.LoggedUserData;
import pl.melvodex.android.backend.data.model.VoteCreatedData;
import pl.melvodex.android.backend.data.model.facebook.CreateFbVote;
import pl.melvodex.android.backend.data.model.facebook.VoteGraphObject;
import pl.melvodex.android.ui.utils.FbUtils;

public class CreateFbVoteRequest {

    /**
     * These are the Message.what values the caller's handler receives. The bundle holds "postId"
     * for MSG_VOTE_CREATED and "error" for MSG_ERROR.
     */
    public static final int MSG_ERROR = 0x000000;
    public static final int MSG_VOTE_CREATED = 0x000001;


    /**
     * Puts the bundle into a new Message tagged with type and queues it on the handler, so the
     * handler's own thread receives it.
     */
    private static void sendMessage(Handler handler, Bundle data, int type) {
        Message message = new Message();
        message.what = type;
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * Returns at once; the result arrives later on handler as exactly one of the two message
     * types.
     */
    public static void createVote(final Handler handler, final VoteCreatedData vote, LoggedUserData loggedUserData, final Context context) {

        new AsyncTask<Void, Void, Response>() {

            @Override
            protected Response doInBackground(Void... params) {

                String url;

                // This is the Graph path for posting the custom action on behalf of the current
                // user ("me").
                String str_action = "me/top_tof:create";

                // FACEBOOK_OG_URL is a format string; the vote id is placed into it to form the
                // URL the Open Graph object points to.
                url = String.format(AppConfig.FACEBOOK_OG_URL, vote.getVoteId());

                CreateFbVote voteAction = GraphObject.Factory.create(CreateFbVote.class);
                VoteGraphObject voteObject = GraphObject.Factory.create(VoteGraphObject.class);
                voteObject.setUrl(url);
                Log.d("ABC", "URL" + url);
                voteAction.setVote(voteObject);

                // The privacy setting is built by FbUtils for the public level.
                voteAction.setProperty("privacy", FbUtils.getJsonPrivacyFromInt(FbUtils.PRIVACY_PUBLIC));

                // executeAndWait blocks, which is why this runs in doInBackground rather than on
                // the main thread. The parameters bundle is null, so the graph object set next is
                // the whole payload.
                Request r = new Request(Session.getActiveSession(), str_action, null, HttpMethod.POST);
                r.setGraphObject(voteAction);

                return r.executeAndWait();
            }

            @Override
            protected void onPostExecute(Response result) {

                Bundle msgData = new Bundle();
                Log.d("QWERTY", "RESULaaaT: " + result);
                // On success, the new post's id is read from the "id" property of the returned
                // graph object.
                if (result.getError() == null) {
                    msgData.putString("postId", result.getGraphObject().getProperty("id").toString());
                    sendMessage(handler, msgData, MSG_VOTE_CREATED);
                } else {
                    msgData.putString("error", result.getError().getErrorMessage());
                    sendMessage(handler, msgData, MSG_ERROR);
                }

            }
        }.execute();
    }

}
