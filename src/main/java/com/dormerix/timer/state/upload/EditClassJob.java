/*
 * Sends the edited fields of one competition class to the server and reports the server's reply
 * through the RequestJob base. execute builds an ApiCallback, then calls the update endpoint with
 * the GlobalState credentials, the event id from the request state, the class id and the toUpdate
 * payload. Success resolves with the schema the server returned, and failure resolves false with
 * null.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditClassJob extends RequestJob<AppStateUploadRequest, GetCompClassSchema> {
    /**
     * Set once in the constructor. Its id and toUpdate payload are read only when execute runs.
     */
    private final UICompClass uiCompClass;
    public EditClassJob(AppStateUploadRequest request, UICompClass uiCompClass) {
        super("class", request);
        this.uiCompClass = uiCompClass;
    }

    public EditClassJob execute() {
        try {
            ApiCallback<GetCompClassSchema> apiCallback = new ApiCallback<GetCompClassSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    // The status code goes into the warning, so a class with short name A failing
                    // with 403 produces "Warning: Failed to update class A (403)!".
                    sendMessage(String.format("Warning: Failed to update class %s (%s)!", uiCompClass.getNameShort(), statusCode));
                    resolve(new RequestJobResult<GetCompClassSchema>(false, null));
                }

                @Override
                public void onSuccess(GetCompClassSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Both the message and the resolved value come from the server's response
                    // rather than from uiCompClass.
                    sendMessage("Updated class " + result.getNameShort());
                    resolve(new RequestJobResult<GetCompClassSchema>(true, result));

                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    // Float division yields a percentage, for example 1024 of 4096 bytes gives
                    // 25.0.
                    EditClassJob.this.setProgress((float) bytesWritten / contentLength * 100);
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            };
            // There is no null-id check before this call, unlike the entry, penalty and run result
            // edit jobs. The class id is sent as it is, along with request.state.eventId.
            API.instance.dormerixApiCompClassApiUpdateCompClassAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
                    request.state.eventId, uiCompClass.getId().id, uiCompClass.toUpdate(), apiCallback);
        } catch (Throwable t) {
            // Anything thrown while building or issuing the call ends the job through reject.
            t.printStackTrace();
            this.reject();
        }
        return this;
    }
}
