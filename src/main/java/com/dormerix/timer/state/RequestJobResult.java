/*
 * Pairs a success flag with the data a job produced, for onDone callbacks.
 */
package com.dormerix.timer.state;

public class RequestJobResult<DataType> {
    public final boolean success;
    public final DataType result;

    public RequestJobResult(final boolean success, final DataType result) {
        this.success = success;
        this.result = result;
    }
}
