/*
 * Fetches the penalties of the event named in the request's state and converts each
 * GetPenaltySchema to a UIPenalty. execute reads the event id, starts the asynchronous API call
 * with GlobalState's device code and token, and returns immediately. The job only finishes when
 * the callback calls resolve. A failure reported through the callback resolves with a false flag
 * and an empty list, letting the rest of the fetch continue. An ApiException thrown when starting
 * the call rejects the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetPenaltySchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetPenaltiesJob extends RequestJob<AppStateFetchRequest, List<UIPenalty>> {

    public GetPenaltiesJob(AppStateFetchRequest request) {
        super("penalties", request);
    }

    @Override
    public GetPenaltiesJob execute() {
        try {
            // The state must already carry the chosen event, since the id is read before the call
            // is made.
            long eventId = request.state.eventId;
            API.instance.dormerixApiPenaltyApiGetEventPenaltiesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, eventId, new ApiCallback<List<GetPenaltySchema>>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    sendMessage("Error! Could not get penalties!\nWill try to continue.");
                    resolve(new RequestJobResult<List<UIPenalty>>(false, new ArrayList<>(0)));
                }

                @Override
                public void onSuccess(List<GetPenaltySchema> penalties, int statusCode, Map<String, List<String>> responseHeaders) {
                    // The converted list keeps the response's order and size; an empty response
                    // still resolves as a success with an empty list.
                    List<UIPenalty> newPenalties = new ArrayList<>(penalties.size());
                    for (GetPenaltySchema penalty : penalties) {
                        newPenalties.add(new UIPenalty(penalty));
                    }

                    sendMessage(String.format("Done getting penalties (%s)...", newPenalties.size()));
                    resolve(new RequestJobResult<>(true, newPenalties));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // Scales bytes received against the total to 0–100; 750 of 3000 bytes is 25.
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
