/*
 * Pushes local changes of one event entry to the server and reports the outcome via the RequestJob
 * base. An entry with no server id is skipped and resolved false while still holding the entry.
 * Otherwise execute builds an ApiCallback and calls the update endpoint with the GlobalState
 * credentials, the entry id and the entry's toUpdate payload. The callback resolves true with the
 * local entry on success, or false with null on failure.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class EditEventEntryJob extends RequestJob<AppStateUploadRequest,UIEventEntry> {
    UIEventEntry eventEntry;

    public EditEventEntryJob(AppStateUploadRequest request, UIEventEntry eventEntry){
        super("event entry",request);
        this.eventEntry = eventEntry;
    }

    @Override
    public EditEventEntryJob execute() {
        try {
            // A null id means the entry was never saved on the server, so there is nothing to
            // update. The false result keeps the entry, whereas a failed request carries null.
            if (eventEntry.getId().id == null) {
                sendMessage("Skip updating entry (not saved) " + " " + eventEntry.toReadable(request.state));
                this.resolve(new RequestJobResult<UIEventEntry>(false, eventEntry));
                return this;
            }
            ApiCallback<GetEventEntrySchema> apiCallback = new ApiCallback<GetEventEntrySchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String,List<String>> responseHeaders) {
                    e.printStackTrace();

                    // Every failure status is treated alike, and the job resolves with a null
                    // value.
                    sendMessage("Warning: Failed to edit entry " + eventEntry.toReadable(request.state) + "!");
                    EditEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(false, null));
                }

                @Override
                public void onSuccess(GetEventEntrySchema result, int statusCode, Map<String,List<String>> responseHeaders) {
                    // The GetEventEntrySchema returned by the server is not used. The job resolves
                    // with the local eventEntry instead.
                    sendMessage("Updated entry " + eventEntry.toReadable(request.state));
                    EditEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(true, eventEntry));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    // For example, 256 of 1024 bytes gives 25.0. The float cast keeps the fraction
                    // from truncating to 0.
                    EditEventEntryJob.this.setProgress((float)bytesWritten/contentLength*100);
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            };
            // toUpdate is called here, so the payload reflects the entry's state at the moment
            // execute runs.
            API.instance.dormerixApiEntryApiUpdateEventEntryAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
                    eventEntry.getId().id, eventEntry.toUpdate(), apiCallback);
        } catch (Throwable t){
            // Any Throwable in the try, including one from toReadable or toUpdate, ends the job
            // with reject.
            t.printStackTrace();
            this.reject();
        }

        return this;
    }
}
