package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetCompClassSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UICompClass;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Uploads one locally created class to the current event. On success it gives the server's id to
 * the matching class in the event and to pending class events.
 */
public class AddClassJob extends RequestJob<AppStateUploadRequest, GetCompClassSchema> {
    private final UICompClass uiCompClass;

    public AddClassJob(AppStateUploadRequest request, UICompClass uiCompClass) {
        super("class", request);
        this.uiCompClass = uiCompClass;
    }

    @Override
    public AddClassJob execute() {
        try {
            // The call is asynchronous, so execute returns before either callback runs. The
            // outcome reaches the job only through resolve.
            API.instance.dormerixApiCompClassApiCreateCompClassAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    uiCompClass.getUnsavedClass(),
                    new ApiCallback<GetCompClassSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();

                            sendMessage(String.format("Warning: Failed to add class %s (%s)!", uiCompClass.getNameShort(), statusCode));

                            // A server refusal resolves with a false result. Reject is used only
                            // when the request could not be sent at all.
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetCompClassSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            UICompClass uiClass = new UICompClass(result);

                            // Carry over the local id.
                            uiClass.getId().updateLocal(uiCompClass.getId());

                            // Check if this class matches a class used in the current event.
                            for (UICompClass compClass : request.state.compClasses) {
                                // Only the first matching class in the event is updated. Every
                                // matching pending event below is updated, since that loop has no
                                // break.
                                if (updateClassId(uiClass, compClass)) { break; }
                            }

                            // Check if we have any unsaved uploads that are using the same class.
                            for (AppEvent appEvent : request.state.getUnsavedDataEvents()) {
                                switch (appEvent.type) {
                                    case AddClass:
                                    case EditClass:
                                    case DeleteClass:
                                        // DeleteClass events are updated too, because
                                        // DeleteClassJob sends the class's server id.
                                        updateClassId(uiClass, appEvent.uiCompClass);
                                        break;
                                }
                            }

                            sendMessage("Uploaded class " + uiClass.getNameShort());
                            resolve(new RequestJobResult<>(true, result));
                        }

                        /**
                         * Updates a class that might be used in a separate location in the event with an updated id.
                         * @param uiClass Uploaded class from the server.
                         * @param compClass Class that is pending an upload of the same class.
                         * @return true if the classes match and we've updated one with the new information; otherwise false.
                         */
                        private boolean updateClassId(UICompClass uiClass, UICompClass compClass) {
                            if (uiClass.getId().equals(compClass.getId())) {
                                compClass.setId(uiClass.getId());
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // For example, 512 of 2048 bytes gives 25. A contentLength of 0 gives
                            // NaN rather than an exception, because the division is done in float.
                            setProgress((float)bytesWritten / (float)contentLength * 100f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }
        return this;
    }
}
