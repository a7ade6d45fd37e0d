// Stand-in for the Facebook Android SDK 3 class Request: answers the Graph calls of the app from
// one stand-in account with two friends, and gives each Open Graph POST a new post id
// (a sign-in service that can't be had here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Request {
    private static final String TAG = "StandInRequest";
    private static final String NOT_OPEN = "Session is not open: no stand-in Graph request can be made";
    private static final AtomicLong POST_IDS = new AtomicLong(1);

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private GraphObject graphObject;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
    }

    public void setGraphObject(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    // The POST is answered with a new post id; nothing is sent anywhere.
    public Response executeAndWait() {
        if (!isOpen(session)) {
            return Response.error(NOT_OPEN);
        }
        GraphObject result = GraphObject.Factory.create(GraphObject.class);
        result.setProperty("id", String.valueOf(POST_IDS.getAndIncrement()));
        Log.d(TAG, httpMethod + " " + graphPath + " " + graphObject + " -> " + result);
        return new Response(result, null);
    }

    // GET /me: the stand-in account, or a null user and an error without an open session.
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final GraphUser user = isOpen(session) ? newUser("100001", "Test User") : null;
        if (user != null) {
            user.setProperty("email", "test.user@example.com");
            user.setProperty("gender", "female");
            GraphPlace location = GraphObject.Factory.create(GraphPlace.class);
            location.setProperty("name", "Warsaw, Poland");
            user.setProperty("location", location);
        }
        final Response response = user != null ? new Response(user, null) : Response.error(NOT_OPEN);
        postToMain(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, response);
            }
        });
    }

    // GET /me/friends: the two stand-in friends, or an empty list and an error without an open session.
    public static void executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
        final List<GraphUser> friends = new ArrayList<GraphUser>();
        final Response response;
        if (isOpen(session)) {
            friends.add(newUser("200001", "Anna Friend"));
            friends.add(newUser("200002", "Jan Friend"));
            GraphObject data = GraphObject.Factory.create(GraphObject.class);
            data.setProperty("data", new ArrayList<GraphUser>(friends));
            response = new Response(data, null);
        } else {
            response = Response.error(NOT_OPEN);
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(friends, response);
            }
        });
    }

    private static GraphUser newUser(String id, String name) {
        GraphUser user = GraphObject.Factory.create(GraphUser.class);
        user.setProperty("id", id);
        user.setProperty("name", name);
        return user;
    }

    private static boolean isOpen(Session session) {
        return session != null && session.isOpened();
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
