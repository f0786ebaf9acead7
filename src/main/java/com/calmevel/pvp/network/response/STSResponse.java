package com.calmevel.pvp.network.response;

/**
 * Temporary object storage credentials; expiration is an ISO-8601 UTC time.
 */
public class STSResponse extends BaseResponse {
    public String access_key_id;
    public String access_key_secret;
    public String security_token;
    public String expiration;
    public String oss_bucket_name;
    public String oss_dir_name;
    public String oss_endpoint;
}
