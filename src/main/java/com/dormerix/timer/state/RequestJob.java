/*
 * One step in a linked chain of jobs that share a single request context. Subclasses override
 * execute(); when a step calls resolve, it logs its timing, marks itself done and, unless the
 * context is cancelled, passes the result to onDone and starts the next job. Progress changes and
 * failures go to the shared context.
 */
package com.dormerix.timer.state;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * The base execute() throws, so only subclasses that override it can run.
 */
public class RequestJob<Context extends SyncRequestContext, DataType> {
    private float progress = 0;
    private boolean isDone = false;
    public final Context request;
    private Callback<RequestJobResult<DataType>> onDone;
    private RequestJob<Context, ?> next;
    private long startTime;
    private final String resourceName;

    public RequestJob(final String resourceName, final Context request) {
        this.resourceName = resourceName;
        this.request = request;
    }

    public void setProgress(final float progress) {
        this.progress = progress;
        // Each progress change asks the shared context to recompute the combined progress.
        this.request.recalculateBroadcastProgress();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Averages the progress of the jobs after this one, not including this job; for example, two
     * later jobs at 50 and 100 give 75.
     */
    public float getAllProgress() {
        int count = 0;
        float sum = 0.0f;
        RequestJob<Context, ?> job = next;
        while (job != null) {
            ++count;
            sum += job.getProgress();
            job = job.next;
        }
        return sum / count;
    }

    public boolean isDone() {
        return this.isDone;
    }

    public RequestJob<Context, DataType> execute() {
        throw new RuntimeException("Implement me!");
    }

    public RequestJob<Context, DataType> timeAndExecute() {
        timeStart();
        return execute();
    }

    public void sendMessage(final String message) {
        this.request.sendMessage(message);
    }

    public void setOnDone(Callback<RequestJobResult<DataType>> onDone) {
        this.onDone = onDone;
    }

    /**
     * Returns the argument, so a chain can be built as a.next(b).next(c).
     */
    public RequestJob<Context, ?> next(RequestJob<Context, ?> next) {
        this.next = next;
        return next;
    }

    public void resolve(@NotNull final RequestJobResult<DataType> value) {
        logEnd();
        // Progress is treated as a 0 to 100 scale; finishing below 99 is only logged and does not
        // stop the job.
        if (progress < 99) {
            Logger.log(
                "RequestJob",
                String.format(
                    "Job %s said was done but progress was %s.",
                    this.getClass(),
                    progress
                )
            );
        }
        this.isDone = true;
        // After cancellation the job still counts as done, but neither onDone nor the next job
        // runs.
        if (request.isCancelled()) {
            Logger.log("RequestJob", String.format("Cancelled. Stopping at job %s with progress was %s.", this.getClass(), progress));
            return;
        }
        if (onDone != null) { onDone.call(value); }
        // The next job is timed and started from inside this call.
        if (next != null) { next.timeAndExecute(); }
    }

    public void reject() {
        // TODO: Cancelled status!
        this.request.handleFailed();
    }

    public void timeStart() {
        startTime = System.currentTimeMillis();
    }

    /**
     * The elapsed time is measured from the last timeStart() call.
     */
    public void logEnd() {
        Logger.log("RequestJob", "Got " + resourceName + " in " +
            (System.currentTimeMillis() - startTime) + "ms.");
    }
}
