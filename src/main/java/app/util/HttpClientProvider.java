package app.util;

import java.util.concurrent.TimeUnit;

public class HttpClientProvider {

    public static h.w client;

    /**
     * Built on the first call and reused after that; each of the three builder calls gets 60
     * seconds.
     */
    public static h.w getClient() {
        if (client == null) {
            h.w.b_2 builder = new h.w.b_2();
            builder.a(60L, TimeUnit.SECONDS);
            builder.c(60L, TimeUnit.SECONDS);
            builder.b(60L, TimeUnit.SECONDS);
            client = builder.a();
        }
        return client;
    }

}
