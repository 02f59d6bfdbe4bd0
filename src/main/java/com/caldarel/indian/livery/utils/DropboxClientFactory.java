package com.caldarel.indian.livery.utils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Keeps the app's one Dropbox client.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    /**
     * Builds the client once, with the SDK's own transport.
     */
    public static void init(String accessToken) {
        if (sDbxClient == null) {
            init(accessToken, StandardHttpRequestor.INSTANCE);
        }
    }

    /**
     * Builds the client on the given transport, replacing any client built before.
     */
    public static void init(String accessToken, HttpRequestor requestor) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("indian-livery")
                .withHttpRequestor(requestor)
                .build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
