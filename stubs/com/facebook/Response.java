// Stand-in for the Facebook Android SDK 3 class Response: the answer of a stand-in Graph
// Request, a graph object or an error (a sign-in service that can't be had here).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    static Response error(String message) {
        return new Response(null, new FacebookRequestError(message));
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "Response{graphObject=" + graphObject + ", error=" + error + "}";
    }
}
