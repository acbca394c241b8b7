/*
 * Fetches one competitor by id as an asynchronous RequestJob, reporting status messages and
 * download progress through the base class. An API failure, whether a 404 or another status,
 * resolves the job with an unsuccessful result and null data instead of rejecting it. Only an
 * exception thrown while starting the call rejects the job.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class GetCompetitorJob extends RequestJob<AppStateFetchRequest, GetCompetitorSchema> {
    private final ID id;

    public GetCompetitorJob(AppStateFetchRequest request, ID id) {
        super("competitor", request);
        this.id = id;
    }

    @Override
    public GetCompetitorJob execute() {
        try {
            // Device code and token are read from GlobalState when execute runs; the call returns
            // at once and the outcome arrives on this callback.
            API.instance.dormerixApiCompetitorApiGetCompetitorAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, id.id, true, true, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    // Both branches resolve with (false, null) and differ only in the message, so
                    // callers must check the result for null.
                    if (statusCode == 404) {
                        sendMessage("Could not find competitor <internal id " + id.id + ">, continuing.");
                        resolve(new RequestJobResult<>(false, null));
                    } else {
                        sendMessage("Warning: Failed to get competitor <internal id " + id.id + ">!");
                        resolve(new RequestJobResult<>(false, null));
                    }
                }

                @Override
                public void onSuccess(GetCompetitorSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // On success the API schema itself is the result, with no conversion.
                    sendMessage("Got competitor " + result.getName());
                    resolve(new RequestJobResult<>(true, result));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    ;
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // A length of zero or less means the size is unknown and progress is not
                    // updated; otherwise, for example, 512 of 2048 bytes gives 25.
                    if (contentLength > 0) {
                        float progress = (float) bytesRead / (float) contentLength;
                        setProgress(progress * 100f);
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }

        // Returns itself so that execute can be chained.
        return this;
    }
}
