/*
 * Lazily builds one shared OkHttp client with 60-second connect, write and read timeouts, stores
 * it in the public static field, and returns that stored instance on every later call.
 */
package app.util;

import java.util.concurrent.TimeUnit;

public class HttpClientProvider {

    public static okhttp3.OkHttpClient client;

    public static okhttp3.OkHttpClient getClient() {
        if (client == null) {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            client = builder.build();
        }
        return client;
    }

}
