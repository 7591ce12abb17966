package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The new user (registration) part of the startup bundle. No member is read yet.
 */
public class NewUserBundle implements Serializable {
}
