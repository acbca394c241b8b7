/*
 * Loads the segments of the event named in the request's state and hands them on as UIEventSegment
 * objects through the job result. execute starts an asynchronous API call with the device code and
 * token from GlobalState and returns at once, so the outcome reaches the job later, through
 * resolve in the callback. A failed response still resolves, with a false flag and an empty list,
 * so the wider fetch can go on. An ApiException thrown while the call is being set up rejects the
 * job instead.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.EventSegmentSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetEventSegmentsJob extends RequestJob<AppStateFetchRequest, List<UIEventSegment>> {

    public GetEventSegmentsJob(AppStateFetchRequest request) {
        super("event segments", request);
    }

    @Override
    public GetEventSegmentsJob execute() {
        try {
            // The event id is read from the request's state before the call, so that state must
            // already name an event.
            long eventId = request.state.eventId;
            API.instance.dormerixApiSegmentApiGetEventSegmentsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventId, new ApiCallback<List<EventSegmentSchema>>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    sendMessage("Error! Could not get event segments!\nWill try to continue.");
                    // Resolving rather than rejecting lets later jobs proceed; the false flag and
                    // empty list tell consumers that nothing was loaded.
                    resolve(new RequestJobResult<List<UIEventSegment>>(false, new ArrayList<>(0)));
                }

                @Override
                public void onSuccess(List<EventSegmentSchema> segments, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Each schema is wrapped one-to-one in response order, so the result has the
                    // same size as the response.
                    List<UIEventSegment> newSegments = new ArrayList<>(segments.size());
                    for (EventSegmentSchema segment : segments) {
                        newSegments.add(new UIEventSegment(segment));
                    }

                    sendMessage(String.format("Done getting event segments (%s)...", newSegments.size()));
                    resolve(new RequestJobResult<>(true, newSegments));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // Bytes read as a share of the total length, scaled to 0–100; 512 of 2048
                    // bytes gives 25.
                    setProgress(bytesRead/(float)contentLength * 100f);
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            reject();
        }
        return this;
    }
}
