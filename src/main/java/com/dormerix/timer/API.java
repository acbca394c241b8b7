package com.dormerix.timer;

import com.dormerix.api.DefaultApi;
import com.dormerix.invoker.ApiClient;

public class API {
    public static DefaultApi instance;

    // The server's address comes from DORMERIX_API_URL, else the spec's server.
    public static void setup() {
        ApiClient client = new ApiClient();
        String url = System.getenv("DORMERIX_API_URL");
        if (url != null && !url.isBlank()) {
            client.setBasePath(url);
        }
        instance = new DefaultApi(client);
    }
}
