/*
 * Uploads one locally created vehicle for the current event and spreads the server's id through
 * the local state. The callback builds a UIVehicle from the response with the local id carried
 * over, updates the first matching vehicle from request.state.getVehicles(), repoints each entry
 * whose vehicle id matches, and updates queued vehicle and entry events. Success resolves with the
 * server-built vehicle, a failed request resolves with false, and reject is used only when
 * starting the call throws.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddVehicleJob extends RequestJob<AppStateUploadRequest, UIVehicle> {
    /**
     * The local vehicle being sent; its toCreate body and the state's event id form the request.
     */
    UIVehicle vehicle;

    public AddVehicleJob(AppStateUploadRequest request, UIVehicle vehicle) {
        super("vehicle", request);
        this.vehicle = vehicle;
    }

    @Override
    public AddVehicleJob execute() {
        try {
            API.instance.dormerixApiVehicleApiCreateVehicleAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    vehicle.toCreate(),
                    request.state.eventId,
                    new ApiCallback<GetVehicleSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            // The vehicle appears through its string form; the job resolves
                            // flagged false with no data.
                            sendMessage("Warning: Failed to save vehicle " + vehicle + "!");

                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetVehicleSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UIVehicle uiVehicle = new UIVehicle(result);
                            // This must come before the matching below, which compares against
                            // this id.
                            uiVehicle.getId().updateLocal(vehicle.getId());

                            sendMessage("Uploaded vehicle " + uiVehicle);

                            // Check if this vehicle matches a vehicle used in the current event.
                            for (UIVehicle existingVehicle : request.state.getVehicles()) {
                                // Stops at the first matching vehicle in the list.
                                if (updateVehicleId(uiVehicle, existingVehicle)) { break; }
                            }

                            // Check if any entries match the vehicle.
                            for (UIEventEntry eventEntry : request.state.entries) {
                                // No break: every entry that refers to this vehicle is repointed.
                                updateEntryVehicleId(uiVehicle, eventEntry);
                            }

                            // Check if we have any unsaved uploads that are using the same vehicle.
                            for (AppEvent appEvent : request.state.getUnsavedDataEvents()) {
                                // Only add and edit events are updated; delete events and other
                                // types are left as they are.
                                switch (appEvent.type) {
                                    case AddVehicle:
                                    case EditVehicle:
                                        updateVehicleId(uiVehicle, appEvent.uiVehicle);
                                        break;
                                    case AddEntry:
                                    case EditEntry:
                                        updateEntryVehicleId(uiVehicle, appEvent.uiEventEntry);
                                        break;
                                }
                            }

                            resolve(new RequestJobResult<>(true, uiVehicle));
                        }

                        private boolean updateVehicleId(UIVehicle uiVehicle, UIVehicle existingVehicle) {
                            if (uiVehicle.getId().equals(existingVehicle.getId())) {
                                existingVehicle.setId(uiVehicle.getId());
                                return true;
                            }
                            return false;
                        }

                        private void updateEntryVehicleId(UIVehicle uiVehicle, UIEventEntry eventEntry) {
                            // An entry may have no vehicle id, so null is checked before equals is
                            // called on it.
                            if (eventEntry.getVehicleId() != null && eventEntry.getVehicleId().equals(uiVehicle.getId())) {
                                eventEntry.setVehicleId(uiVehicle.getId());
                            }
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Percent of the body sent, e.g. 1024 of 4096 bytes gives 25.0.
                            setProgress((float)bytesWritten / (float)contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            // Only a throw while starting the call rejects; request failures resolve in onFailure.
            reject();
        }
        return this;
    }
}
