/*
 * Loads one event's full data by linking nine fetch jobs into a chain and collecting each job's
 * result into the public fields, then hands everything to EventState.updateState. fetch creates
 * the jobs and gives each an onDone handler that stores or merges its result. It then links the
 * jobs in list order with next and starts the first one; the vehicles job's handler calls
 * complete. Competitors from two jobs are merged by id, and their vehicles are gathered per
 * competitor id in vehiclesByCompetitor. Progress, messages and the final success are posted to
 * the JavaFX application thread, and cancel stops progress and message delivery.
 */
package com.dormerix.timer.state;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UICompetitor;
import com.dormerix.timer.objects.UIEvent;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIEventSegment;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.fetch.GetCompetitorsJob;
import com.dormerix.timer.state.fetch.GetEventEntriesJob;
import com.dormerix.timer.state.fetch.GetEventJob;
import com.dormerix.timer.state.fetch.GetEventSegmentsJob;
import com.dormerix.timer.state.fetch.GetMyCompetitorsJob;
import com.dormerix.timer.state.fetch.GetMyManagedVehiclesJob;
import com.dormerix.timer.state.fetch.GetPenaltiesJob;
import com.dormerix.timer.state.fetch.GetRunResultsJob;
import com.dormerix.timer.state.fetch.GetVehiclesJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;

/**
 * Fetches the state of an event through a chain of jobs and hands it to the EventState
 */
public class AppStateFetchRequest implements SyncRequestContext {
    /**
     * Set by cancel and reported by isCancelled; within this class it only blocks progress and
     * message delivery.
     */
    public boolean cancelled = false;
    /**
     * Becomes true in complete after updateState returns, just before callback.success is posted
     * to the JavaFX thread.
     */
    public boolean success = false;
    private final AppRequestCallback callback;

    /**
     * The first job of the chain; recalculateBroadcastProgress calls getAllProgress on it.
     */
    private RequestJob<AppStateFetchRequest, ?> rootJob;

    /**
     * Each result field stays null until its job's onDone handler runs; competitors and
     * globalVehicles are each filled by two jobs.
     */
    public UIEvent event;
    public List<UICompetitor> competitors;
    public List<UIEventEntry> entries;
    public List<UIPenalty> penalties;
    public List<UIRunResult> runResults;
    public List<UIVehicle> globalVehicles;
    public List<UIEventSegment> segments;
    /**
     * Created at construction, unlike the other results, so addCompetitors can always look up and
     * insert per-competitor vehicle lists.
     */
    public Map<ID, List<UIVehicle>> vehiclesByCompetitor = new HashMap<>();
    public EventState state;

    public AppStateFetchRequest(EventState state, AppRequestCallback callback) {
        this.state = state;
        this.callback = callback;
    }

    @Override
    public void handleFailed() {
        // Forwarded directly rather than through Platform.runLater, so failed runs on whichever
        // thread reports the failure, and AppRequestCallback runs it at most once.
        callback.handleFailed();
    }

    public void fetch() {
        // Only the event job is given the event id; the others receive just this request as their
        // context.
        GetEventJob getEventJob = new GetEventJob(this, state.eventId);
        GetEventEntriesJob getEventEntriesJob = new GetEventEntriesJob(this);
        GetRunResultsJob getRunResultsJob = new GetRunResultsJob(this);
        GetPenaltiesJob getPenaltiesJob = new GetPenaltiesJob(this);
        GetEventSegmentsJob getEventSegmentsJob = new GetEventSegmentsJob(this);
        GetMyCompetitorsJob getMyCompetitorsJob = new GetMyCompetitorsJob(this);
        GetCompetitorsJob getCompetitorsJob = new GetCompetitorsJob(this);
        GetMyManagedVehiclesJob getMyManagedVehiclesJob = new GetMyManagedVehiclesJob(this);
        GetVehiclesJob getVehiclesJob = new GetVehiclesJob(this);

        getEventJob.setOnDone(it -> {
            this.event = it.result;
        });

        getEventEntriesJob.setOnDone(it -> {
            this.entries = it.result;
        });

        getRunResultsJob.setOnDone(it -> {
            this.runResults = it.result;
        });

        getPenaltiesJob.setOnDone(it -> {
            this.penalties = it.result;
        });

        getEventSegmentsJob.setOnDone(it -> {
            this.segments = it.result;
        });

        // Both competitor jobs merge into the same list, so the second result adds to the first
        // instead of replacing it.
        getMyCompetitorsJob.setOnDone(it -> {
            addCompetitors(it.result);
        });

        getCompetitorsJob.setOnDone(it -> {
            addCompetitors(it.result);
        });

        // Both vehicle jobs append to globalVehicles in the same way.
        getMyManagedVehiclesJob.setOnDone(it -> {
            addGlobalVehicles(it.result);
        });

        // the last job in the chain finishes the request
        getVehiclesJob.setOnDone(it -> {
            addGlobalVehicles(it.result);
            complete();
        });

        // This list sets the order in which the jobs are linked, and it must end with
        // getVehiclesJob because that job's handler is the one that calls complete.
        List<RequestJob<AppStateFetchRequest, ?>> jobs = List.of(
                getEventJob,
                getEventEntriesJob,
                getRunResultsJob,
                getPenaltiesJob,
                getEventSegmentsJob,
                getMyCompetitorsJob,
                getCompetitorsJob,
                getMyManagedVehiclesJob,
                getVehiclesJob
        );

        // Links each job to the one after it: for jobs A, B, C this calls A.next(B), then
        // B.next(C), and C gets no next.
        RequestJob<AppStateFetchRequest, ?> lastJob = null;
        for (RequestJob<AppStateFetchRequest, ?> job : jobs) {
            if (lastJob != null) {
                lastJob.next(job);
            }

            lastJob = job;
        }

        // Only the first job is started here; the others are only linked to it.
        rootJob = jobs.get(0);
        rootJob.timeAndExecute();
    }

    /**
     * Creates the list on first use and appends on every call without comparing ids, so a vehicle
     * returned by both vehicle jobs is kept twice.
     */
    private void addGlobalVehicles(List<UIVehicle> globalVehicles) {
        if (this.globalVehicles == null) {
            this.globalVehicles = new ArrayList<>(globalVehicles.size());
        }

        this.globalVehicles.addAll(globalVehicles);
    }

    /**
     * Turns competitor records into UICompetitor objects. It skips a record only if its id was
     * already held before this call. usedIds is not updated inside the loop, so repeated ids
     * within one list are all added. On the first call, newCompetitors itself becomes
     * this.competitors.
     */
    private void addCompetitors(List<GetCompetitorSchema> gCompetitors) {
        var newCompetitors = new ArrayList<UICompetitor>(gCompetitors.size());
        var usedIds = new HashSet<ID>();

        if (this.competitors == null) {
            this.competitors = newCompetitors;
        } else {
            for (var comp : this.competitors) {
                usedIds.add(comp.getId());
            }
        }

        // Vehicles are gathered for every record, including one whose competitor was skipped. For
        // example, if A first came with v1 and a later call returns A with v1 and v2, A is not
        // added again but its vehicle list becomes v1, v2.
        for (var gComp : gCompetitors) {
            if (!usedIds.contains(new ID(gComp.getId()))) {
                UICompetitor comp = new UICompetitor(gComp);
                this.competitors.add(comp);
            }

            if (gComp.getVehicles() != null) {
                var compId = new ID(gComp.getId());
                for (GetVehicleSchema veh : gComp.getVehicles()) {
                    List<UIVehicle> uiVehicles = vehiclesByCompetitor.get(compId);
                    if (uiVehicles == null) {
                        // The first vehicle seen for a competitor creates that competitor's list,
                        // sized to the record's vehicle count.
                        uiVehicles = new ArrayList<>(gComp.getVehicles().size());
                        uiVehicles.add(new UIVehicle(veh));
                        vehiclesByCompetitor.put(compId, uiVehicles);
                    } else {
                        // The linear search by id keeps each vehicle at most once per competitor,
                        // across both calls and within one record.
                        boolean uiVehicleAlreadyInList = false;
                        var vehId = new ID(veh.getId());
                        for (var uiVeh : uiVehicles) {
                            if (uiVeh.getId().equals(vehId)) {
                                uiVehicleAlreadyInList = true;
                                break;
                            }
                        }

                        if (!uiVehicleAlreadyInList) {
                            uiVehicles.add(new UIVehicle(veh));
                        }
                    }
                }
            }
        }
    }

    private void mergeCompetitorVehicles(Map<ID, List<UIVehicle>> newCompetitorsVehicles) {
        if (newCompetitorsVehicles == null || newCompetitorsVehicles.isEmpty()) return;

        for (Map.Entry<ID, List<UIVehicle>> entry : newCompetitorsVehicles.entrySet()) {
            ID compId = entry.getKey();
            List<UIVehicle> newVehicles = entry.getValue();
            if (newVehicles == null || newVehicles.isEmpty()) continue;

            List<UIVehicle> existingVehicles = vehiclesByCompetitor.get(compId);
            if (existingVehicles == null) {
                existingVehicles = new ArrayList<>(newVehicles.size());
                vehiclesByCompetitor.put(compId, existingVehicles);
            }

            Set<ID> existingVehicleIds = new HashSet<>(existingVehicles.size());
            for (var vehicle : existingVehicles) {
                existingVehicleIds.add(vehicle.getId());
            }

            for (var newVehicle : newVehicles) {
                if (!existingVehicleIds.contains(newVehicle.getId())) {
                    existingVehicles.add(newVehicle);
                }
            }
        }
    }

    /**
     * Passes every collected field to updateState, including any still null, then marks success
     * and posts callback.success to the JavaFX application thread.
     */
    private void complete() {
        state.updateState(event, competitors, entries, penalties, runResults, globalVehicles, vehiclesByCompetitor, segments);
        success = true;
        Platform.runLater(callback::success);
    }

    @Override
    public void recalculateBroadcastProgress() {
        // Progress is read here on the calling thread and only its delivery is posted; the local
        // variable fixes the value the posted call will show.
        if (cancelled) return;

        float progress = rootJob.getAllProgress();
        System.out.println("Progress " + progress);
        Platform.runLater(() -> {
            callback.setProgress(progress);
        });
    }

    @Override
    public void sendMessage(String message) {
        // Dropped once cancelled; otherwise delivered on the JavaFX application thread.
        if (cancelled) return;
        Platform.runLater(() -> callback.sendMessage(message));
    }

    /**
     * Only raises the flag; within this class it stops progress and message delivery, and
     * isCancelled reports it.
     */
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
