/*
 * Deletes one event entry on the server for an upload request and reports the outcome through the
 * RequestJob base. execute first checks whether the entry has a server id, and without one it
 * resolves at once with no request. Otherwise it builds an ApiCallback that turns the HTTP outcome
 * into a message and a RequestJobResult. It then passes the id, the callback, and the device code
 * and token from GlobalState to the API singleton.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteEventEntryJob extends RequestJob<AppStateUploadRequest,UIEventEntry> {
    UIEventEntry eventEntry;

    public DeleteEventEntryJob(AppStateUploadRequest request, UIEventEntry eventEntry) {
        super("event entry",request);
        this.eventEntry = eventEntry;
    }

    public DeleteEventEntryJob execute() {
        try {
            // A null id means the entry was never stored on the server, so there is nothing to
            // delete. The false result still carries the entry, which sets it apart from a failed
            // request, whose result carries null.
            if (eventEntry.getId().id == null) {
                this.sendMessage("Skipped deleting entry " + eventEntry.toReadable(request.state) + " (does not exist on server).");
                this.resolve(new RequestJobResult<UIEventEntry>(false, eventEntry));
                return this;
            }
            ApiCallback<Void> apiCallback = new ApiCallback<Void>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String,List<String>> responseHeaders) {
                    e.printStackTrace();
                    // A 404 counts as success because the entry is already gone, so the job
                    // resolves true with the entry.
                    if (statusCode == 404) {
                        DeleteEventEntryJob.this.sendMessage("Entry already deleted " + eventEntry.toReadable(request.state));
                        DeleteEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(true, eventEntry));

                    } else {
                        DeleteEventEntryJob.this.sendMessage("Warning: Failed to delete entry " + eventEntry.toReadable(request.state) + "!");
                        DeleteEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(false, null));
                    }
                }

                @Override
                public void onSuccess(Void v, int statusCode, Map<String,List<String>> responseHeaders) {
                    // The entry object itself is concatenated here rather than its toReadable
                    // form, so this text comes from its toString.
                    DeleteEventEntryJob.this.sendMessage("Deleted entry " + eventEntry);
                    DeleteEventEntryJob.this.resolve(new RequestJobResult<UIEventEntry>(true, eventEntry));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    // The float cast keeps the fraction, so 512 of 2048 bytes gives 0.25*100 =
                    // 25.0. A contentLength of 0 yields NaN or Infinity rather than an exception.
                    DeleteEventEntryJob.this.setProgress((float)bytesWritten/contentLength*100);
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            };
            // Device code and token are read from the GlobalState singleton at call time, so they
            // must be set before execute runs.
            API.instance.dormerixApiEntryApiDeleteEventEntryAsync(
                    GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
                    eventEntry.getId().id, apiCallback);
        } catch (Throwable t){
            // Any Throwable raised while checking the id, building the callback or issuing the
            // call ends the job through reject instead of resolve.
            t.printStackTrace();
            this.reject();
        }

       return this;
    }
}
