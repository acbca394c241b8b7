/*
 * Fetches a single vehicle by its id and wraps the response in a UIVehicle. GetVehiclesJob creates
 * one of these per missing id and skips null results. execute starts the asynchronous call with
 * GlobalState's device code and token and returns the job itself, and the callback resolves it
 * later. Every callback failure resolves with a false flag and a null vehicle, so a chain of these
 * jobs keeps going. Any Throwable raised while starting the call rejects the job.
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

import java.util.List;
import java.util.Map;

public class GetVehicleJob extends RequestJob<AppStateFetchRequest, UIVehicle> {
    /**
     * The vehicle id to request; it is fixed at construction and also quoted in the status
     * messages.
     */
    private final long id;

    public GetVehicleJob(AppStateFetchRequest request, long id) {
        super("vehicle", request);
        this.id = id;
    }

    @Override
    public GetVehicleJob execute() {
        try {
            API.instance.dormerixApiVehicleApiGetVehicleAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, id, new ApiCallback<GetVehicleSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    // A 404 means the server has no such vehicle and gets a softer message; either
                    // branch ends in the same failed, null result.
                    if (statusCode == 404) {
                        sendMessage("Could not find vehicle <internal id " + id + ">, continuing.");
                        resolve(new RequestJobResult<UIVehicle>(false, null));
                    } else {
                        sendMessage("Warning: Failed to get vehicle <internal id " + id + ">!");
                        resolve(new RequestJobResult<UIVehicle>(false, null));
                    }
                }

                @Override
                public void onSuccess(GetVehicleSchema vehicle, int statusCode, Map<String, List<String>> responseHeaders) {
                    // The UIVehicle is built from the returned schema, and its string form goes
                    // into the status message.
                    UIVehicle vehicleResult = new UIVehicle(vehicle);
                    sendMessage("Got vehicle " + vehicleResult);
                    resolve(new RequestJobResult<>(true, vehicleResult));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // 200 of 800 bytes read reports 25 percent.
                    setProgress(bytesRead / (float) contentLength * 100);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }
        return this;
    }
}
