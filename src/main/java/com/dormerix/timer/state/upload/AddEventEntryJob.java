package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Uploads one event entry. On success it rewrites the entry id held by penalties, run results, the
 * event's entries and pending upload events.
 */
public class AddEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {
    UIEventEntry eventEntry;

    public AddEventEntryJob(AppStateUploadRequest request, UIEventEntry eventEntry) {
        super("run result", request);
        this.eventEntry = eventEntry;
    }

    @Override
    public AddEventEntryJob execute() {
        try {
            API.instance.dormerixApiEntryApiCreateEventEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    eventEntry.getUnsavedEntry(),
                    new ApiCallback<GetEventEntrySchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            // If the entry is no longer in the local list, it was deleted while
                            // the upload was pending. The job then counts as done instead of
                            // failed.
                            boolean entryExists = false;
                            for (UIEventEntry entry : request.state.entries) {
                                // Objects.equals keeps this check null-safe if either id is null.
                                if (Objects.equals(entry.getId(), eventEntry.getId())) {
                                    entryExists = true;
                                    break;
                                }
                            }

                            if (entryExists) {
                                sendMessage(String.format("Warning: Failed to add entry %s (%s)!", eventEntry.toReadable(request.state), statusCode));
                                resolve(new RequestJobResult<>(false, null));
                            } else {
                                sendMessage(String.format("Ignoring failed to add entry %s because it was deleted locally (%s)!", eventEntry.toReadable(request.state), statusCode));
                                // Resolves as successful with no value, so a locally deleted entry
                                // is not reported as a failed upload.
                                resolve(new RequestJobResult<>(true, null));
                            }
                        }

                        @Override
                        public void onSuccess(GetEventEntrySchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIEventEntry uiEntry = new UIEventEntry(result);

                            // Carry over the local id.
                            uiEntry.getId().updateLocal(eventEntry.getId());

                            sendMessage("Uploaded entry " + uiEntry.toReadable(request.state));

                            // Update any penalties used in this entry.
                            for (UIPenalty penalty : request.state.penalties) {
                                // The loop has no break, so all penalties referring to this entry
                                // get the new id.
                                updatePenaltyEntryId(uiEntry, penalty);
                            }

                            // Update any run results used in this entry.
                            for (UIRunResult runResult : request.state.runResults) {
                                // The same applies to run results: every one that refers to this
                                // entry is updated.
                                updateRunResultEntryId(uiEntry, runResult);
                            }

                            // Check if this entry matches an entry used in the current event.
                            for (UIEventEntry entry : request.state.entries) {
                                if (updateEntryId(uiEntry, entry)) {
                                    // Only the first matching entry in the event is updated.
                                    break;
                                }
                            }

                            // Check if we have any unsaved uploads that are using the same entry.
                            for (AppEvent appEvent : request.state.getUnsavedDataEvents()) {
                                // Penalty and run-result events are checked for their entry id.
                                // Entry edit and delete events are checked for their own id, so
                                // those later uploads carry the server id.
                                switch (appEvent.type) {
                                    case AddPenalty:
                                    case EditPenalty:
                                    case DeletePenalty:
                                        updatePenaltyEntryId(uiEntry, appEvent.uiPenalty);
                                        break;

                                    case AddRunResult:
                                    case DeleteRunResult:
                                    case EditRunResult:
                                        updateRunResultEntryId(uiEntry, appEvent.uiRunResult);
                                        break;

                                    case DeleteEntry:
                                    case EditEntry:
                                        updateEntryId(uiEntry, appEvent.uiEventEntry);
                                        break;
                                }
                            }

                            resolve(new RequestJobResult<>(true, null));
                        }

                        /**
                         * Updates the entry id of a penalty that refers to the uploaded entry.
                         * @param uiEntry Uploaded entry from the server.
                         * @param penalty Penalty that refers to the same entry.
                         */
                        private void updatePenaltyEntryId(UIEventEntry uiEntry, UIPenalty penalty) {
                            // The uploaded id is the receiver, so a penalty with no entry id only
                            // reaches equals with null. By the equals contract that returns false.
                            if (uiEntry.getId().equals(penalty.getEntryId())) {
                                penalty.setEntryId(uiEntry.getId());
                            }
                        }

                        /**
                         * Updates the entry id of a run result that refers to the uploaded entry.
                         * @param uiEntry Uploaded entry from the server.
                         * @param runResult Run result that refers to the same entry.
                         */
                        private void updateRunResultEntryId(UIEventEntry uiEntry, UIRunResult runResult) {
                            if (uiEntry.getId().equals(runResult.getEntryId())) {
                                runResult.setEntryId(uiEntry.getId());
                            }
                        }

                        /**
                         * Updates an entry that might be used in a separate location in the event with an updated id.
                         * @param uiEntry Uploaded entry from the server.
                         * @param entry Entry that is pending an upload of the same entry.
                         * @return true if the entries match and we've updated one with the new information; otherwise false.
                         */
                        private boolean updateEntryId(UIEventEntry uiEntry, UIEventEntry entry) {
                            if (uiEntry.getId().equals(entry.getId())) {
                                // Unlike the other id updates, this changes the entry's existing
                                // id object in place instead of replacing it with the uploaded
                                // one.
                                entry.getId().updateFromRemote(uiEntry.getId());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            setProgress((float)bytesWritten / (float)contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            // Reached only if the call throws before it is sent. Server failures arrive through
            // onFailure instead.
            reject();
        }
        return this;
    }
}
