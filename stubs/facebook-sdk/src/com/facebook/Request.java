// Stand-in for the Facebook SDK 3.x Request, for runs and tests.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A Graph request answered in-process: "me" gives a plain user; "me/feed" and "me/photos" posts
 * need an open session holding "publish_actions", are recorded in POSTED and answer a post id.
 */
public class Request {

    /**
     * Every accepted post, in order: a copy of its parameters (message, link, picture...) plus
     * "graph_path", and "file" (absolute path) for a photo upload.
     */
    public static final List<Bundle> POSTED = Collections.synchronizedList(new ArrayList<Bundle>());

    private static final String USER_ID = "100000000000001";
    private static final AtomicInteger sLastPostId = new AtomicInteger();

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private File file;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = (parameters != null) ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted((GraphUser) response.getGraphObject(), response);
                }
            }
        });
    }

    public static Request newUploadPhotoRequest(Session session, File image, Callback callback)
            throws FileNotFoundException {
        if (image == null || !image.isFile()) {
            throw new FileNotFoundException("Photo not found: " + image);
        }
        Request request = new Request(session, "me/photos", null, HttpMethod.POST, callback);
        request.file = image;
        return request;
    }

    /**
     * The live parameters: changes are sent with the request.
     */
    public final Bundle getParameters() {
        return parameters;
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Answers the request as the Graph API would for a signed-in user.
     */
    Response execute() {
        // Answered in-process with no network call, unlike the SDK, which sends the request over
        // HTTP to the Graph API. Here a missing or unopened session gives an OAuthException error,
        // as does a post without "publish_actions" or any other path or verb.
        try {
            if (session == null || !session.isOpened()) {
                return error("An active access token must be used to query information about the current user.");
            }
            if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
                // Always the same fixed user, where the SDK returns the fields of the account that
                // is actually signed in.
                return new Response(new JSONObject()
                        .put("id", USER_ID)
                        .put("name", "Hotel Guest")
                        .put("first_name", "Hotel")
                        .put("last_name", "Guest")
                        .put("username", "hotel.guest")
                        .put("link", "https://www.facebook.com/hotel.guest"));
            }
            if (httpMethod == HttpMethod.POST && ("me/feed".equals(graphPath) || "me/photos".equals(graphPath))) {
                if (!session.getPermissions().contains("publish_actions")) {
                    return error("(#200) The user hasn't authorized the application to perform this action");
                }
                Bundle post = new Bundle(parameters);
                post.putString("graph_path", graphPath);
                if (file != null) {
                    post.putString("file", file.getAbsolutePath());
                }
                POSTED.add(post);
                return new Response(new JSONObject().put("id", USER_ID + "_" + sLastPostId.incrementAndGet()));
            }
            return error("Unknown path components: /" + graphPath);
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    void complete(Response response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private static Response error(String message) {
        return new Response(new FacebookRequestError("OAuthException", message));
    }
}
