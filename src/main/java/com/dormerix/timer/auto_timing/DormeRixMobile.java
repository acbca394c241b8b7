/*
 * Turns timing events reported by phones through the web API into starts and finishes. A daemon
 * timer polls for unconsumed events every two seconds. It matches each event's device against the
 * configured start and finish devices, then pairs each finish with the oldest waiting start to get
 * an elapsed time. Waiting starts sit in a queue, and paired starts move to a second list so that
 * an ignored finish can put its start back. Both lists are guarded by locking on the start queue,
 * since poll callbacks and the command handler may run on different threads. startListening must
 * run first to subscribe to commands and begin polling.
 */
package com.dormerix.timer.auto_timing;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.DeviceSchema;
import com.dormerix.model.GetMyDevicesSchema;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.model.UpdateTimingEventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.DormeRixApplication;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.jetbrains.annotations.Nullable;

public class DormeRixMobile extends TimingInterface {
    /**
     * Daemon timer, so a pending poll does not keep the JVM alive; every scheduled poll task runs
     * on its one background thread.
     */
    private final Timer timer = new Timer(true);
    private final DormeRixMobileConfig mobileConfig;
    /**
     * Starts still waiting for a finish, oldest at the head: triggerFinish takes from the head,
     * and IGNORE_PREV_START without an id drops from the tail.
     */
    private final LinkedList<GetTimingEventSchema> starts = new LinkedList<>();
    /**
     * Starts already paired or ignored, newest last; IGNORE_PREV_FINISH pops the last one back
     * onto the waiting queue.
     */
    private final LinkedList<GetTimingEventSchema> usedStarts = new LinkedList<>();
    /**
     * Epoch ms of the last accepted finish; 0 lets the first finish pass any realistic debounce,
     * since when - 0 is a full epoch time.
     */
    private long lastFinishMS = 0;
    /**
     * Id of the last event seen, sent with every poll; -1 until the first event arrives.
     */
    private long lastId = -1;
    private volatile int polls; // counts the starts: the polling of an earlier start ends
    // Events recorded before this instance's class was loaded are ignored.
    private final static long ignoreBeforeMS = System.currentTimeMillis();

    /**
     * One player shared by the start and finish dings; playSound rewinds it before each use.
     */
    private final MediaPlayer mediaPlayer;

    /**
     * Passes -1 for the baud rate; nothing in this class opens a serial port, and device choices
     * come from their own stored config rather than from AutoTimingConfig.
     */
    public DormeRixMobile(AutoTimingConfig config) {
        super(config, -1);
        this.mobileConfig = DormeRixMobileConfig.loadFromDiskOrCreateDefault();
        mediaPlayer = new MediaPlayer(DormeRixApplication.dingSound);
    }

    /**
     * Fetches the devices for this device code and builds a form with a start and a finish combo
     * box; cb gets null if the request can't be sent or fails. Picking an entry writes its id
     * straight into mobileConfig, which saveState then stores.
     */
    @Override
    public void getConfigUI(Callback<@Nullable SimpleForm> cb) {
        try {
            API.instance.dormerixApiDeviceApiGetMyDevicesAsync(GlobalState.getInstance().deviceCode, new ApiCallback<GetMyDevicesSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    e.printStackTrace();
                    cb.call(null);
                }

                @Override
                public void onSuccess(GetMyDevicesSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                    List<FormField> fields = new ArrayList<>(3);
                    ComboBox<DeviceOption> startCombo = new ComboBox<>();
                    ComboBox<DeviceOption> finishCombo = new ComboBox<>();

                    List<DeviceOption> options = new ArrayList<>(result.getDevices().size());
                    for (DeviceSchema d : result.getDevices()) {
                        options.add(new DeviceOption(d));
                    }

                    // Both combos share this one list, so the same devices appear in each.
                    ObservableList<DeviceOption> itemList = FXCollections.observableArrayList();
                    itemList.addAll(options);

                    startCombo.setItems(itemList);
                    finishCombo.setItems(itemList);

                    // Clearing the selection stores null as the trigger id.
                    startCombo.setOnAction(actionEvent -> {
                        if (startCombo.getValue() != null) {
                            mobileConfig.startTriggerDeviceId = startCombo.getValue().schema.getId();
                        } else {
                            mobileConfig.startTriggerDeviceId = null;
                        }
                    });

                    finishCombo.setOnAction(actionEvent -> {
                        if (finishCombo.getValue() != null) {
                            mobileConfig.finishTriggerDeviceId = finishCombo.getValue().schema.getId();
                        } else {
                            mobileConfig.finishTriggerDeviceId = null;
                        }
                    });

                    // Preselects the saved device; if it is no longer listed, orElse(null) leaves
                    // the combo empty.
                    if (mobileConfig.startTriggerDeviceId != null) {
                        startCombo.setValue(options.stream().filter(option -> Objects.equals(option.schema.getId(), mobileConfig.startTriggerDeviceId)).findFirst().orElse(null));
                    }
                    if (mobileConfig.finishTriggerDeviceId != null) {
                        finishCombo.setValue(options.stream().filter(option -> Objects.equals(option.schema.getId(), mobileConfig.finishTriggerDeviceId)).findFirst().orElse(null));
                    }

                    fields.add(new FormField("Start Trigger", startCombo, null));
                    fields.add(new FormField("Finish Trigger", finishCombo, null));

                    cb.call(new SimpleForm(fields));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            cb.call(null);
        }
    }

    @Override
    public void saveState() {
        mobileConfig.save();
    }

    /**
     * Clears the waiting starts but keeps usedStarts; the pending poll sees explicitlyClosed on
     * its next tick and stops the chain.
     */
    @Override
    public void close() {
        explicitlyClosed = true;
        amListening = false;
        synchronized (starts) {
            starts.clear();
        }
    }

    /**
     * Always returns true; a second call while already listening only logs a warning.
     */
    @Override
    public boolean startListening() {
        this.explicitlyClosed = false;
        if (this.amListening) {
            Logger.log("DormeRixMobile", "Warning! Tried to start listening when already listening.");
            return true;
        }

        subscribeCommands(c -> {
            switch (c.type) {
                // Drops every waiting start without moving it to usedStarts, so IGNORE_PREV_FINISH
                // cannot bring it back; resetting lastFinishMS lets the next finish pass the
                // debounce check.
                case CLEAR_ALL_STARTS:
                    synchronized (starts) {
                        starts.clear();
                        updateStats(new TimingStats(0));
                    }
                    lastFinishMS = 0;
                    break;
                // With a remote id, removes the matching start wherever it sits in the queue;
                // without one, removes the newest. Either way the removed start goes to
                // usedStarts, so the next IGNORE_PREV_FINISH re-adds it.
                case IGNORE_PREV_START:
                    synchronized (starts) {
                        if (c.timingEvent.remoteId != null) {
                            starts.removeIf(g -> {
                                boolean eq = g.getId().equals(c.timingEvent.remoteId);
                                if (eq) {
                                    usedStarts.add(g);
                                }
                                return eq;
                            });
                            updateStats(new TimingStats(starts.size()));
                        } else {
                            var toRemove = starts.pollLast();
                            updateStats(new TimingStats(starts.size()));
                            if (toRemove != null) {
                                usedStarts.add(toRemove);
                            }
                        }
                    }
                    break;
                // Moves the most recently used start back to the tail of the waiting queue; if
                // usedStarts is empty, only the stats are refreshed.
                case IGNORE_PREV_FINISH:
                    synchronized (starts) {
                        var toReAdd = usedStarts.pollLast();
                        if (toReAdd != null) {
                            starts.add(toReAdd);
                        }
                        updateStats(new TimingStats(starts.size()));
                    }
                    break;
                // Stamps the start with the current UTC time in server format, so getLastStartMS
                // and triggerFinish read it just like a polled event.
                case MANUAL_START: {
                    GetTimingEventSchema e = new GetTimingEventSchema();
                    e.setId(c.timingEvent.remoteId);
                    e.setEventId(c.timingEvent.eventId);
                    e.setWhen(Dates.formatAsServerFormat(LocalDateTime.now(ZoneId.of("UTC"))));
                    triggerStart(e);
                    break;
                }
                // The finish time is now, round-tripped through the server format to be parsed
                // like polled times; false skips the finish debounce.
                case MANUAL_FINISH: {
                    GetTimingEventSchema e = new GetTimingEventSchema();
                    e.setId(c.timingEvent.remoteId);
                    e.setEventId(c.timingEvent.eventId);
                    triggerFinish(e, Dates.serverToMS(Dates.formatAsServerFormat(LocalDateTime.now(ZoneId.of("UTC")))), false);
                    break;
                }
            }
        });

        // The incremented value tags the new polling chain, which every later scheduleNext call
        // carries forward.
        scheduleNext(++polls);
        this.amListening = true;
        return true;
    }

    /**
     * Schedules one poll two seconds out. Success, failure and a thrown error each schedule the
     * next poll with the same number. Polling is therefore a chain with one request at a time, and
     * a slow response delays the next poll instead of overlapping it.
     */
    private void scheduleNext(int poll) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops when the interface was closed, or when a newer startListening call has
                // bumped polls past this chain's number.
                if (isExplicitlyClosed() || poll != polls) {
                    Logger.log("TimingInterface", "Port explicitly closed, stopping retry.");
                    return;
                }

                try {
                    // Device code and token are read fresh for each poll, so changes in global
                    // state apply from the next request.
                    String deviceCode = GlobalState.getInstance().deviceCode;
                    String token = GlobalState.getInstance().token;

                    API.instance.dormerixApiTimingEventApiGetMyUnconsumedTimingEventsAsync(deviceCode, token, lastId, new ApiCallback<List<GetTimingEventSchema>>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            scheduleNext(poll);
                        }

                        @Override
                        public void onSuccess(List<GetTimingEventSchema> result, int statusCode, Map<String, List<String>> responseHeaders) {
                            try {
                                Logger.log("DormeRixMobile", String.format("Got %s timing events...", result.size()));
                                for (GetTimingEventSchema e : result) {
                                    // lastId advances for every event, including those skipped
                                    // below, so the next poll sends the id of this batch's last
                                    // event.
                                    lastId  = e.getId();

                                    Long deviceId = e.getDeviceId();
                                    long when = Dates.serverToMS(e.getWhen());

                                    // Events this old still advance lastId above, but they trigger
                                    // nothing and are not marked consumed.
                                    if (when < ignoreBeforeMS) {
                                        continue;
                                    }

                                    // An event from neither configured device is ignored and not
                                    // marked consumed; if both ids are equal, the start branch
                                    // wins.
                                    if (Objects.equals(mobileConfig.startTriggerDeviceId, deviceId)) {
                                        // Example: debounce 500 ms, newest waiting start at 10000
                                        // ms, this one at 10300 ms: 500 > 300, so it is ignored
                                        // and not marked consumed. With no waiting start,
                                        // getLastStartMS is 0 and any start passes.
                                        if (config.debounceTimeMS != null && config.debounceTimeMS > when - getLastStartMS()) {
                                            handleMessage("Extra start ignored - less than debounce.");
                                        } else {
                                            // Marking consumed is fire-and-forget; the start is
                                            // queued whatever the request's outcome.
                                            trackEventUsed(e);
                                            triggerStart(e);
                                        }
                                    } else if (Objects.equals(mobileConfig.finishTriggerDeviceId, deviceId)) {
                                        // Finish events are marked consumed whether triggerFinish
                                        // pairs them, debounces them or finds no start.
                                        triggerFinish(e, when, true);
                                        trackEventUsed(e);
                                    }
                                }
                            }catch (Throwable t){
                                t.printStackTrace();
                            }

                            // Reached even after an error in the batch, so one bad event does not
                            // end the polling chain.
                            scheduleNext(poll);
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                    scheduleNext(poll);
                }
            }
        }, 2000);
    }

    /**
     * Time of the newest waiting start, or 0 when the queue is empty.
     */
    private long getLastStartMS() {
        synchronized (starts) {
            var e = starts.peekLast();
            if (e != null) {
                return Dates.serverToMS(e.getWhen());
            }
        }
        return 0;
    }

    /**
     * Size is read under the lock, so the stats show the count right after this add. The ding runs
     * on the FX thread at full volume, louder than a finish's 0.6.
     */
    private void triggerStart(GetTimingEventSchema e) {
        int size;
        synchronized (starts) {
            starts.add(e);
            size = starts.size();
        }
        this.handleMessage("Start triggered.");
        this.handleNewTimingEvent(new TimingEvent(e.getId(), null, e.getEventId(), TimingEvent.TimingEventType.START));
        this.updateStats(new TimingStats(size));
        Platform.runLater(() -> playSound(1));
    }

    /**
     * Pairs the finish with the oldest waiting start. A debounced finish puts that start back at
     * the head, so the order is kept. Otherwise elapsed is when minus the start time: a start at
     * 10000 ms and a finish at 72345 ms give 62345 ms.
     */
    private void triggerFinish(GetTimingEventSchema e, long when, boolean consider_debounce) {
        int size;
        GetTimingEventSchema toRemove;
        synchronized (starts) {
            toRemove = starts.poll();
            size = starts.size();
        }

        if (toRemove != null) {
            // Example: debounce 1000 ms, last finish at 50000 ms, this one at 50400 ms: 1000 >
            // 400, so it is ignored and lastFinishMS stays 50000.
            if (consider_debounce && this.config.debounceTimeMS != null && this.config.debounceTimeMS > when - lastFinishMS) {
                synchronized (starts) {
                    starts.addFirst(toRemove);
                }
                this.handleMessage("Extra finish ignored - less than debounce.");
            } else {
                lastFinishMS = when;
                int elapsedTime = (int) (when - Dates.serverToMS(toRemove.getWhen()));
                // The finish event carries the finish's own id and event id, not the start's.
                this.handleNewTimingEvent(new TimingEvent(e.getId(), elapsedTime, e.getEventId(), TimingEvent.TimingEventType.FINISH));
                // size was read right after the start was removed, so it excludes the paired
                // start.
                this.updateStats(new TimingStats(size));
                synchronized (starts) {
                    this.usedStarts.add(toRemove);
                }

                Platform.runLater(() -> playSound(.6));
            }
        } else {
            this.handleMessage("Finish ignored - no start.");
        }
    }

    /**
     * Sends an update marking the event consumed. Both callbacks do nothing, so a failed update is
     * neither logged nor retried, and one that can't be sent only prints its stack trace.
     */
    private void trackEventUsed(GetTimingEventSchema g) {
        String deviceCode = GlobalState.getInstance().deviceCode;
        String token = GlobalState.getInstance().token;

        UpdateTimingEventSchema update = new UpdateTimingEventSchema();
        update.setId(g.getId());
        update.setIsConsumed(true);
        try {
            API.instance.dormerixApiTimingEventApiUpdateTimingEventAsync(deviceCode, token, g.getId(), update, new ApiCallback<GetTimingEventSchema>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

                }

                @Override
                public void onSuccess(GetTimingEventSchema result, int statusCode, Map<String, List<String>> responseHeaders) {

                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and rewinds before playing, so a ding that is still sounding restarts from the
     * beginning; callers run this through Platform.runLater.
     */
    private void playSound(double volume) {
        mediaPlayer.setVolume(volume);
        mediaPlayer.pause();
        mediaPlayer.stop();
        mediaPlayer.seek(Duration.ZERO); // Rewind to start
        mediaPlayer.play();
    }
}
