/*
 * Deletes one class from the current event on the server. execute sends the event id and the
 * class's raw id, and the callback reports the result with a message and resolves the job: true
 * with no data on success, false on failure. No local state is changed here; reject is used only
 * when starting the call throws.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CompClassSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteClassJob extends RequestJob<AppStateUploadRequest, CompClassSchema> {
    private final UICompClass uiCompClass;

    public DeleteClassJob(AppStateUploadRequest request, UICompClass uiCompClass) {
        super("class", request);
        this.uiCompClass = uiCompClass;
    }

    @Override
    public DeleteClassJob execute() {
        try {
            // The id field of the class's id is sent, together with the state's event id.
            API.instance.dormerixApiCompClassApiDeleteCompClassAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    uiCompClass.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            sendMessage(String.format("Warning: Failed to delete class %s (%s)!", uiCompClass.getNameShort(), statusCode));

                            // Failure resolves flagged false instead of rejecting, so the job
                            // still finishes.
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // The server returns no body (Void), so the job resolves with null
                            // data.
                            sendMessage("Deleted class " + uiCompClass.getNameShort());
                            resolve(new RequestJobResult<>(true, null));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Percent of the body sent, e.g. 50 of 200 bytes gives 25.0.
                            setProgress((float)bytesWritten / (float)contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            // Reached only when starting the call throws; request failures go through onFailure.
            reject();
        }
        return this;
    }
}
