package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The forgot username / password part of the startup bundle. No member is read yet.
 */
public class ForgotUsernamePasswordBundle implements Serializable {
}
