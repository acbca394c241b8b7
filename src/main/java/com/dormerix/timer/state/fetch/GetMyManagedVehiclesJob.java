/*
 * Gets the vehicles the current user manages and turns each GetVehicleSchema into a UIVehicle for
 * the job's result. execute only starts the asynchronous call, using the device code and token
 * held in GlobalState, and returns itself. resolve is called from the callback once the response
 * or an error arrives. Errors reported through the callback still resolve, with success false and
 * an empty list, so the overall fetch keeps going. An ApiException while issuing the call rejects
 * the job.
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

public class GetMyManagedVehiclesJob extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {

    public GetMyManagedVehiclesJob(AppStateFetchRequest request) {
        super("my managed vehicles", request);
    }

    @Override
    public GetMyManagedVehiclesJob execute() {
        try {
            API.instance.dormerixApiVehicleApiGetMyManagedVehiclesAsync(GlobalState.getInstance().deviceCode, GlobalState.getInstance().token, new ApiCallback<List<GetVehicleSchema>>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    sendMessage("Error! Could not get managed vehicles!\nWill try to continue.");
                    // A new empty list is returned on failure rather than null, so callers can
                    // iterate the result without a null check.
                    resolve(new RequestJobResult<List<UIVehicle>>(false, new ArrayList<>(0)));
                }

                @Override
                public void onSuccess(List<GetVehicleSchema> vehicles, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Sized to the response, so the loop adds each vehicle without the list having
                    // to grow.
                    List<UIVehicle> myManagedVehicles = new ArrayList<>(vehicles.size());
                    for (GetVehicleSchema getVehicleSchema : vehicles) {
                        myManagedVehicles.add(new UIVehicle(getVehicleSchema));
                    }

                    sendMessage(String.format("Done getting my managed vehicles (%s)...", myManagedVehicles.size()));
                    resolve(new RequestJobResult<>(true, myManagedVehicles));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    // Percent of the download done; 1000 of 4000 bytes yields 25.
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
