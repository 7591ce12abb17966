package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import java.io.Serializable;

/**
 * The resources offered before sign-in, part of the startup bundle. No member is read yet.
 */
public class PreLoginResourcesBundle implements Serializable {
}
