package com.belsavik.mobilebenefits.request;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * What a request brought back: the parsed data, and the server's ConsumerLoginResult (the answer
 * to a post, or the reason a request failed).
 */
public class DataResponse<T> {
    public T data;
    public ConsumerLoginResult result;
    private boolean successful = true;

    public void setUnsuccessful() {
        successful = false;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
