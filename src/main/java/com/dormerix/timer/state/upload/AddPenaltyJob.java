/*
 * Uploads one locally created penalty and brings the local state in line with the server's copy.
 * execute starts an asynchronous create call, and the callback builds a UIPenalty from the
 * response, gives it the local id of the uploaded penalty, then writes that id into the matching
 * penalty in request.state.penalties and into every queued penalty event. Either callback outcome
 * finishes the job through resolve, with a success flag, while reject is used only when starting
 * the call throws.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddPenaltyJob extends RequestJob<AppStateUploadRequest, UIPenalty> {
    /**
     * The local penalty being sent; its toCreate body is the request and its id is carried over to
     * the server copy.
     */
    UIPenalty penalty;

    public AddPenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
        super("penalty", request);
        this.penalty = penalty;
    }

    @Override
    public AddPenaltyJob execute() {
        // Only errors raised while starting the call land in the catch; a failed request arrives
        // later in onFailure instead.
        try {
            API.instance.dormerixApiPenaltyApiCreatePenaltyAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    penalty.toCreate(),
                    new ApiCallback<GetPenaltySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            sendMessage("Warning: Failed to save penalty " + penalty.toReadable(request.state) + "!");

                            // A failed upload still resolves the job, with the flag false and no
                            // data, rather than rejecting it.
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetPenaltySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIPenalty uiPenalty = new UIPenalty(result);
                            // The local id must be set before the comparisons below, since
                            // updatePenaltyId matches on this id.
                            uiPenalty.getId().updateLocal(penalty.getId());

                            // Check if this penalty matches a penalty used in the current event.
                            for (UIPenalty existingPenalty : request.state.penalties) {
                                // Only the first matching penalty in the state list is updated.
                                if (updatePenaltyId(uiPenalty, existingPenalty)) { break; }
                            }

                            // Check if we have any unsaved uploads that are using the same penalty.
                            for (AppEvent appEvent : request.state.getUnsavedDataEvents()) {
                                // There is no break here, so every queued add, edit or delete
                                // event for this penalty gets the new id; other event types are
                                // skipped.
                                switch (appEvent.type) {
                                    case AddPenalty:
                                    case EditPenalty:
                                    case DeletePenalty:
                                        updatePenaltyId(uiPenalty, appEvent.uiPenalty);
                                        break;
                                }
                            }

                            sendMessage("Uploaded penalty " + uiPenalty.toReadable(request.state));
                            // The job's data is the penalty built from the server response, not
                            // the local one.
                            resolve(new RequestJobResult<>(true, uiPenalty));
                        }

                        /**
                         * Updates a penalty that might be used in a separate location in the event with an updated id.
                         * @param uiPenalty Uploaded penalty from the server.
                         * @param existingPenalty Penalty that is pending an upload of the same penalty.
                         * @return true if the penalties match and we've updated one with the new information; otherwise false.
                         */
                        private boolean updatePenaltyId(UIPenalty uiPenalty, UIPenalty existingPenalty) {
                            // On a match the existing penalty's id is replaced with the uploaded
                            // penalty's id.
                            if (uiPenalty.getId().equals(existingPenalty.getId())) {
                                existingPenalty.setId(uiPenalty.getId());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Percent of the request body sent, e.g. 512 of 2048 bytes gives 25.0;
                            // with a zero content length the float division gives Infinity or NaN,
                            // not an exception.
                            setProgress((float)bytesWritten / (float)contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }
        return this;
    }
}
