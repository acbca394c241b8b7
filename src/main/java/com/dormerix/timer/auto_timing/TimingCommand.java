/*
 * A request sent to a timing interface: a command type, plus a timing event carrying ids for
 * manual or targeted commands, which is null when built from the type alone.
 */
package com.dormerix.timer.auto_timing;

public class TimingCommand {
    public final CommandType type;
    public final TimingEvent timingEvent;

    public TimingCommand(CommandType type) {
        this.type = type;
        this.timingEvent = null;
    }

    public TimingCommand(CommandType type, TimingEvent timingEvent) {
        this.type = type;
        this.timingEvent = timingEvent;
    }

    public enum CommandType {
        IGNORE_PREV_START, IGNORE_PREV_FINISH, MANUAL_START, MANUAL_FINISH, CLEAR_ALL_STARTS
    }
}
