/*
 * Uploads one locally created run result and spreads the server's id through the local state. The
 * callback builds a UIRunResult from the response and gives it the local id, then repoints
 * penalties whose run result id matches, updates the first matching run result in
 * request.state.runResults, and updates every queued penalty and run result event. Success
 * resolves with the server-built run result, a failed request resolves with false, and reject is
 * used only when starting the call throws.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddRunResultJob extends RequestJob<AppStateUploadRequest, UIRunResult> {
    /**
     * The local run result being sent; its toCreate body is the request and its id is carried to
     * the server copy.
     */
    UIRunResult runResult;

    public AddRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
        super("run result", request);
        this.runResult = runResult;
    }

    @Override
    public AddRunResultJob execute() {
        try {
            API.instance.dormerixApiRunResultApiCreateRunResultAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    runResult.toCreate(),
                    new ApiCallback<GetRunResultSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            // The warning has no status code; the job still resolves, flagged
                            // false with no data.
                            sendMessage("Warning: Failed to save run result " + runResult.toReadable(request.state) + "!");

                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetRunResultSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIRunResult uiRunResult = new UIRunResult(result);
                            // This must come before the matching below, which compares against
                            // this id.
                            uiRunResult.getId().updateLocal(runResult.getId());

                            sendMessage("Uploaded run result " + uiRunResult.toReadable(request.state));

                            // Update any penalties used in this run result.
                            for (UIPenalty penalty : request.state.penalties) {
                                // All penalties are checked with no break, so each penalty whose
                                // run result id matches is repointed.
                                updatePenaltyRunResultId(uiRunResult, penalty);
                            }

                            // Check if this runResult matches a runResult used in the current event.
                            for (UIRunResult existingRunResult : request.state.runResults) {
                                // Unlike the penalty loop, this stops at the first matching run
                                // result.
                                if (updateRunResultId(uiRunResult, existingRunResult)) { break; }
                            }

                            // Check if we have any unsaved uploads that are using the same runResult.
                            for (AppEvent appEvent : request.state.getUnsavedDataEvents()) {
                                // Entry events and any other types fall through with no change.
                                switch (appEvent.type) {
                                    case AddPenalty:
                                    case EditPenalty:
                                    case DeletePenalty:
                                        updatePenaltyRunResultId(uiRunResult, appEvent.uiPenalty);
                                        break;

                                    case AddRunResult:
                                    case EditRunResult:
                                    case DeleteRunResult:
                                        updateRunResultId(uiRunResult, appEvent.uiRunResult);
                                        break;
                                }
                            }

                            resolve(new RequestJobResult<>(true, uiRunResult));
                        }

                        // uiRunResult's id is the receiver of equals, so a penalty with a null run
                        // result id is passed in as the argument and doesn't call a method on null
                        // here.
                        private void updatePenaltyRunResultId(UIRunResult uiRunResult, UIPenalty penalty) {
                            if (uiRunResult.getId().equals(penalty.getRunResultId())) {
                                penalty.setRunResultId(uiRunResult.getId());
                            }
                        }

                        // Returns true on a match so the caller can stop scanning the state list;
                        // queued events ignore the result.
                        private boolean updateRunResultId(UIRunResult uiRunResult, UIRunResult existingRunResult) {
                            if (uiRunResult.getId().equals(existingRunResult.getId())) {
                                existingRunResult.setId(uiRunResult.getId());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Percent of the body sent, e.g. 300 of 1200 bytes gives 25.0.
                            setProgress((float)bytesWritten / (float)contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            // Reached only if starting the asynchronous call throws; a failed request resolves
            // with false in onFailure instead.
            reject();
        }
        return this;
    }
}
