package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.List;

/**
 * What files an input takes: where they may come from ("CloudStorage" lets the user pick a
 * document), their MIME types, the largest size in bytes, and the messages shown when a file is
 * too large or can't be read.
 */
public class LinkedResourceInput implements Serializable {
    public List<String> allowedDataSources;
    public List<String> allowedMimeTypes;
    public long maximalFileSize;
    public String fileSizeErrorMessage;
    public String fileUploadGenericErrorMessage;
}
