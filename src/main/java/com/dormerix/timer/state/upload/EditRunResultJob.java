/*
 * Sends local edits of one run result to the server and reports the outcome through the RequestJob
 * base. A run result without a server id is skipped and resolved false while still holding it.
 * Otherwise execute builds an ApiCallback and calls the update endpoint with the GlobalState
 * credentials, the id and the toUpdate payload. Only that call sits inside the try, so the earlier
 * steps are not covered by reject.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditRunResultJob extends RequestJob<AppStateUploadRequest,UIRunResult> {
    UIRunResult runResult;

    public EditRunResultJob(AppStateUploadRequest request, UIRunResult runResult){
        super("run result",request);
        this.runResult = runResult;
    }

    @Override
    public EditRunResultJob execute() {
        // The try starts only at the API call, so an exception from getId or toReadable here
        // propagates to the caller of execute instead of reaching reject.
        if (runResult.getId().id == null) {
            sendMessage("Skip updating result (not saved) " + " " + runResult.toReadable(request.state));
            // The false result still carries runResult, which marks it as an unsaved skip rather
            // than a failed request, whose result carries null.
            this.resolve(new RequestJobResult<UIRunResult>(false, runResult));
            return this;
        }
        ApiCallback<GetRunResultSchema> apiCallback = new ApiCallback<GetRunResultSchema>() {
            @Override
            public void onFailure(ApiException e, int statusCode, Map<String,List<String>> responseHeaders) {
                e.printStackTrace();
                // Every failure status, 404 included, produces this warning and a null result.
                sendMessage("Warning: Failed to edit run result " + runResult.toReadable(request.state) + "!");
                EditRunResultJob.this.resolve(new RequestJobResult<UIRunResult>(false, null));
            }
            @Override
            public void onSuccess(GetRunResultSchema schema, int statusCode, Map<String,List<String>> responseHeaders) {
                // The GetRunResultSchema returned by the server is unused. The job resolves with
                // the local runResult.
                sendMessage("Updated run result " + runResult.toReadable(request.state));
                EditRunResultJob.this.resolve(new RequestJobResult<UIRunResult>(true, runResult));
            }
            @Override
            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                // For example, 400 of 1600 bytes gives 25.0. A contentLength of 0 yields NaN or
                // Infinity rather than an exception.
                EditRunResultJob.this.setProgress((float)bytesWritten/contentLength*100);
            }
            @Override
            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
            }
        };
        try {
            // The credentials and the toUpdate payload are read at call time. A Throwable from any
            // of them, or from the call itself, ends the job through reject.
            API.instance.dormerixApiRunResultApiUpdateRunResultAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
                    runResult.getId().id, runResult.toUpdate(), apiCallback);
        } catch (Throwable t){
            t.printStackTrace();
            this.reject();
        }
        return this;
    }
}
