package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.List;

/**
 * A screen as the server sends it: its address, title and content (type) name, an optional
 * heading, and the lists of items it shows.
 */
public class Screen implements Serializable {
    public String uri;
    public String title;
    /** The screen's content name, e.g. "HsaDistributionOptions"; also read as its screen type. */
    public String content;
    public String heading;
    public String subheading;
    public String analyticsScreenName;
    public List<ScreenList> lists;
}
