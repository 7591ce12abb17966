/*
 * Builds a form holding the tenant id and the token, posts it through FragmentNavigator, and tells
 * the callback whether the response succeeded. LogoutRequest carries the address and both values,
 * and nothing is sent until execute is called.
 */
package com.belsavik.mobilebenefits.task;

import android.net.Uri;

import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;

/**
 * Ends an app-auth session on the server: posts the tenant and the token to the logout address.
 */
public class LogoutTask {
    private final LogoutRequest request;
    private final LogoutCallback callback;

    public static class LogoutRequest {
        final Uri url;
        final String tenantId;
        final String token;

        public LogoutRequest(Uri url, String tenantId, String token) {
            this.url = url;
            this.tenantId = tenantId;
            this.token = token;
        }
    }

    public interface LogoutCallback {
        void onLogout(boolean logoutSuccess);
    }

    public LogoutTask(LogoutRequest request, LogoutCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    public void execute() {
        // A new form is built on each call, so the same task can be executed again with the same
        // values.
        Form form = new Form();
        form.addKeyValuePair("TenantId", request.tenantId);
        form.addKeyValuePair("Token", request.token);
        // Only the response's success flag reaches the callback, so no result body is read.
        FragmentNavigator.post(request.url.toString(), form.toByteArray(), Object.class, false,
                response -> callback.onLogout(response.isSuccessful()));
    }
}
