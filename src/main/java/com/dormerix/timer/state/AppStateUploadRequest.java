/*
 * Uploads an event's unsaved local changes to the cloud as one chained run of jobs and broadcasts
 * its status, progress and messages to the shared observer list. upload() turns each unsaved event
 * from the EventState into a matching job, links the jobs in order and starts only the first. Each
 * job's done callback marks its event saved or sets FAILED on the JavaFX thread and then
 * recomputes progress from the root job. Jobs report back through the SyncRequestContext methods,
 * which stop broadcasting once cancel() has been called.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Logger;
import com.dormerix.timer.state.upload.AddClassJob;
import com.dormerix.timer.state.upload.AddEventEntryJob;
import com.dormerix.timer.state.upload.AddPenaltyJob;
import com.dormerix.timer.state.upload.AddRunResultJob;
import com.dormerix.timer.state.upload.AddVehicleJob;
import com.dormerix.timer.state.upload.DeleteClassJob;
import com.dormerix.timer.state.upload.DeleteEventEntryJob;
import com.dormerix.timer.state.upload.DeletePenaltyJob;
import com.dormerix.timer.state.upload.DeleteRunResultJob;
import com.dormerix.timer.state.upload.EditClassJob;
import com.dormerix.timer.state.upload.EditEventEntryJob;
import com.dormerix.timer.state.upload.EditPenaltyJob;
import com.dormerix.timer.state.upload.EditRunResultJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;

/**
 * The global state of an ongoing upload of local changes to the cloud.
 * Meant to be user-visible.
 *
 * The source of truth for which type of upload is in state.getUnsavedDataEvents()
 */
public class AppStateUploadRequest implements SyncRequestContext {

    // Latest status of this upload process
    private Status status;

    // The first job of the chain; its progress covers all of the chained jobs
    private RequestJob<AppStateUploadRequest,?> rootJob = null;

    // The current estimated progress for all the jobs working on uploading
    private float progress;

    /**
     * Progress messages in arrival order; sendMessage appends to this list only inside
     * Platform.runLater, and getProgressMessages hands out this same list rather than a copy.
     */
    private final List<String> messages = new ArrayList<>(0);

    /**
     * Provides the unsaved events to upload and records each one as saved when its job succeeds.
     */
    public final EventState state;

    //--- OBSERVERS -----------------------------------------------------------------------------//

    public static final List<AppRequestCallback> observers = new ArrayList<>(0);

    //--- CONSTRUCTOR ---------------------------------------------------------------------------//

    public AppStateUploadRequest(EventState state) {
        this.state = state;
        // A new request does nothing until upload() is called.
        this.status = Status.PENDING;
    }

    // This will turn each of the unsaved data events into the appropriate upload job

    public void upload() {

        status = Status.STARTED;

        // Tail of the chain built so far, so each new job is linked after the previous one.
        RequestJob<AppStateUploadRequest,?> currentJob = null;

        List<AppEvent> unsavedDataEvents = state.getUnsavedDataEvents();

        for(int i=0; i<unsavedDataEvents.size(); i++) {

            // The job for the final event in the list decides whether the whole request ends in
            // complete() or handleFailed().
            boolean isLast = i == unsavedDataEvents.size() - 1;
            AppEvent appEvent = unsavedDataEvents.get(i);

            RequestJob<AppStateUploadRequest,?> uploadJob = createUploadJobFromEvent(appEvent);

            if(uploadJob != null) {

                // The done callback may come from a background thread, so status and saved-state
                // changes are made on the JavaFX thread; appEvent is captured per iteration, so
                // each job marks only its own event saved.
                uploadJob.setOnDone((result) -> {
                    Platform.runLater(() -> {
                        if(result.success) {
                            state.setEventSaved(appEvent);
                            if(isLast)
                                complete();
                        } else {
                            status = Status.FAILED;
                            if(isLast)
                               handleFailed();
                        }
                        recalculateBroadcastProgress();
                    });
                });

                // Build our job
                // If we don't have a rootJob yet make this upload job the one we wait on!
                if(rootJob == null) {
                    // The first job that could be built becomes the root, and progress for the
                    // whole chain is read from it.
                    rootJob = uploadJob;
                }

                // Append it at the end of the current job
                if(currentJob != null) {
                    // Events with no matching job are skipped, so the next built job links
                    // straight after the last built one.
                    currentJob.next(uploadJob);
                }

                currentJob = uploadJob;
            }
        }

        if(rootJob != null) {
            // Only the root is started here; every later job is reached through the next links set
            // above.
            rootJob.timeAndExecute();
        } else {
            // With no unsaved events, or none that map to a job, the request succeeds at once.
            complete();
        }
    }

    /**
     * Maps an event's type to the job that uploads its penalty, run result, entry, vehicle or
     * class. A null type throws NullPointerException through requireNonNull, and a type with no
     * case is logged and gives null, which upload() skips.
     */
    private RequestJob<AppStateUploadRequest,?> createUploadJobFromEvent(AppEvent e) {
        switch (Objects.requireNonNull(e.type)) {
            case AddPenalty:
                return new AddPenaltyJob(this, e.uiPenalty);
            case EditPenalty:
                return new EditPenaltyJob(this, e.uiPenalty);
            case DeletePenalty:
                return new DeletePenaltyJob(this, e.uiPenalty);
            case AddRunResult:
                return new AddRunResultJob(this, e.uiRunResult);
            case DeleteRunResult:
                return new DeleteRunResultJob(this, e.uiRunResult);
            case EditRunResult:
                return new EditRunResultJob(this, e.uiRunResult);
            case AddEntry:
                return new AddEventEntryJob(this, e.uiEventEntry);
            case DeleteEntry:
                return new DeleteEventEntryJob(this, e.uiEventEntry);
            case EditEntry:
                return new EditEventEntryJob(this, e.uiEventEntry);
            case AddVehicle:
                return new AddVehicleJob(this, e.uiVehicle);
            case AddClass:
                return new AddClassJob(this, e.uiCompClass);
            case EditClass:
                return new EditClassJob(this, e.uiCompClass);
            case DeleteClass:
                return new DeleteClassJob(this, e.uiCompClass);
            default:
                Logger.log(this.getClass().getName(), "ERROR: Not sure how to upload " + e.type);
                break;
        }
        return null;
    }

    public Status getStatus() {
        return status;
    }

    public float getProgress() {
        return progress;
    }

    public List<String> getProgressMessages() {
        return this.messages;
    }

    //--- SYNCREQUESTCONTEXT HANDLING -----------------------------------------------------------//

    private void complete() {

        // The status is set at once, while observers are notified later on the JavaFX thread.
        status = Status.SUCCESS;

        Platform.runLater(() -> {
            for(AppRequestCallback o : observers) {
                o.success();
            }
        });
    }

    // RequestContext interface to pass to jobs
    @Override
    public void recalculateBroadcastProgress() {

        // After cancel(), progress is neither recomputed nor broadcast.
        if(status.equals(Status.CANCELLED)) {
            return;
        }

        // Read from the root job because its progress covers all of the chained jobs.
        this.progress = rootJob.getAllProgress();

        System.out.println("Progress " + this.progress);

        Platform.runLater(() -> {
            for(AppRequestCallback o : observers) {
                o.setProgress(progress);
            }
        });
    }

    // RequestContext interface to pass to jobs
    @Override
    public void sendMessage(String msg) {

        if(status.equals(Status.CANCELLED)) {
            return;
        }

        // The message is added inside runLater, so the list is changed only on the JavaFX thread,
        // in the same order observers receive it.
        Platform.runLater(() -> {
            this.messages.add(msg);

            for(AppRequestCallback o : observers) {
                o.sendMessage(msg);
            }
        });
    }

    @Override
    public void handleFailed() {

        // The status changes at once, so isInProgress() is false before observers hear of the
        // failure.
        status = Status.FAILED;

        Platform.runLater(() -> {
            for(AppRequestCallback o : observers) {
                o.handleFailed();
            }
        });
    }

    /**
     * Only sets the status; jobs can see it through isCancelled(), and progress and messages stop
     * being broadcast.
     */
    public void cancel() {
        this.status = Status.CANCELLED;
    }

    public boolean isInProgress() {
        // True only while the status is STARTED; PENDING, FAILED, SUCCESS and CANCELLED all give
        // false.
        return this.status.equals(Status.STARTED);
    }

    @Override
    public boolean isCancelled() {
        return this.status == Status.CANCELLED;
    }

    public enum Status {
        PENDING, STARTED, FAILED, SUCCESS, CANCELLED
    }

}
