/*
 * Collects the remote ids of drivers and co-drivers in request.entries whose competitor is not yet
 * in request.state. It builds one GetCompetitorJob per id, links them with next(), and starts only
 * the root with timeAndExecute. Each child's done handler counts completions, updates this job's
 * progress and adds any non-null result to a shared list. The handler of the child created last
 * resolves this job with that list. When no ids qualify, the job resolves at once with an empty
 * list.
 */
package com.dormerix.timer.state.fetch;

import com.dormerix.model.GetCompetitorSchema;
import com.dormerix.timer.objects.ID;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateFetchRequest;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetCompetitorsJob extends RequestJob<AppStateFetchRequest, List<GetCompetitorSchema>> {
    /**
     * The first job in the chain; it stays null when there is nothing to fetch.
     */
    GetCompetitorJob root = null;

    /**
     * jobCount is set once all ids are known, and jobsDone rises by one per finished child; both
     * feed progress and isDone.
     */
    int jobCount = 0;
    int jobsDone = 0;

    public GetCompetitorsJob(AppStateFetchRequest request) {
        super("competitors", request);
    }

    @Override
    public GetCompetitorsJob execute() {
        try {
            // A set, so a competitor shared by several entries is fetched only once.
            Set<ID> competitorIds = new HashSet<>();

            List<UIEventEntry> entries = request.entries;
            if (entries != null) {
                for (UIEventEntry entry : entries) {
                    ID driverId = entry.getDriverId();
                    if (driverId != null) {
                        // Ids already resolved in the state, and local ids, are not fetched.
                        if (entry.getDriver(request.state) == null && !driverId.isLocal()) {
                            competitorIds.add(driverId);
                        }
                    }
                    ID coDriverId = entry.getCoDriverId();
                    if (coDriverId != null) {
                        if (entry.getCoDriver(request.state) == null && !coDriverId.isLocal()) {
                            competitorIds.add(coDriverId);
                        }
                    }
                }
            }

            // Previous job in the chain
            GetCompetitorJob last = null;

            this.jobCount = competitorIds.size();
            final List<GetCompetitorSchema> competitors = new ArrayList<>(competitorIds.size());

            {
                int i = 0;
                for (ID id : competitorIds) {
                    // The last position is judged by the set's iteration order, the same order in
                    // which the chain is built.
                    final boolean isLast = i == competitorIds.size() - 1;
                    i++;

                    GetCompetitorJob job = new GetCompetitorJob(request, id);
                    job.setOnDone(jobResult -> {
                        jobsDone++;
                        // Progress is completions over total; for example, 3 of 4 done gives 75.
                        GetCompetitorsJob.this.setProgress(((float) jobsDone / (float) jobCount) * 100);
                        // Failed fetches resolve with null, so the final list can be shorter than
                        // jobCount.
                        if (jobResult.result != null) competitors.add(jobResult.result);

                        if (isLast) {
                            sendMessage(String.format("Done getting event competitors (%s)...", competitors.size()));
                            resolve(new RequestJobResult<>(true, competitors));
                        }
                    });
                    // The first job becomes root, and each later job is attached with next() to
                    // the one before it.
                    if (last == null) {
                        root = job;
                    } else {
                        last.next(job);
                    }
                    last = job;
                }
            }

            if (root != null) {
                // Only the root is started here; the rest of the chain hangs off it through
                // next().
                root.timeAndExecute();
            } else {
                // If there are no competitors to fetch, complete immediately
                setProgress(100f);
                resolve(new RequestJobResult<>(true, competitors));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            reject();
        }
        return this;
    }

    @Override
    public boolean isDone() {
        // The job is done once every child has reported; with no children both counters stay at
        // zero.
        return jobsDone == jobCount;
    }
}
