/*
 * Every public method funnels into request, which fixes the HTTP method, content type and body,
 * and runs send on a pooled thread. send opens one HttpURLConnection, adds the Ticket and Bearer
 * headers when given, writes any body, then reads the normal or the error stream depending on the
 * status. A status below 400 is parsed as the caller's type, and anything else, like any
 * exception, marks the response unsuccessful. The callback is posted to the main looper, and a
 * failed response always reaches it with a non-null result.
 */
package com.belsavik.mobilebenefits.request;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.util.FileUtils;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.squareup.moshi.Moshi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client: each request runs on a background thread, its JSON answer is read with
 * Moshi, and the callback runs on the main thread. A request "with ticket" carries the session
 * ticket; one given a token carries the IdP token.
 */
public class FragmentNavigator {
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * A cached pool starts a thread when none is idle, so a slow request doesn't hold up the ones
     * queued after it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * A single Moshi instance serves every parse, and parse asks it for the type's adapter each
     * time.
     */
    private static final Moshi moshi = new Moshi.Builder().build();

    public interface DataCallback<T> {
        void onResponse(DataResponse<T> response);
    }

    /**
     * With no token there is no Authorization header.
     */
    public static <T> void load(String uri, Class<T> type, boolean withTicket, DataCallback<T> callback) {
        load(uri, type, withTicket, callback, null);
    }

    public static <T> void load(String uri, Class<T> type, boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        request("GET", uri, null, null, type, withTicket, callback, tokenInfo);
    }

    /**
     * Carries no token, which lets IdpTokenManager use it to get one.
     */
    public static <T> void post(String uri, byte[] body, Class<T> type, boolean withTicket, DataCallback<T> callback) {
        request("POST", uri, FORM, body, type, withTicket, callback, null);
    }

    /**
     * Same as load: a page of items, or a screen fetched again.
     */
    public static <T> void getData(String uri, Class<T> type, boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        request("GET", uri, null, null, type, withTicket, callback, tokenInfo);
    }

    /**
     * Same as load: the IdP's answer on resuming a request.
     */
    public static <T> void navigate(String uri, Class<T> type, boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        request("GET", uri, null, null, type, withTicket, callback, tokenInfo);
    }

    /**
     * Posts a form with the token.
     */
    public static <T> void postData(String uri, byte[] body, Class<T> type, boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        request("POST", uri, FORM, body, type, withTicket, callback, tokenInfo);
    }

    /**
     * Same as load: a file's bytes, with type byte[].
     */
    public static <T> void requestData(String uri, Class<T> type, boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        request("GET", uri, null, null, type, withTicket, callback, tokenInfo);
    }

    /**
     * Puts a JSON body with the token.
     */
    public static <T> void updateData(String uri, byte[] body, Class<T> type, boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        request("PUT", uri, "application/json; charset=utf-8", body, type, withTicket, callback, tokenInfo);
    }

    /**
     * Deletes what the address names, with the token.
     */
    public static <T> void deleteData(String uri, Class<T> type, boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        request("DELETE", uri, null, null, type, withTicket, callback, tokenInfo);
    }

    /**
     * Posts a file as the body, under its content type (application/octet-stream when none is
     * known), with its name in the query parameter fileName. The loading indicator, if any, shows
     * the upload done once the server has answered.
     */
    public static <T> void postFile(String uri, File file, String fileName, String contentType, Class<T> type, boolean withTicket,
                                    DataCallback<T> callback, LoadingIndicator loadingIndicator, IdpTokenManager.TokenInfo tokenInfo) {
        // The name is percent-encoded, so "a b.pdf" goes as fileName=a%20b.pdf.
        String uriWithName = Uri.parse(uri).buildUpon().appendQueryParameter("fileName", fileName).build().toString();
        // The whole file is read into memory on the calling thread before the request is queued.
        request("POST", uriWithName, contentType != null ? contentType : "application/octet-stream", FileUtils.readBytes(file), type, withTicket, response -> {
            // This wrapper runs on the main thread, so the indicator is updated there, for a
            // failed upload as much as a successful one.
            if (loadingIndicator != null)
                loadingIndicator.setProgress(100);
            callback.onResponse(response);
        }, tokenInfo);
    }

    private static <T> void request(String method, String uri, String contentType, byte[] body, Class<T> type,
                                    boolean withTicket, DataCallback<T> callback, IdpTokenManager.TokenInfo tokenInfo) {
        // The ticket is read now, on the caller's thread, so a ticket that changes while the
        // request is queued does not reach it.
        String ticket = withTicket ? LoginPreferences.getInstance(MobileBenefits.getAppContext()).getTicketKey() : null;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            DataResponse<T> response = send(method, uri, contentType, body, type, ticket, tokenInfo);
            // With a null callback the request is still sent and its response is dropped.
            if (callback != null)
                mainHandler.post(() -> callback.onResponse(response));
        });
    }

    private static <T> DataResponse<T> send(String method, String uri, String contentType, byte[] body, Class<T> type,
                                            String ticket, IdpTokenManager.TokenInfo tokenInfo) {
        DataResponse<T> response = new DataResponse<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestMethod(method);
            if (ticket != null)
                connection.setRequestProperty("Ticket", ticket);
            // A TokenInfo whose token is null adds no header.
            if (tokenInfo != null && tokenInfo.token != null)
                connection.setRequestProperty("Authorization", "Bearer " + tokenInfo.token);
            // Without a body (GET, DELETE) neither output nor Content-Type is set.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // For example, a 404 reads the error stream, which HttpURLConnection may give as null;
            // readAll turns that into no bytes.
            byte[] bytes = readAll(code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
            if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
                response.data = parse(bytes, type);
                // When the caller asked for ConsumerLoginResult, the same object also fills
                // result.
                if (response.data instanceof ConsumerLoginResult)
                    response.result = (ConsumerLoginResult) response.data;
            } else {
                response.setUnsuccessful();
                // An empty error body parses to null, and a body that isn't valid JSON throws into
                // the catch; either way the empty result below stands in.
                response.result = parse(bytes, ConsumerLoginResult.class);
            }
        } catch (IOException | RuntimeException e) {
            // Parse errors land here as well as network ones, so bad JSON on a 200 also gives an
            // unsuccessful response.
            AppLog.logFormat("Network", "%s %s failed: %s", method, uri, e);
            response.setUnsuccessful();
        }
        // The handlers read a failure's status: one the server didn't explain gets an empty result.
        if (!response.isSuccessful() && response.result == null)
            response.result = new ConsumerLoginResult();
        return response;
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(byte[] bytes, Class<T> type) throws IOException {
        // byte[] skips JSON entirely, so an empty file gives an empty array, not null.
        if (type == byte[].class)
            return (T) bytes;
        // An empty body, such as a 204 answer, stays successful with null data.
        if (bytes.length == 0)
            return null;
        // The body is decoded as UTF-8, and the JSON literal null also gives null data.
        return moshi.adapter(type).fromJson(new String(bytes, "UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null)
            return out.toByteArray();
        // try-with-resources closes the stream even when copying fails.
        try (InputStream stream = in) {
            FileUtils.copy(stream, out);
        }
        return out.toByteArray();
    }
}
