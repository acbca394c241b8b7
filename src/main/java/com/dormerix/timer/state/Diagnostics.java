/*
 * Sends a diagnostic payload to the server for the current device. uploadCurrent() puts
 * getDBJSON()'s text into a DiagnosticPayload, turns that into JSON with Gson and sends it with
 * the global device code and token through the async API call. It reports through onDone: null on
 * success, or a short error message on failure.
 */
package com.dormerix.timer.state;

import com.google.gson.Gson;
import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateDiagnosticPayloadResponseSchema;
import com.dormerix.model.CreateDiagnosticPayloadSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;

import java.util.List;
import java.util.Map;

public class Diagnostics {

    /**
     * Serialized by Gson as a JSON object whose dbState field holds the database text.
     */
    private static class DiagnosticPayload {
        String dbState;
    }

    private static String getDBJSON() {
        // TODO! Write all tables from the database in JSON format
        throw new RuntimeException("TODO");
    }

    public static void uploadCurrent(Callback<String> onDone) throws ApiException {

        // Supplies the device code and token that authenticate the upload.
        GlobalState globalState = GlobalState.getInstance();

        DiagnosticPayload payload = new DiagnosticPayload();
        payload.dbState = getDBJSON();

        // The payload travels as a JSON string inside the schema's payload field.
        String payloadText = new Gson().toJson(payload);

        CreateDiagnosticPayloadSchema createDiagnosticPayloadSchema =
                new CreateDiagnosticPayloadSchema();
        createDiagnosticPayloadSchema.setPayload(payloadText);

        // The call is async, so uploadCurrent returns before the result and onDone runs later from
        // the API's callback.
        API.instance.dormerixApiDiagnosticPayloadApiCreateDiagnosticPayloadAsync(
                globalState.deviceCode, globalState.token,
                createDiagnosticPayloadSchema,
                new ApiCallback<CreateDiagnosticPayloadResponseSchema>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        // Every failure, whatever its status code or exception, gives the same
                        // message.
                        onDone.call("An internal or network error occurred.");
                    }

                    @Override
                    public void onSuccess(CreateDiagnosticPayloadResponseSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                        // Null tells the caller that the upload succeeded.
                        onDone.call(null);
                    }

                    // Transfer progress is not reported to the caller.
                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                    }
                }
        );
    }

}
