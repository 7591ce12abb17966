package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;
import android.text.TextUtils;

import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;
import java.util.Map;

/**
 * The server's answer to a post (sign-in, a form, an upload, a delete): a status and a message to
 * show, the link to open next, and the tokens and addresses some flows go on with.
 */
public class ConsumerLoginResult implements Serializable {
    /** The outcome name, e.g. "FormValidationFailed" or "InvalidToken". */
    public String status;
    public String message;
    /** How to show the message; "Enduring" asks for a dialog that cannot be cancelled. */
    public String messageDisplayStyle;
    public Link link;
    /** Validation failure reasons of a form, by input name. */
    public Map<String, String> reasons;
    public String idpToken;
    public String idpFingerprintToken;
    /** Sign-in ticket, kept with LoginPreferences.setTicketKey. */
    public String ticket;
    /** Address of the post-login screen. */
    public String postLoginScreenUri;
    /** The signed-in user's name and last-login message, for the profile. */
    public String consumerFullName;
    public String lastLoginDisplayMessage;
    /** Where to post the files linked to the form just posted. */
    public String linkedResourceUriAsText;
    /** Where to post the form again once its linked files are posted. */
    public String finalizeUri;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True when the result carries a link with an address.
     */
    public boolean hasLinkUri() {
        return link != null && !TextUtils.isEmpty(link.uri);
    }

    /**
     * Null when there is no finalize address.
     */
    public String getFinalizeUri() {
        return TextUtils.isEmpty(finalizeUri) ? null : finalizeUri;
    }

    public Uri getLinkedResourceUri() {
        return ResourceHelper.parseUri(linkedResourceUriAsText);
    }
}
