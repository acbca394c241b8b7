/*
 * Base callback whose hooks all do nothing; because handleFailed sets the failed flag before
 * calling failed, failed runs at most once through it.
 */
package com.dormerix.timer.state;

public class AppRequestCallback {
    boolean failed = false;

    public void setProgress(float progress) {}
    public void sendMessage(String msg) {}
    public void failed() {}
    public void handleFailed() {
        if (failed) return;
        failed = true;
        failed();
    }
    public void success() {}
}
