/*
 * Runs a QR code login against a passport host and reads the signed-in user's profile from an API
 * host; both hosts come from system properties with built-in defaults. requestQrCode returns a URL
 * to show as a QR code plus an auth code. pollLogin is then called with that auth code and maps
 * each answer to a PollLoginResult state; on success it joins the returned cookies into one header
 * string that fetchMyInfo can send. All calls go through postForm or get, which add shared headers
 * and block in executeForText before Gson parses the body into a BiliResponse. These calls block,
 * so Android requires them to run off the main thread.
 */
package com.renravel.wearbili.bili;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renravel.wearbili.bili.model.BiliCookie;
import com.renravel.wearbili.bili.model.BiliResponse;
import com.renravel.wearbili.bili.model.MyInfo;
import com.renravel.wearbili.bili.model.PollLoginResult;
import com.renravel.wearbili.bili.model.QRAuthCodeData;
import com.renravel.wearbili.bili.model.QRPollData;
import com.renravel.wearbili.bili.model.QrAuthCodeResult;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 使用 TV 端接口获取二维码和登录凭证。
 */
public class BiliLoginRepository {
    // Settings, so a run can point both hosts at another server; read per repository.
    private final String PASSPORT_BASE_URL = System.getProperty("wearbili.passport", "https://passport.bilibili.com/");
    private final String API_BASE_URL = System.getProperty("wearbili.api", "https://api.bilibili.com/");

    private final OkHttpClient mHttpClient;
    private final Gson mGson;

    public BiliLoginRepository() {
        // One client per repository, with 20-second connect, read and write timeouts; a slower
        // server ends in an exception.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        mGson = new Gson();
    }

    public QrAuthCodeResult requestQrCode() throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("local_id", "0");
        // The timestamp is in whole seconds: 1234567 ms becomes "1234".
        form.put("ts", String.valueOf(System.currentTimeMillis() / 1000L));
        // The signature is computed from the fields already in the map and added last, so it is
        // not part of its own input.
        form.put("sign", BiliSigner.sign(form));
        BiliResponse<QRAuthCodeData> response = postForm(PASSPORT_BASE_URL + "x/passport-tv-login/qrcode/auth_code",
                form, new TypeToken<BiliResponse<QRAuthCodeData>>() {
                }.getType(), null);
        // A null body, a nonzero code or missing data each become an IOException carrying the
        // server message or the fallback text.
        if (response == null || response.getCode() != 0 || response.getData() == null) {
            throw new IOException(extractMessage(response));
        }
        return new QrAuthCodeResult(response.getData().getUrl(), response.getData().getAuthCode());
    }

    public PollLoginResult pollLogin(String authCode) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("auth_code", authCode);
        form.put("local_id", "0");
        form.put("ts", String.valueOf(System.currentTimeMillis() / 1000L));
        form.put("sign", BiliSigner.sign(form));
        BiliResponse<QRPollData> response = postForm(PASSPORT_BASE_URL + "x/passport-tv-login/qrcode/poll", form,
                new TypeToken<BiliResponse<QRPollData>>() {
                }.getType(), null);
        // Unlike requestQrCode, API-level failures here are returned as an error state rather than
        // thrown; network and HTTP errors still throw from execute.
        if (response == null) {
            return PollLoginResult.error("空响应");
        }
        // Code 0 with data means login finished; missing cookie info gives an empty cookie string,
        // not null.
        if (response.getCode() == 0 && response.getData() != null) {
            String cookie = buildCookie(response.getData().getCookieInfo() == null ? null : response.getData().getCookieInfo().getCookies());
            return PollLoginResult.success(response.getData().getAccessToken(), cookie);
        }
        // The other codes map to fixed states: 86090 to scanned, 86039 or 86101 to waiting, 86038
        // to expired, and anything else to an error with the server message.
        if (response.getCode() == 86090) {
            return PollLoginResult.scanned();
        }
        if (response.getCode() == 86039 || response.getCode() == 86101) {
            return PollLoginResult.waiting();
        }
        if (response.getCode() == 86038) {
            return PollLoginResult.expired();
        }
        return PollLoginResult.error(extractMessage(response));
    }

    public MyInfo fetchMyInfo(String cookie) throws Exception {
        BiliResponse<MyInfo> response = get(API_BASE_URL + "x/space/myinfo",
                new TypeToken<BiliResponse<MyInfo>>() {
                }.getType(), cookie);
        // Same failure rule as requestQrCode: a null response, a nonzero code or null data throws
        // IOException.
        if (response == null || response.getCode() != 0 || response.getData() == null) {
            throw new IOException(extractMessage(response));
        }
        return response.getData();
    }

    <T> BiliResponse<T> postForm(String url, Map<String, String> form, Type type, String cookie) throws Exception {
        // Fields are sent in HashMap iteration order.
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> item : form.entrySet()) {
            bodyBuilder.add(item.getKey(), item.getValue());
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(bodyBuilder.build());
        // The cookie may be null, in which case no Cookie header is sent.
        applyCommonHeaders(requestBuilder, cookie);
        return execute(requestBuilder.build(), type);
    }

    <T> BiliResponse<T> get(String url, Type type, String cookie) throws Exception {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .get();
        applyCommonHeaders(requestBuilder, cookie);
        return execute(requestBuilder.build(), type);
    }

    private void applyCommonHeaders(Request.Builder requestBuilder, String cookie) {
        // Every request from this class gets the same fixed, browser-like headers.
        requestBuilder.addHeader("User-Agent", "Mozilla/5.0 BiliDroid/7.39.0 (developer@mail.example)");
        requestBuilder.addHeader("Accept", "application/json, text/plain, */*");
        requestBuilder.addHeader("Accept-Language", "zh-CN,zh;q=0.9");
        requestBuilder.addHeader("Referer", "https://www.bilibili.com/");
        requestBuilder.addHeader("Origin", "https://www.bilibili.com");
        if (cookie != null && cookie.length() > 0) {
            requestBuilder.addHeader("Cookie", cookie);
        }
    }

    private <T> BiliResponse<T> execute(Request request, Type type) throws Exception {
        // Gson returns null for an empty body, which is why each caller checks for a null
        // response.
        return mGson.fromJson(executeForText(request), type);
    }

    /** The body as text, for answers that are not JSON too (danmaku XML). */
    String executeForText(Request request) throws Exception {
        Response response = mHttpClient.newCall(request).execute();
        try {
            // A non-2xx status throws before the body is read; for example, a 404 reply raises
            // IOException "HTTP 404".
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body() == null ? "" : response.body().string();
        } finally {
            // Closing in finally releases the connection on both the success path and the error
            // path.
            response.close();
        }
    }

    private String buildCookie(List<BiliCookie> cookies) {
        // A null or empty list yields "", the same as a session without cookies.
        if (cookies == null || cookies.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cookies.size(); i++) {
            if (i > 0) {
                builder.append("; ");
            }
            // Joins name=value pairs with "; "; for example, two cookies a=1 and b=2 give "a=1;
            // b=2".
            builder.append(cookies.get(i).getName()).append('=').append(cookies.get(i).getValue());
        }
        return builder.toString();
    }

    String extractMessage(BiliResponse<?> response) {
        // Falls back to a fixed message when the response or its message is null or empty, so the
        // thrown exceptions never carry a null text.
        if (response == null || response.getMessage() == null || response.getMessage().length() == 0) {
            return "接口返回异常";
        }
        return response.getMessage();
    }
}
