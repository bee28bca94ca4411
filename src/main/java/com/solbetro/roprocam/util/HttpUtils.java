package com.solbetro.roprocam.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP calls on OkHttp; call them off the UI thread.
 */
public class HttpUtils {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /** The body of a GET, or null when the request fails. */
    public static String submitGetData(String url) {
        return bodyOf(new Request.Builder().url(url).build());
    }

    /** A form POST of the params in the given encoding; the body, or null when the request fails. */
    public static String submitPostData(String url, Map<String, String> params, String encoding) {
        FormBody.Builder form = new FormBody.Builder(Charset.forName(encoding));
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return bodyOf(new Request.Builder().url(url).post(form.build()).build());
    }

    /** The body of a GET from startByte on, or null when the request fails. */
    public static InputStream getInptStreamFW(String url, int startByte) {
        try {
            Response response = client.newCall(new Request.Builder().url(url)
                    .header("Range", "bytes=" + startByte + "-").build()).execute();
            if (response.isSuccessful()) {
                return response.body().byteStream();
            }
            response.close();
        } catch (IOException e) {
            Log.e("HttpUtils", "GET " + url + " failed: " + e);
        }
        return null;
    }

    private static String bodyOf(Request request) {
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
            Log.e("HttpUtils", request.method() + " " + request.url() + ": HTTP " + response.code());
        } catch (IOException e) {
            Log.e("HttpUtils", request.method() + " " + request.url() + " failed: " + e);
        }
        return null;
    }
}
