/*
 * Stand-in for the Weibo SDK (sign-in service, not rebuilt): an authorisation error.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
