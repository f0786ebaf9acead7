package com.calmevel.pvp.network.request;

/**
 * Temporary object storage credentials.
 */
public class STSRequest extends BaseRequest {
    public STSRequest() {
        super("GET", "sts");
    }
}
