/*
 * Fetches the caller's past competitors from the API and passes the schema list straight through
 * as the job result, without converting it. execute starts the asynchronous call using
 * GlobalState's device code and token and returns the job before the response arrives. A failed
 * response resolves with a false flag and an empty list, so later jobs still run. An ApiException
 * raised while starting the call rejects the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetMyCompetitorsJob extends RequestJob<AppStateFetchRequest, List<GetCompetitorSchema>> {

    public GetMyCompetitorsJob(AppStateFetchRequest request) {
        super("past competitors", request);
    }

    @Override
    public GetMyCompetitorsJob execute() {
        try {
            API.instance.dormerixApiCompetitorApiGetMyCompetitorsAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, 1000, true, true, new ApiCallback<List<GetCompetitorSchema>>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    sendMessage("Error! Could not get past competitor info!\nWill try to continue.");
                    resolve(new RequestJobResult<List<GetCompetitorSchema>>(false, new ArrayList<>(0)));
                }

                @Override
                public void onSuccess(List<GetCompetitorSchema> competitors, int statusCode, Map<String, List<String>> responseHeaders) {
                    // The count in the message is the raw response size, because no conversion
                    // happens here.
                    sendMessage(String.format("Done getting past competitors (%s)...", competitors.size()));
                    resolve(new RequestJobResult<>(true, competitors));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // Progress is the fraction of bytes received times 100; 300 of 1200 bytes
                    // reports 25.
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
