package com.calmevel.pvp.network.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * A call to the server: method, path under the configured base URL, parameters (query string for
 * GET, form body otherwise) and file parts; with file parts the body is multipart.
 */
public class BaseRequest implements Serializable {
    private final String method;
    private final String path;
    private final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
    private final ArrayList<Request> extras = new ArrayList<>();

    public BaseRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public void addParams(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addExtra(Request request) {
        extras.add(request);
    }

    public List<Request> getExtras() {
        return extras;
    }

    /**
     * A file part of a multipart body.
     */
    public static class Request implements Serializable {
        public final String name;
        public final String fileName;
        public final transient RequestBody body;

        public Request(String name, String fileName, RequestBody body) {
            this.name = name;
            this.fileName = fileName;
            this.body = body;
        }
    }
}
