package com.calmevel.pvp.network.response;

import com.calmevel.pvp.network.request.BaseRequest;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * What every request answers. respCode is 0 on success, else the HTTP status (-1 when the server
 * was not reached); respError carries the server's error code.
 */
public class BaseResponse {
    public transient int respCode;
    @SerializedName("error")
    public RespError respError;
    public transient Map<String, String> headers;
    public transient BaseRequest baseRequest;

    public static class RespError {
        public String code;
    }
}
