/*
 * Retrieves the run results for the event in the request's state and converts each
 * GetRunResultSchema into a UIRunResult. execute starts an asynchronous API call authenticated
 * with GlobalState's device code and token and returns straight away, leaving completion to the
 * callback's resolve. When the server call fails, the job still resolves, flagged false with an
 * empty list, so the fetch sequence can move on. An ApiException raised while issuing the call
 * leads to reject.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetRunResultSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetRunResultsJob extends RequestJob<AppStateFetchRequest, List<UIRunResult>> {
    public GetRunResultsJob(AppStateFetchRequest request) {
        super("run results", request);
    }

    @Override
    public GetRunResultsJob execute() {
        try {
            // The event id is read inline from the request's state, which must be set before
            // execute runs.
            API.instance.dormerixApiRunResultApiGetEventRunResultsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, request.state.eventId, new ApiCallback<List<GetRunResultSchema>>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    sendMessage("Error! Could not get event times!\nWill try to continue.");
                    resolve(new RequestJobResult<List<UIRunResult>>(false, new ArrayList<>(0)));
                }

                @Override
                public void onSuccess(List<GetRunResultSchema> runResultSchemas, int statusCode, Map<String, List<String>> responseHeaders) {
                    // One UIRunResult per schema, in response order, so the count in the message
                    // below equals the response size.
                    List<UIRunResult> runResults = new ArrayList<>(runResultSchemas.size());
                    for (GetRunResultSchema runResultSchema : runResultSchemas) {
                        runResults.add(new UIRunResult(runResultSchema));
                    }

                    sendMessage(String.format("Done getting results (%s)...", runResults.size()));
                    resolve(new RequestJobResult<>(true, runResults));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // Percent downloaded; 600 of 2400 bytes reports 25.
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
