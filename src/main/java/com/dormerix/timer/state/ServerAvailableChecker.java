/*
 * Asks the server for its status without waiting and records the answer in the shared static
 * status field. The callback is called once on each path: a failed request, a reply (AVAILABLE
 * only when the status text is "OK") or an error while building the call. Progress callbacks from
 * the API client are ignored.
 */
package com.dormerix.timer.state;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.StatusResponseSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ServerAvailableChecker {

    /**
     * Shared across the app and UNKNOWN until the first check finishes; each check overwrites it.
     */
    public static ServerStatus status = ServerStatus.UNKNOWN;
    public enum ServerStatus {
        UNKNOWN,
        NOT_AVAILABLE,
        AVAILABLE
    }
    public static void checkIsServerAvailable(final Callback<ServerStatus> cb) {
        try {
            API.instance.dormerixApiStatusApiGetStatusAsync(new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    status = ServerStatus.NOT_AVAILABLE;
                    Logger.log("ServerAvailableChecker", String.format("Server is %s", status));
                    cb.call(status);
                }

                @Override
                public void onSuccess(StatusResponseSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Any status other than "OK", including null, counts as not available.
                    status = Objects.equals(result.getStatus(), "OK") ? ServerStatus.AVAILABLE : ServerStatus.NOT_AVAILABLE;
                    Logger.log("ServerAvailableChecker", String.format("Server is %s", status));
                    cb.call(status);
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            // An error while building the request is reported the same way as a failed request.
            Logger.log("ServerAvailableChecker", "Failed to create api call to check server status.");
            e.printStackTrace();
            status = ServerStatus.NOT_AVAILABLE;
            cb.call(status);
        }
    }

}
