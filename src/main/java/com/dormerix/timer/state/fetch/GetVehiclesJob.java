/*
 * Works out which vehicles referenced by event entries are not yet known and fetches each of them
 * with its own GetVehicleJob, collecting the results into one list. execute first gathers the ids
 * already known from the request's per-competitor vehicle lists and global vehicles, then collects
 * the missing ids. It links one job per missing id into a chain and starts the first. Each child's
 * done handler counts completions, updates progress and keeps non-null vehicles, and the handler
 * of the last job resolves this job. isDone compares the completion count with the number of jobs
 * created.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.timer.Logger;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class GetVehiclesJob extends RequestJob<AppStateFetchRequest, List<UIVehicle>> {
    /**
     * First job of the chain, stored when the chain is started.
     */
    GetVehicleJob root = null;
    /**
     * Number of vehicle jobs created in execute; jobsDone counts those whose done handler has run.
     */
    int jobCount = 0;
    int jobsDone = 0;

    public GetVehiclesJob(AppStateFetchRequest request) {
        super("vehicles", request);
    }

    @Override
    public GetVehiclesJob execute() {
        try {
            HashSet<Long> knownVehicleIds = new HashSet<>();
            for (List<UIVehicle> vehicles : request.vehiclesByCompetitor.values()) {
                for (UIVehicle vehicle : vehicles) {
                    knownVehicleIds.add(vehicle.getId().id);
                }
            }
            // A null global list only logs a warning; vehicles held there are then not counted as
            // known and may be fetched again.
            if (request.globalVehicles != null) {
                for (UIVehicle vehicle : request.globalVehicles) {
                    knownVehicleIds.add(vehicle.getId().id);
                }
            } else {
                Logger.log("GetVehiclesJob", "WARN Should have gotten global vehicles by now but did not.");
            }

            HashSet<Long> neededIds = new HashSet<>();
            if (request.entries != null) {
                for (UIEventEntry entry : request.entries) {
                    ID vehicleId = entry.getVehicleId();
                    // An entry qualifies only with a vehicle id whose isLocal() is false, whose
                    // numeric value is set and which is not already known; the set keeps each id
                    // once, so two entries sharing a vehicle cause one request.
                    if (vehicleId != null && !vehicleId.isLocal() && vehicleId.id != null && !knownVehicleIds.contains(vehicleId.id)) {
                        neededIds.add(vehicleId.id);
                    }
                }
            }

            // The vehicle jobs run one after another; the last one resolves this job.
            GetVehicleJob head = null;
            GetVehicleJob tail = null;
            jobCount = neededIds.size();
            List<UIVehicle> vehicles = new ArrayList<>(neededIds.size());
            Iterator<Long> iter = neededIds.iterator();
            while (iter.hasNext()) {
                long id = iter.next();
                GetVehicleJob next = new GetVehicleJob(request, id);
                // Marks the job for the final id; only that job's handler resolves this job, after
                // the jobs linked before it.
                boolean last = !iter.hasNext();
                next.setOnDone(result -> {
                    jobsDone++;
                    // With 4 jobs, the third completion sets progress to 3/4 × 100 = 75.
                    setProgress((jobsDone/(float)jobCount) * 100f);
                    // Failed lookups resolve with a null result and are left out, so the final
                    // list can be shorter than jobCount.
                    if (result.result != null) {
                        vehicles.add(result.result);
                    }
                    if (last) {
                        sendMessage(String.format("Done getting vehicles (%s)...", vehicles.size()));
                        resolve(new RequestJobResult<>(true, vehicles));
                    }
                });

                // The first job becomes both head and tail; each later job is linked after the
                // current tail.
                if (tail == null) {
                    head = next;
                    tail = next;
                } else {
                    tail.next(next);
                    tail = next;
                }
            }

            if (head != null) {
                root = head;
                head.timeAndExecute();
            } else {
                // When no ids are missing, the job completes at once with full progress and an
                // empty list.
                this.setProgress(100f);
                resolve(new RequestJobResult<>(true, vehicles));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }
        return this;
    }

    @Override
    public boolean isDone() {
        return jobsDone == jobCount;
    }
}
