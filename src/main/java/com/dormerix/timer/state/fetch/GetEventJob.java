/*
 * Fetches one event by id as an asynchronous RequestJob and wraps the API schema in a UIEvent. An
 * API failure, whether a 404 or another status, resolves the job with an unsuccessful result and
 * null data instead of rejecting it. Only an exception thrown while starting the call rejects the
 * job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class GetEventJob extends RequestJob<AppStateFetchRequest, UIEvent> {
    /**
     * A raw numeric id, passed unchanged to the API and used in the status messages.
     */
    private final long id;

    public GetEventJob(AppStateFetchRequest request, long id) {
        super("event", request);
        this.id = id;
    }

    @Override
    public GetEventJob execute() {
        try {
            API.instance.dormerixApiEventApiGetEventAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, id, new ApiCallback<EventSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    // Both failure branches resolve with (false, null), so a caller tells failure
                    // apart by the flag or the null result.
                    if (statusCode == 404) {
                        sendMessage("Could not find event <internal id " + id + ">, continuing.");
                        resolve(new RequestJobResult<>(false, null));
                    } else {
                        sendMessage("Warning: Failed to get event <internal id " + id + ">!");
                        resolve(new RequestJobResult<>(false, null));
                    }
                }

                @Override
                public void onSuccess(EventSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // The schema is wrapped in a UIEvent, and the message shows the event through
                    // its string form.
                    UIEvent event = new UIEvent(result);

                    sendMessage("Got event " + event);
                    resolve(new RequestJobResult<>(true, event));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    ;
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // The fraction read is scaled to a percentage; for example, 200 of 800 bytes
                    // gives 25.
                    float progress = (float) bytesRead / (float) contentLength;
                    setProgress(progress * 100f);
                }
            });
        } catch (Throwable e) {
            // An exception while setting up the call rejects the job instead of resolving it.
            e.printStackTrace();
            reject();
        }

        return this;
    }
}
