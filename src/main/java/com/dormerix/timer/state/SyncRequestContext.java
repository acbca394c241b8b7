package com.dormerix.timer.state;

/**
 * What a job chain uses to check cancellation and to report progress, messages and failure.
 */
public interface SyncRequestContext {
    boolean isCancelled();
    void recalculateBroadcastProgress();
    void sendMessage(final String message);
    void handleFailed();
}
