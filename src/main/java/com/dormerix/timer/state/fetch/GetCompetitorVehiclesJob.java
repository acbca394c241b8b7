/*
 * Fetches all vehicles owned by one competitor as an asynchronous RequestJob and converts each API
 * schema into a UIVehicle. An API failure, whether a 404 or another status, resolves the job with
 * an unsuccessful result and null data. Only an exception thrown while starting the call rejects
 * the job. Progress and status messages go through the base class.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetCompetitorVehiclesJob extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {
    /**
     * A raw numeric id, passed straight to the API call, unlike the ID objects used by other jobs.
     */
    private final long competitorId;

    public GetCompetitorVehiclesJob(AppStateFetchRequest request, long competitorId) {
        super("vehicles for competitor", request);
        this.competitorId = competitorId;
    }

    @Override
    public GetCompetitorVehiclesJob execute() {
        try {
            API.instance.dormerixApiVehicleApiGetCompetitorVehiclesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, competitorId, new ApiCallback<>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    // Both failure branches resolve with (false, null) and differ only in the
                    // message shown.
                    if (statusCode == 404) {
                        sendMessage("Could not find competitor <internal id " + competitorId + "> to get vehicles, continuing.");
                        resolve(new RequestJobResult<>(false, null));
                    } else {
                        sendMessage("Warning: Failed to get competitor's <internal id " + competitorId + "> vehicles!");
                        resolve(new RequestJobResult<>(false, null));
                    }
                }

                @Override
                public void onSuccess(List<GetVehicleSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                    // The list keeps the API's order, with one UIVehicle per returned schema; an
                    // empty API list resolves successfully with an empty list.
                    List<UIVehicle> vehicles = new ArrayList<>(result.size());
                    for (GetVehicleSchema vehicle : result) {
                        vehicles.add(new UIVehicle(vehicle));
                    }

                    sendMessage("Got " + vehicles.size() + " vehicles...");
                    resolve(new RequestJobResult<>(true, vehicles));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    ;
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // The fraction read is scaled to a percentage; for example, 300 of 1200 bytes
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
        // Returns itself so that execute can be chained.
        return this;
    }
}
