/*
 * Connects a timing device interface to the current event's run results and to every registered
 * times table. Start and finish events from the interface are matched to auto-timed run results. A
 * start marks a not-yet-started car as "S". A finish gives a car with no duration its time and
 * state "C", with the car chosen by queue order. Each applied event is kept in a start or finish
 * list, so ignore commands arriving on the command bus can undo the latest one. Request methods
 * publish commands to the connected interface and return early until some config has connected
 * successfully.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.mainwindow_components.TimesTable;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppEvent;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.windows.ErrorDialog;
import com.dormerix.timing_core.lib.TimeFormat;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javafx.application.Platform;

public class TimingManager {
    /**
     * Window in milliseconds for dropping any start after an accepted start, or a finish repeating
     * the previous finish's time.
     */
    private static final int DEBOUNCE_MS = 100;
    private final EventState eventState;
    /**
     * Every table here receives connection status, messages, re-renders and scroll requests.
     */
    private final List<TimesTable> timesTables = new ArrayList<>(1);
    /**
     * Car that last received an automatic finish; the ignore-last-time event reverts this car.
     */
    private UIRunResult lastAutoTimeResult;
    /**
     * Only set after a successful connect in handleConfigChange, so while it is null every request
     * method returns without publishing.
     */
    private AutoTimingConfig lastTimingConfig;
    private boolean isTimingConnected;

    /**
     * Kept in fields so handleConfigChange passes to unsubscribe the same callback objects it
     * earlier passed to subscribe.
     */
    private final Callback<Boolean> setAutoTimingStatusCB = this::setAutoTimingStatus;
    private final Callback<TimingEvent> handleNewAutoTimeCB = this::handleNewAutoTimeEvent;
    private final Callback<Void> ignoreLastTimeCommandCB = this::handleIgnoreLastTimeCommand;
    private final Callback<TimingCommand> handleCommandCB = this::handleCommandCB;
    private final Callback<TimingStats> statsCB = this::handleStatsCB;
    private final Callback<String> timingMessageCB = this::setMessage;

    /**
     * Applied events in arrival order, each linked to its car through appliedToRunResult; ignore
     * commands pop from the end.
     */
    private final LinkedList<TimingEvent> startEvents = new LinkedList<>();
    private final LinkedList<TimingEvent> finishEvents = new LinkedList<>();

    private Integer lastAutoStartTimeMS;
    private Integer lastAutoFinishTimeMS;
    /**
     * Epoch times of the last accepted start and finish; they begin at 0, so the first event of
     * each kind always passes the debounce check.
     */
    private long lastAutoStartTimeWhenMS;
    private long lastAutoFinishTimeWhenMS;
    /**
     * Epoch times of the last accepted manual start and finish button presses, compared against a
     * 50 ms window.
     */
    private long lastManualStartTime = 0;
    private long lastManualFinishTime = 0;

    /**
     * Applies any config already in global state, then subscribes to later config changes so the
     * interface can be swapped at runtime.
     */
    public TimingManager(EventState eventState) {
        this.eventState = eventState;

        // Load in the existing timing config (from global state).
        final AutoTimingConfig autoTimingConfig = GlobalState.getInstance().autoTimingConfig;
        if (autoTimingConfig != null) {
            if (!handleConfigChange(autoTimingConfig)) {
                // Reached when the config has no interface or startListening returned false; the
                // blocking dialog runs before the config bus subscription below.
                ErrorDialog.showAndWait(
                        "Timing Device Failure",
                        "Failed to Connect",
                        "Could not connect to the timing console.\n1. Check that you're using the correct port on the computer.\n2. Check that the application is running in Administrator mode."
                );
            }
        } else {
            // No config.
            setAutoTimingStatus(false);
        }

        // Listen to changes in the timing config.
        GlobalState.getInstance().timingConfigEventBus.subscribe(this::handleConfigChange);
    }

    public void addTable(TimesTable timesTable) {
        timesTables.add(timesTable);
        // Pushes the current status at once, so a table added after connecting still shows the
        // right state.
        timesTable.setAutoTimingStatus(isTimingConnected);
    }

    public void removeTable(TimesTable timesTable) {
        timesTables.remove(timesTable);
    }

    private void setAutoTimingStatus(boolean isOnline) {
        // Stored so tables added later through addTable get the latest status.
        isTimingConnected = isOnline;
        for (TimesTable timesTable: this.timesTables) {
            timesTable.setAutoTimingStatus(isOnline);
        }
    }

    private void setMessage(String message) {
        for (TimesTable timesTable: this.timesTables) {
            timesTable.setMessage(message);
        }
    }

    private void reRenderResult(UIRunResult result) {
        for (TimesTable timesTable: this.timesTables) {
            timesTable.reRenderResult(result);
        }
    }

    public void scrollTo(UIRunResult result) {
        for (TimesTable timesTable: this.timesTables) {
            // Tables with auto scroll turned off keep their position.
            if (timesTable.enableAutoScroll) {
                timesTable.scrollTo(result);
            }
        }
    }

    public void scrollToBottom() {
        for (TimesTable timesTable: this.timesTables) {
            timesTable.scrollBottom();
        }
    }

    public void refresh() {
        for (TimesTable timesTable: this.timesTables) {
            timesTable.refresh();
        }
    }

    private void updateCarCountOnCourse() {
        for (TimesTable timesTable: this.timesTables) {
            timesTable.updateCarCountOnCourse();
        }
    }

    /**
     * An event with a null eventId is treated as belonging to the current event; only a different
     * non-null id is dropped.
     */
    private void handleNewAutoTimeEvent(TimingEvent newTime) {
        // Ignore times that belong to an event other than the current one.
        if (newTime.eventId != null && !newTime.eventId.equals(eventState.eventId)) {
            Logger.log(
                    "TimingManager",
                    String.format(
                            "Ignoring event from %s as current event is %s.",
                            newTime.eventId,
                            eventState.eventId
                    )
            );
            return;
        }

        // Dedupe and ignore duplicate start or finish times that are coming in too fast.
        long newestTimeWhenMS = System.currentTimeMillis();
        if (newTime.type == TimingEvent.TimingEventType.FINISH) {
            long sinceLastMS = newestTimeWhenMS - lastAutoFinishTimeWhenMS;
            // A finish is dropped only when its time equals the previous finish's time and it came
            // within 100 ms. For example, 45230 at wall time 1000 and again at 1060 gives 60 <
            // 100, so it is dropped; a different time at 1060 is kept.
            if (Objects.equals(lastAutoFinishTimeMS, newTime.ms) && sinceLastMS < DEBOUNCE_MS) {
                // Ignore the duplicate finish.
                Logger.log("TimingManager", String.format("Duplicate time %s in %sms!!!", newTime.ms, sinceLastMS));
                return;
            }
            // Updated only after the check passes, so the window is measured from the last
            // accepted finish.
            lastAutoFinishTimeMS = newTime.ms;
            lastAutoFinishTimeWhenMS = newestTimeWhenMS;

            UIRunResult oldestQueuedCar = null;
            for (UIRunResult result: eventState.runResults) {
                // Finish candidates are auto-timed cars with no duration, whether or not they are
                // in state "S".
                if (!result.isAutoTiming() || result.getDurationMs() != null) {
                    continue;
                }
                // A candidate replaces the pick if it has a smaller queue order, or if either
                // order is null. Orders 3, null, 1 end on 1. Orders 1, 2, null end on the null
                // car.
                if (oldestQueuedCar == null || oldestQueuedCar.getQueueOrder() == null || result.getQueueOrder() == null || oldestQueuedCar.getQueueOrder() > result.getQueueOrder()) {
                    oldestQueuedCar = result;
                }
            }
            if (oldestQueuedCar != null) {
                // Completing the car clears its queue order and pending-commit flag and stamps the
                // server-formatted time before the edit event is raised.
                oldestQueuedCar.setDuration(newTime.ms);
                oldestQueuedCar.setState("C");
                oldestQueuedCar.setQueueOrder(null);
                oldestQueuedCar.isPendingCommit = false;
                oldestQueuedCar.setWhen(Dates.formatForServer(LocalDateTime.now()));
                AppEvent.editRunResult(eventState, oldestQueuedCar, "got finish");

                // This link lets ignorePrevFinish find and revert this car later.
                newTime.appliedToRunResult = oldestQueuedCar;
                finishEvents.add(newTime);

                // Update the queue order of all other auto-timed cars, if applicable.
                final UIRunResult finalOldestQueuedCar = oldestQueuedCar;
                // Renumbers the remaining auto-timed cars; the finished car is skipped here
                // because it is re-rendered just below.
                recalculateQueuedCounts(result -> {
                    if (result != finalOldestQueuedCar) {
                        reRenderResult(result);
                    }
                });

                reRenderResult(oldestQueuedCar);
                scrollTo(oldestQueuedCar);

                // Read by handleIgnoreLastTimeCommand to undo this finish.
                lastAutoTimeResult = oldestQueuedCar;

                setMessage("");
                updateCarCountOnCourse();
            } else {
                setMessage(String.format("No pending car for time %ss. Ignored.", TimeFormat.toSeconds(newTime.ms)));
            }
            return;
        }

        // Otherwise it's a start event.

        // Handle duplicate starts.
        long sinceLastMS = newestTimeWhenMS - lastAutoStartTimeWhenMS;
        // Unlike finishes, starts are debounced by arrival time alone: any start within 100 ms of
        // the last accepted one is dropped, whatever its value.
        if (sinceLastMS < DEBOUNCE_MS) {
            // Ignore the start that came in too soon after the previous one.
            Logger.log("TimingManager", String.format("Debounced start time %s in %sms!!!", newTime.ms, sinceLastMS));
            return;
        }
        lastAutoStartTimeMS = newTime.ms;
        lastAutoStartTimeWhenMS = newestTimeWhenMS;

        UIRunResult oldestQueuedCar = null;
        for (UIRunResult result: eventState.runResults) {
            // Start candidates are auto-timed cars that are neither already started ("S") nor
            // finished; the pick uses the same queue-order rule as finishes.
            if (!result.isAutoTiming() || Objects.equals(result.getState(), "S") || result.getDurationMs() != null) {
                continue;
            }
            if (oldestQueuedCar == null || oldestQueuedCar.getQueueOrder() == null || result.getQueueOrder() == null || oldestQueuedCar.getQueueOrder() > result.getQueueOrder()) {
                oldestQueuedCar = result;
            }
        }
        if (oldestQueuedCar != null) {
            // Only the state changes here; the queue order is kept so the later finish can still
            // choose by it.
            oldestQueuedCar.setState("S");
            AppEvent.editRunResult(eventState, oldestQueuedCar, "queued");
            newTime.appliedToRunResult = oldestQueuedCar;
            startEvents.add(newTime);
            reRenderResult(oldestQueuedCar);
            scrollTo(oldestQueuedCar);
            setMessage("");
            updateCarCountOnCourse();
        } else {
            setMessage("No car queued for start. If you queue the car now it will still get timed on finish.");
        }
    }

    /**
     * Publishes on the command bus that handleCommandCB also subscribes to, where
     * IGNORE_PREV_START runs ignorePrevStart.
     */
    public void requestIgnorePrevStart() {
        if (lastTimingConfig == null) {
            return;
        }
        TimingInterface timingInterface = lastTimingConfig.getTimingInterface();
        try {
            // LinkedList.getLast throws NoSuchElementException on an empty list, which leads to
            // the fallback below.
            TimingEvent lastEvent = startEvents.getLast();
            timingInterface.commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_START, lastEvent));
        } catch (NoSuchElementException e) {
            // No recorded start event, so send a placeholder start event to the controller.
            timingInterface.commandBus.publish(new TimingCommand(
                    TimingCommand.CommandType.IGNORE_PREV_START,
                    new TimingEvent(null, null, eventState.eventId, TimingEvent.TimingEventType.START)
            ));
        }
    }

    /**
     * With no recorded finish, nothing is published.
     */
    public void requestIgnorePrevFinish() {
        if (lastTimingConfig == null) {
            return;
        }
        try {
            TimingEvent lastEvent = finishEvents.getLast();
            lastTimingConfig.getTimingInterface().commandBus.publish(new TimingCommand(TimingCommand.CommandType.IGNORE_PREV_FINISH, lastEvent));
        } catch (NoSuchElementException ignored) {}
    }

    // Clears all starts on the device and puts every auto-timed car back in the queue.
    public void requestClearAllStarts() {
        if (lastTimingConfig == null) {
            return;
        }
        lastTimingConfig.getTimingInterface().commandBus.publish(new TimingCommand(TimingCommand.CommandType.CLEAR_ALL_STARTS));

        // Stays false when no car is auto-timed, so car counts are only recomputed when something
        // changed.
        boolean shouldRefresh = false;
        for (UIRunResult result: eventState.runResults) {
            if (!result.isAutoTiming()) {
                continue;
            }
            shouldRefresh = true;
            // Each auto-timed car returns to the queue and is marked pending commit.
            result.setState("Q");
            result.isPendingCommit = true;
            AppEvent.editRunResult(eventState, result, "ignore start");
            reRenderResult(result);
        }
        if (shouldRefresh) {
            updateCarCountOnCourse();
        }
    }

    /**
     * Presses within 50 ms of the last accepted press are ignored. The timestamp is updated before
     * the queued-car check, so a press rejected for "No car queued" still opens the window.
     */
    public void requestManualStart() {
        if (lastTimingConfig == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long sinceLastMS = now - lastManualStartTime;
        if (sinceLastMS < 50) {
            return; // dedupe
        }
        lastManualStartTime = now;
        boolean hasUnstartedCar = false;
        for (UIRunResult result: eventState.runResults) {
            // Any car not started and not finished counts here, without the isAutoTiming check
            // used for automatic starts.
            if (!Objects.equals(result.getState(), "S") && result.getDurationMs() == null) {
                hasUnstartedCar = true;
                break;
            }
        }
        if (!hasUnstartedCar) {
            setMessage("No car queued.");
            return;
        }

        // The event carries a new local id but a null time.
        lastTimingConfig.getTimingInterface().commandBus.publish(new TimingCommand(
                TimingCommand.CommandType.MANUAL_START,
                new TimingEvent(
                        TimingEvent.createLocalId(),
                        null,
                        eventState.eventId,
                        TimingEvent.TimingEventType.START
                )
        ));
    }

    /**
     * Deduplicated like manual starts, but sent without checking for a car on course.
     */
    public void requestManualFinish() {
        if (lastTimingConfig == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long sinceLastMS = now - lastManualFinishTime;
        if (sinceLastMS < 50) {
            return; // dedupe
        }
        lastManualFinishTime = now;

        lastTimingConfig.getTimingInterface().commandBus.publish(new TimingCommand(
                TimingCommand.CommandType.MANUAL_FINISH,
                new TimingEvent(
                        TimingEvent.createLocalId(),
                        null,
                        eventState.eventId,
                        TimingEvent.TimingEventType.FINISH
                )
        ));
    }

    private void ignorePrevStart() {
        try {
            // pollLast returns null on an empty list, which leads to the "No more starts" message.
            TimingEvent lastEvent = startEvents.pollLast();
            if (lastEvent != null) {
                UIRunResult result = lastEvent.appliedToRunResult;
                // The event has already been removed, so a car no longer auto-timed is left
                // untouched and this start cannot be ignored again.
                if (!result.isAutoTiming()) {
                    setMessage("NO-OP - last start has finish");
                    return;
                }
                // The car goes back to queued ("Q") and pending commit; its queue order is kept.
                result.setState("Q");
                result.isPendingCommit = true;
                AppEvent.editRunResult(eventState, result, "ignore start");
                reRenderResult(result);
                scrollTo(result);
                setMessage("Ignored start");
                updateCarCountOnCourse();
            } else {
                setMessage("No more starts to ignore.");
            }
        } catch (NoSuchElementException ignored) {}
    }

    private void ignorePrevFinish() {
        try {
            TimingEvent lastEvent = finishEvents.pollLast();
            if (lastEvent != null) {
                UIRunResult result = lastEvent.appliedToRunResult;
                // Reverting the finish puts the car back on course as started, with no duration.
                result.setState("S");
                result.setDuration(null);
                result.isPendingCommit = true;
                AppEvent.editRunResult(eventState, result, "ignore prev finish");
                reRenderResult(result);
                scrollTo(result);
                setMessage("Ignored finish");
                updateCarCountOnCourse();
                // The car now counts as auto-timed again, so queue numbers are rebuilt and every
                // auto-timed car is re-rendered.
                recalculateQueuedCounts(this::reRenderResult);
            } else {
                setMessage("No more finishes to ignore.");
            }
        } catch (NoSuchElementException ignored) {}
    }

    /**
     * Reverts lastAutoTimeResult without touching finishEvents. Because the field is not cleared,
     * a repeat event reverts the same car again.
     */
    private void handleIgnoreLastTimeCommand(Void whatever) {
        if (lastAutoTimeResult != null) {
            lastAutoTimeResult.setDuration(null);
            lastAutoTimeResult.setState("S");
            lastAutoTimeResult.isPendingCommit = true;
            AppEvent.editRunResult(eventState, lastAutoTimeResult, "ignore finish");
            reRenderResult(lastAutoTimeResult);
            updateCarCountOnCourse();
            recalculateQueuedCounts(this::reRenderResult);
        }
    }

    private void handleCommandCB(TimingCommand command) {
        // Only the two ignore commands act here; other command types fall through with no effect.
        switch (command.type) {
            case IGNORE_PREV_FINISH -> ignorePrevFinish();
            case IGNORE_PREV_START -> ignorePrevStart();
        }
    }

    private void handleStatsCB(TimingStats stats) {
        for (TimesTable timesTable: this.timesTables) {
            // Each update is posted with Platform.runLater, so setTimingStats runs on the JavaFX
            // application thread.
            Platform.runLater(() -> timesTable.setTimingStats(stats));
        }
    }

    // Re-order all the cars in the queue so that the numbers are in order.
    public void recalculateQueuedCounts(Callback<UIRunResult> callback) {
        List<UIRunResult> sortedResults = new ArrayList<>(4);
        for (UIRunResult result: eventState.runResults) {
            if (result.isAutoTiming()) {
                sortedResults.add(result);
            } else {
                result.setQueueOrder(null);
            }
        }
        sortedResults.sort(Comparator.comparingInt(a -> {
            Integer queueOrder = a.getQueueOrder();
            if (queueOrder != null) {
                return queueOrder;
            }
            return -1;
        }));
        int i = 1;
        for (UIRunResult result: sortedResults) {
            result.setQueueOrder(i);
            i++;
            callback.call(result);
        }
    }

    /**
     * Returns false and reports offline on failure, but then leaves the previous config and its
     * subscriptions in place.
     */
    public boolean handleConfigChange(AutoTimingConfig newAutoTimingConfig) {
        TimingInterface newTimingInterface = newAutoTimingConfig.getTimingInterface();
        if (newTimingInterface == null || !newTimingInterface.startListening()) {
            // Failed to connect to new interface. Show failure.
            setAutoTimingStatus(false);
            return false;
        }

        // Supposedly connected - unsubscribe from old config if present, and switch to using the new config.
        if (this.lastTimingConfig != null) {
            // All six callbacks are removed from the old interface before any are added to the new
            // one.
            this.lastTimingConfig.getTimingInterface().connectionEventBus.unsubscribe(setAutoTimingStatusCB);
            this.lastTimingConfig.getTimingInterface().messagesEventBus.unsubscribe(timingMessageCB);
            this.lastTimingConfig.getTimingInterface().timesEventBus.unsubscribe(handleNewAutoTimeCB);
            this.lastTimingConfig.getTimingInterface().ignoreLastTimeEventBus.unsubscribe(ignoreLastTimeCommandCB);
            this.lastTimingConfig.getTimingInterface().commandBus.unsubscribe(handleCommandCB);
            this.lastTimingConfig.getTimingInterface().timingStatsEventBus.unsubscribe(statsCB);
        }

        // Start using the new interface.
        setAutoTimingStatus(true);

        // Bind up events from the new interface.
        // These are unsubscribed from above if a new interface gets set in the future.
        newTimingInterface.connectionEventBus.subscribe(setAutoTimingStatusCB);
        newTimingInterface.messagesEventBus.subscribe(timingMessageCB);
        newTimingInterface.timesEventBus.subscribe(handleNewAutoTimeCB);
        newTimingInterface.ignoreLastTimeEventBus.subscribe(ignoreLastTimeCommandCB);
        newTimingInterface.commandBus.subscribe(handleCommandCB);
        newTimingInterface.timingStatsEventBus.subscribe(statsCB);
        // Assigned last, so until now the request methods still publish to the previous interface.
        this.lastTimingConfig = newAutoTimingConfig;

        return true;
    }

    public AutoTimingConfig getTimingConfig() {
        return lastTimingConfig;
    }
}
