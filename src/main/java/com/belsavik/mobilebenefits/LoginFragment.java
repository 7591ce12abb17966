package com.belsavik.mobilebenefits;

import java.io.Serializable;

/**
 * The IdP's answer to a token request: the access token it grants.
 */
public class LoginFragment implements Serializable {
    public String idpAccessToken;

    public String getIdpAccessToken() {
        return idpAccessToken;
    }
}
