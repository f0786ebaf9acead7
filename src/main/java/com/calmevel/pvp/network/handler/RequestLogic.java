/*
 * Runs HTTP calls with one shared OkHttpClient and Gson. Builder collects a task id, a request and
 * a listener. execute runs fetch on a background thread, then passes the result to the listener's
 * deliver on the main thread. fetch encodes params as a query, a form or multipart, adds the
 * session's bearer token, and turns any answer or failure into a response of the listener's type.
 */
package com.calmevel.pvp.network.handler;

import com.calmevel.pvp.network.koalahttp.ExecuteHelper;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.BaseRequest;
import com.calmevel.pvp.network.response.BaseResponse;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.PreferencesStore;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a request to the server at PreferencesStore's base URL on a background thread, with the
 * session token when signed in, and hands the parsed response to the listener on the main thread.
 */
public class RequestLogic {
    /**
     * The client is shared by every request, so OkHttp pools connections across calls.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    private final String taskId;
    private final BaseRequest request;
    private final KoalaTaskListener listener;

    private RequestLogic(Builder builder) {
        taskId = builder.taskId;
        request = builder.request;
        listener = builder.listener;
    }

    public void execute() {
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                final BaseResponse result = fetch(taskId, request, listener.getResponseType());
                ExecuteHelper.getLogicHelper().executeOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.deliver(result);
                    }
                });
            }
        });
    }

    /**
     * Sends the request on the calling thread. The answer always has respCode set: 0 for a 2xx
     * status, else the status, or -1 with error code "network_error" when nothing came back.
     */
    public static <T extends BaseResponse> T fetch(String taskId, BaseRequest request, Type type) {
        // If the base URL plus path is not a valid http or https URL, the exception is thrown
        // here, outside the try below.
        HttpUrl.Builder url = HttpUrl.get(PreferencesStore.getInstance().getApiBaseUrl() + request.getPath()).newBuilder();
        RequestBody body = null;
        // With params size=20 and before=123, a GET gives ?size=20&before=123, while a POST with
        // no extras sends the same pairs as a form body.
        if (request.getMethod().equals("GET")) {
            for (Map.Entry<String, Object> e : request.getParams().entrySet()) {
                url.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            }
        } else if (request.getExtras().isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> e : request.getParams().entrySet()) {
                form.add(e.getKey(), String.valueOf(e.getValue()));
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> e : request.getParams().entrySet()) {
                multipart.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
            }
            for (BaseRequest.Request part : request.getExtras()) {
                multipart.addFormDataPart(part.name, part.fileName, part.body);
            }
            body = multipart.build();
        }
        // The tag holds the task id on the call, and a GET passes the null body that OkHttp
        // requires for GET.
        Request.Builder http = new Request.Builder().url(url.build()).tag(taskId).method(request.getMethod(), body);
        SessionResponse session = PreferencesStore.getInstance().getUserInfo();
        if (session != null && session.token != null) {
            // The header is added only for a saved session that has a token; otherwise the call
            // goes out without it.
            http.header("Authorization", "Bearer " + session.token);
        }
        T result;
        try (Response response = client.newCall(http.build()).execute()) {
            String text = response.body().string();
            // An empty body is parsed as {}, so a response object always exists. respCode is then
            // 0 for a 2xx status such as 200, and the status itself otherwise, such as 404.
            result = gson.fromJson(text.isEmpty() ? "{}" : text, type);
            result.respCode = response.isSuccessful() ? 0 : response.code();
            // Case-insensitive keys match content-type and Content-Type alike, and for a repeated
            // header only the last value is kept.
            result.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : response.headers().names()) {
                result.headers.put(name, response.header(name));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = gson.fromJson("{}", type);
            result.respCode = -1;
            result.respError = new BaseResponse.RespError();
            result.respError.code = "network_error";
        }
        // Callers can always read respError when respCode is not 0; for example, a 500 with no
        // error JSON gets an empty RespError.
        if (result.respCode != 0 && result.respError == null) {
            result.respError = new BaseResponse.RespError();
        }
        result.baseRequest = request;
        return result;
    }

    public static class Builder {
        private String taskId;
        private BaseRequest request;
        private KoalaTaskListener listener;

        public Builder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setRequest(BaseRequest request) {
            this.request = request;
            return this;
        }

        public Builder setListener(KoalaTaskListener listener) {
            this.listener = listener;
            return this;
        }

        public RequestLogic build() {
            return new RequestLogic(this);
        }
    }
}
