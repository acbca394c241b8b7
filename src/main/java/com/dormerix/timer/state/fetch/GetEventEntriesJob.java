/*
 * Fetches every entry for the event named by request.state.eventId and converts each into a
 * UIEventEntry. Any API failure, whether a 404 or another status, rejects the job, and its
 * messages state that loading cannot continue. Progress and status messages go through the base
 * class.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetEventEntrySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetEventEntriesJob extends RequestJob<AppStateFetchRequest, List<UIEventEntry>> {
    public GetEventEntriesJob(AppStateFetchRequest request) {
        super("event entries", request);
    }

    @Override
    public GetEventEntriesJob execute() {
        try {
            // The event id is captured once so that the callback's messages use the id requested.
            final long eventId = request.state.eventId;
            API.instance.dormerixApiEntryApiGetEventEntriesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventId, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    // Both branches reject and differ only in the message; a 404 suggests that the
                    // event no longer exists.
                    if (statusCode == 404) {
                        sendMessage("Could not find entries for event <internal id" + eventId + ">, cannot continue. Was the event deleted?");
                        reject();
                    } else {
                        sendMessage("Could not get entries for event <internal id" + eventId + ">, cannot continue.");
                        reject();
                    }
                }

                @Override
                public void onSuccess(List<GetEventEntrySchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // The list keeps the API's order; an empty reply resolves successfully with
                    // zero entries.
                    List<UIEventEntry> entries = new ArrayList<>(result.size());
                    for (GetEventEntrySchema entry : result) {
                        entries.add(new UIEventEntry(entry));
                    }

                    sendMessage(String.format("Done getting entries (%s)...", entries.size()));
                    resolve(new RequestJobResult<>(true, entries));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    ;
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // The fraction read is scaled to a percentage; for example, 750 of 1000 bytes
                    // gives 75.
                    float progress = (float) bytesRead / (float) contentLength;
                    setProgress(progress * 100f);
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            reject();
        }
        // Returns itself so that execute can be chained.
        return this;
    }
}
