/*
 * Uploads the edited fields of one penalty and reports the outcome through the RequestJob base. A
 * penalty without a server id is not sent and resolves false with the penalty attached. Otherwise
 * an ApiCallback is built and the update endpoint is called with the GlobalState device code and
 * token, the penalty id and the toUpdate payload. Success resolves true with the local penalty,
 * and failure resolves false with null.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditPenaltyJob extends RequestJob<AppStateUploadRequest,UIPenalty> {
    UIPenalty penalty;

    public EditPenaltyJob(AppStateUploadRequest request, UIPenalty penalty){
        super("penalty",request);
        this.penalty = penalty;
    }

    @Override
    public EditPenaltyJob execute() {
        try {
            // A null id marks a penalty not yet saved on the server, so no update can target it.
            // Keeping the penalty in the result separates this skip from a failed request, which
            // resolves with null.
            if (penalty.getId().id == null) {
                sendMessage("Skip updating penalty (not saved) " + " " + penalty.toReadable(request.state));
                this.resolve(new RequestJobResult<UIPenalty>(false, penalty));
                return this;
            }
            ApiCallback<GetPenaltySchema> apiCallback = new ApiCallback<GetPenaltySchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String,List<String>> responseHeaders) {
                    e.printStackTrace();

                    // No status code is singled out, so any failure gives the warning and a null
                    // result.
                    sendMessage("Warning: Failed to edit penalty " + penalty.toReadable(request.state) + "!");
                    EditPenaltyJob.this.resolve(new RequestJobResult<UIPenalty>(false, null));
                }

                @Override
                public void onSuccess(GetPenaltySchema getEventPenaltySchema, int statusCode, Map<String,List<String>> responseHeaders) {
                    // The returned GetPenaltySchema is ignored. The job resolves with the local
                    // penalty object.
                    sendMessage("Updated penalty " + penalty.toReadable(request.state));
                    EditPenaltyJob.this.resolve(new RequestJobResult<UIPenalty>(true, penalty));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    // For example, 200 written of 800 bytes yields 25.0 percent. Without the float
                    // cast the division would truncate to 0.
                    EditPenaltyJob.this.setProgress((float)bytesWritten/contentLength*100);
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            };
            // The payload is built by toUpdate at call time, and the credentials are read from
            // GlobalState at the same moment.
            API.instance.dormerixApiPenaltyApiUpdatePenaltyAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
                    penalty.getId().id, penalty.toUpdate(), apiCallback);
        } catch (Throwable t){
            // Exceptions raised anywhere in the try, whether from getId, toReadable, toUpdate or
            // the API call, end the job through reject.
            t.printStackTrace();
            this.reject();
        }

        return this;
    }
}
