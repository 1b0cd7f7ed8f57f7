/*
 * Sends HTTP requests relative to a fixed base URL over OkHttp and turns the responses into
 * strings, parsed objects or ad responses. Text and JSON calls all go through execute. It merges a
 * User-Agent, picks a content type, runs the call synchronously on the calling thread and reports
 * any failure as ApiException. The parsed variants hand the body string to ResponseParser together
 * with a ResponseType. Ad calls encode an AdRequest2 as protobuf, decode an AdResponse and turn
 * server error codes into exceptions that carry TrackBackData. The Observable methods run these
 * same blocking calls only when subscribed, on whatever thread subscribes.
 */
package app.api;

import android.text.TextUtils;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.model.entities.AdItem;
import com.tapsdk.tapad.model.entities.AdRequest2;
import com.tapsdk.tapad.model.entities.AdResponse;
import com.tapsdk.tapad.model.entities.TrackBackData;

import config.ConfigManager;
import error.ApiCodeException;
import app.errors.ApiException;

import java.io.IOException;
import java.util.Map;

import network.ResponseParser;
import network.ResponseType;
import network.UrlUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import config.RemoteConfig;

public class ApiClient {

    private final OkHttpClient client;
    private final String baseUrl;
    private final String userAgent;

    /**
     * Takes the builder's settings as they are; build only rejects a missing baseUrl, so client
     * and userAgent may still be null here.
     */
    private ApiClient(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.userAgent = builder.userAgent;
        this.client = builder.client;
    }

    public static class Builder {

        private OkHttpClient client;
        private String baseUrl;
        private String userAgent;

        public ApiClient build() {
            if (baseUrl == null) {
                throw new IllegalStateException("baseUrl required");
            }
            return new ApiClient(this);
        }

        public Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }
    }

    /**
     * Gives the size of the first ad item for error tracking. An item size of 0 gives 0, while a
     * negative size or an empty item list gives -1.
     */
    private long extractSize(AdRequest2 adRequest2) {
        if (adRequest2.getAdItemCount() > 0) {
            AdItem item = adRequest2.getAdItem(0);
            if (item.getSize() >= 0) {
                return item.getSize();
            }
        }
        return -1L;
    }

    /**
     * Shared path for getText and postJson. Returns the response body text, or "" when the body is
     * absent or is sent as application/octet-stream.
     */
    private String execute(String path,
                           Map<String, String> params,
                           Map<String, String> headers,
                           String method,
                           String body) {
        String url = UrlUtils.buildUrl(baseUrl + path, params);
        Request.Builder reqBuilder = new Request.Builder().url(url);
        // A caller-supplied User-Agent is held back here instead of being added, so it can be
        // combined with other values below; every other header passes straight through.
        String headerUserAgent = "";
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey().equals("User-Agent")) {
                    headerUserAgent = entry.getValue();
                } else {
                    reqBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        final String savedUA = ConfigManager.getInstance().getBrowserUserAgent();
        // With the remote flag browser_ua_enable equal to 1 (a missing flag reads as -1), the
        // client userAgent is appended only when shouldAppendUserAgent(url) allows it; with any
        // other value it is always appended. A saved browser UA takes precedence over the caller's
        // header. Example: saved UA "A" and client UA "B" give "A B" with the flag off, and "A"
        // with the flag on when appending is refused.
        if (RemoteConfig.getInstance().get("browser_ua_enable", Integer.class, -1) == 1) {
            if (savedUA != null && savedUA.length() > 0) {
                if (ConfigManager.getInstance().shouldAppendUserAgent(url)) {
                    headerUserAgent = savedUA + " " + userAgent;
                } else {
                    headerUserAgent = savedUA;
                }
            } else if (headerUserAgent != null && headerUserAgent.length() > 0) {
                if (ConfigManager.getInstance().shouldAppendUserAgent(url)) {
                    headerUserAgent += " " + userAgent;
                }
            } else {
                // Every branch leaves a non-null value. The builder's userAgent is never sent by
                // itself, only as a suffix to a saved or caller value.
                headerUserAgent = "";
            }
        } else {
            if (savedUA != null && savedUA.length() > 0) {
                headerUserAgent = savedUA + " " + userAgent;
            } else if (headerUserAgent != null && headerUserAgent.length() > 0) {
                headerUserAgent += " " + userAgent;
            } else {
                headerUserAgent = "";
            }
        }
        // An empty result means no User-Agent is set here, so OkHttp's own default applies.
        if (headerUserAgent.length() > 0) {
            reqBuilder.removeHeader("User-Agent");
            reqBuilder.addHeader("User-Agent", headerUserAgent);
        }

        if (body == null) {
            reqBuilder.method(method, null);
        } else {
            String contentType = null;
            // The caller's Content-Type header, when non-null and non-empty, also sets the body
            // media type; otherwise application/json is used.
            if (headers != null && headers.containsKey("Content-Type") && headers.get("Content-Type") != null) {
                contentType = headers.get("Content-Type");
            }
            if (contentType == null || contentType.length() == 0) {
                contentType = "application/json";
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);
            reqBuilder.method(method, requestBody);
        }

        Response res = null;
        try {
            // Blocking call on the current thread.
            res = client.newCall(reqBuilder.build()).execute();
            // Any non-2xx status becomes an ApiException carrying the status code, the reason
            // phrase and the error body text.
            if (!res.isSuccessful()) {
                String errorBody = res.body() != null ? res.body().string() : "";
                throw new ApiException(res.code(), res.message(), errorBody);
            }

            // Only an exact header match counts. A value with parameters, such as a charset, does
            // not match, and that body is then read as text.
            if ("application/octet-stream".equals(res.headers().get("Content-Type"))) {
                return "";
            }

            return res.body() != null ? res.body().string() : "";
        } catch (Throwable thr) {
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ignored) {
                }
            }
            if (thr instanceof ApiException) {
                throw (ApiException) thr;
            } else {
                throw new ApiException(9999, thr.getMessage(), "");
            }
        } finally {
            // On success the finally block closes the response after its body has been read; on
            // failure the catch has already closed it before rethrowing.
            if (res != null) {
                try {
                    res.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Sends raw bytes as an application/x-protobuf POST and returns only the HTTP status code.
     * Unlike execute, it does no User-Agent merging, and I/O failures surface as IOException
     * rather than ApiException.
     */
    public int postRaw(String path,
                       Map<String, String> params,
                       Map<String, String> headers,
                       byte[] body) throws IOException {
        String url = UrlUtils.buildUrl(baseUrl + path, params);
        Request.Builder reqBuilder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                reqBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        reqBuilder.method("POST", body == null ? null : RequestBody.create(MediaType.parse("application/x-protobuf"), body));

        Response res = client.newCall(reqBuilder.build()).execute();

        return res.code();
    }

    /**
     * GETs the path and parses the text with ResponseParser. HTTP failures arrive as ApiException,
     * and parse failures arrive as JSONException.
     */
    public <T> T getParsed(ResponseType<T> cls,
                           String path,
                           Map<String, String> params,
                           Map<String, String> headers) throws JSONException {
        String result = getText(path, params, headers);
        return ResponseParser.parse(result, cls);
    }

    /**
     * Same as getParsed, but POSTs jsonBody as JSON.
     */
    public <T> T postJsonParsed(ResponseType<T> cls,
                                String path,
                                Map<String, String> params,
                                Map<String, String> headers,
                                JSONObject jsonBody) throws JSONException {
        String result = postJson(path, params, headers, jsonBody);
        return ResponseParser.parse(result, cls);
    }

    public String getText(String path,
                          Map<String, String> params,
                          Map<String, String> headers) {
        return execute(path, params, headers, "GET", null);
    }

    public String postJson(String path,
                           Map<String, String> params,
                           Map<String, String> headers,
                           JSONObject jsonBody) {
        // The body is the object's toString form, sent with the caller's Content-Type or
        // application/json.
        return execute(path, params, headers, "POST", jsonBody.toString());
    }

    /**
     * Defers requestAd until subscription, then emits one AdResponse followed by completion.
     * Errors reach the subscriber only while it is still subscribed, and a failure inside onError
     * itself is swallowed.
     */
    public Observable<AdResponse> requestAdAsync(final String path,
                                                 final Map<String, String> params,
                                                 final Map<String, String> headers,
                                                 final AdRequest2 adRequest2) {
        return Observable.create(new ObservableOnSubscribe<AdResponse>() {
            @Override
            public void subscribe(ObservableEmitter<AdResponse> emitter) {
                try {
                    emitter.onNext(requestAd(path, params, headers, adRequest2));
                    emitter.onComplete();
                } catch (Exception | Error e) {
                    try {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    } catch (Throwable ignore) {

                    }
                }

            }
        });
    }

    /**
     * Blocking ad request that POSTs the protobuf-encoded AdRequest2 and decodes the body as an
     * AdResponse without checking the HTTP status. Returns null when the response has no body.
     */
    public AdResponse requestAd(String path,
                                Map<String, String> params,
                                Map<String, String> headers,
                                AdRequest2 adRequest2) {
        byte[] protoBody = adRequest2.toByteArray();
        long adSize = extractSize(adRequest2);
        AdResponse res = null;

        String url = UrlUtils.buildUrl(baseUrl + path, params);

        // The User-Agent comes from ConfigManager for the base URL, not from the builder's
        // userAgent. It is added after the caller's headers, so both may be present.
        String ua = ConfigManager.getInstance().getUserAgent(baseUrl);

        Request.Builder reqBuilder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                reqBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        if (!TextUtils.isEmpty(ua)) {
            reqBuilder.addHeader("User-Agent", ua);
        }

        if (protoBody == null) {
            reqBuilder.method("POST", null);
        } else {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-protobuf"), protoBody);
            reqBuilder.method("POST", requestBody);
        }

        try {
            Response response = client.newCall(reqBuilder.build()).execute();
            if (response.body() != null) {
                res = AdResponse.parseFrom(response.body().bytes());
            }
        } catch (IOException e) {
            // Covers transport errors and, because protobuf's InvalidProtocolBufferException is an
            // IOException, bodies that cannot be decoded. No track or request id is known here, so
            // both are empty.
            throw new ApiException(ErrorCodeEnum.COMMON_NET_ERROR.getCode(), e.getMessage(), ErrorCodeEnum.COMMON_NET_ERROR.getDesc(), new TrackBackData("", "", adSize));
        }

        // Checks run in this order. A non-zero code fails with the server message or a fixed
        // fallback. Code 0 with a message is a parameter error. Code 0 with no message and no ads
        // is an unknown error. Each exception carries the track and request ids.
        if (res != null) {
            //业务错误
            if (res.getCode() != 0) {
                String message = TextUtils.isEmpty(res.getMessage()) ? "未获取到广告素材:未知错误" : res.getMessage();
                throw new ApiException(res.getCode(), message, message, new TrackBackData(res.getTrackId(), res.getRequestId(), adSize));
            }
            if (!TextUtils.isEmpty(res.getMessage())) {
                //参数错误
                throw new ApiException(ErrorCodeEnum.COMMON_PARAM_INTERERROR.getCode(), res.getMessage(), res.getMessage(), new TrackBackData(res.getTrackId(), res.getRequestId(), adSize));
            } else {
                if (res.getAdsCount() < 1) {
                    //未知错误
                    throw new ApiCodeException(ErrorCodeEnum.COMMON_UNKOWN_ERROR.getCode(), ErrorCodeEnum.COMMON_UNKOWN_ERROR.getDesc(), res.getRequestId(), res.getTrackId());
                }
            }
        }

        return res;
    }

    /**
     * Shortcut with no query parameters and no headers.
     */
    public <T> Observable<T> getAsync(final ResponseType<T> cls, String path) {
        return getAsyncWithParams(cls, path, null);
    }

    public <T> Observable<T> getAsyncWithParams(final ResponseType<T> cls, String path, final Map<String, String> params) {
        return getAsyncWithHeaders(cls, path, params, null);
    }

    /**
     * Runs getParsed on subscription. The onComplete in finally also runs after onError, and
     * RxJava's create emitter ignores it then. With no isDisposed check here, an error after
     * disposal goes to RxJavaPlugins.onError.
     */
    public <T> Observable<T> getAsyncWithHeaders(final ResponseType<T> cls, final String path, final Map<String, String> params, final Map<String, String> headers) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                try {
                    emitter.onNext(getParsed(cls, path, params, headers));
                } catch (Exception | Error e) {
                    emitter.onError(e);
                } finally {
                    emitter.onComplete();
                }

            }
        });
    }

    /**
     * Like getAsyncWithHeaders, but checks isDisposed before signalling, so errors after disposal
     * are dropped instead of going to the global handler.
     */
    public <T> Observable<T> postJsonAsyncWithHeaders(final ResponseType<T> cls,
                                                      final String path,
                                                      final Map<String, String> params,
                                                      final Map<String, String> headers,
                                                      final JSONObject jsonBody) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                try {
                    emitter.onNext(postJsonParsed(cls, path, params, headers, jsonBody));
                } catch (Exception | Error e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                } finally {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }
            }
        });
    }

    /**
     * No query parameters or headers.
     */
    public <T> Observable<T> postJsonAsync(final ResponseType<T> cls, String path, final JSONObject jsonBody) {
        return postJsonAsyncWithHeaders(cls, path, null, null, jsonBody);
    }
}
