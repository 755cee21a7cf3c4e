/*
 * Hands out one Retrofit ApiService for the server URL setting and rebuilds it, together with its
 * OkHttp client, whenever the setting differs from the URL it was built with. An interceptor reads
 * the static identifier and secret each time a request is sent. Once setSecret has stored a
 * non-null secret, every later request carries both headers, even on a service built earlier.
 */
package com.belvarex.auto.mastercontrol.api;

import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The server's API. Once a secret is set, every request carries the device identifier and the
 * secret as headers; callbacks run on the main looper.
 */
public class ServiceUtil {
    private static final String HEADER_IDENTIFIER = "X-Device-Identifier";
    private static final String HEADER_SECRET = "X-Device-Secret";

    private static String identifier;
    private static String secret;

    private static String baseUrl;
    private static ApiService apiService;

    /**
     * Built anew when the server URL setting changes.
     */
    public static synchronized ApiService apiService() {
        String url = SettingUtils.getServerUrl();
        // For example, after SettingUtils.setServerUrl stores a new URL, the next call finds url
        // unequal to baseUrl and builds a fresh client and service.
        if (apiService == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request.Builder builder = chain.request().newBuilder();
                            // Until a secret is set, requests go out without either header.
                            if (secret != null) {
                                builder.header(HEADER_IDENTIFIER, identifier);
                                builder.header(HEADER_SECRET, secret);
                            }
                            return chain.proceed(builder.build());
                        }
                    })
                    .build();
            // Retrofit rejects a base URL that does not end in '/', so the setting has to keep its
            // trailing slash.
            apiService = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
            // Recorded only after the build has succeeded; if building throws, the next call tries
            // again.
            baseUrl = url;
        }
        return apiService;
    }

    /**
     * Passing a null secret stops the headers on all later requests.
     */
    public static synchronized void setSecret(String identifier, String secret) {
        ServiceUtil.identifier = identifier;
        ServiceUtil.secret = secret;
    }
}
