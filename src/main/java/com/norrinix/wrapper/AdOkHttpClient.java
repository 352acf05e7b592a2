package com.norrinix.wrapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttp client the ad wrappers and the details fetcher share.
 *
 * <p>Ad networks are reached through the ad server set in the system property "reaper.server"
 * (default http://127.0.0.1:8765): every request is sent there with its path and query kept and
 * the network's own host in the header X-Reaper-Host.
 */
public enum AdOkHttpClient {
    /**
     * An enum singleton, so every wrapper shares one client and its connection pool.
     */
    INSTANCE;

    public static final String SERVER_PROPERTY = "reaper.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8765";
    public static final String HOST_HEADER = "X-Reaper-Host";

    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    return chain.proceed(toServer(chain.request()));
                }
            })
            .build();

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** Rewrites a request aimed at a network's host to the configured ad server. */
    static Request toServer(Request request) {
        // The property is read on every request, so a change applies to the next call without
        // rebuilding the client. A value that does not parse leaves the request unchanged.
        HttpUrl server = HttpUrl.parse(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
        HttpUrl url = request.url();
        // A request already aimed at the server's host and port is passed through without the
        // header. The scheme is not compared.
        if (server == null || (url.host().equals(server.host()) && url.port() == server.port())) {
            return request;
        }
        HttpUrl target = url.newBuilder()
                .scheme(server.scheme())
                .host(server.host())
                .port(server.port())
                .build();
        return request.newBuilder().url(target).header(HOST_HEADER, url.host()).build();
    }
}
