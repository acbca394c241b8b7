/*
 * Deletes one penalty on the server through the API singleton and reports the outcome via the
 * RequestJob base. A penalty with no server id resolves at once as not done, and no request is
 * sent. Otherwise an ApiCallback maps a failure to a false result holding null, and a success to a
 * true result carrying the penalty.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIPenalty;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeletePenaltyJob extends RequestJob<AppStateUploadRequest,UIPenalty> {
	UIPenalty penalty;

	public DeletePenaltyJob(AppStateUploadRequest request, UIPenalty penalty) {
		super("penalty",request);
		this.penalty = penalty;
	}

	public DeletePenaltyJob execute() {
		try {
			// A null id means the penalty never reached the server. The result keeps the penalty,
			// so it can be told apart from a failed request, which carries null.
			if (penalty.getId().id == null) {
				this.sendMessage("Skipped deleting penalty " + penalty.toReadable(request.state) + " (does not exist on server).");
				this.resolve(new RequestJobResult<UIPenalty>(false, penalty));
				return this;
			}
			ApiCallback<Void> apiCallback = new ApiCallback<Void>() {
				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					// Every failure status is handled alike here, 404 included, unlike the event
					// entry delete.
					e.printStackTrace();
					DeletePenaltyJob.this.sendMessage("Warning: Failed to delete penalty " + penalty.toReadable(request.state) + "!");
					DeletePenaltyJob.this.resolve(new RequestJobResult<UIPenalty>(false, null));
				}

				@Override
				public void onSuccess(Void v, int statusCode, Map<String, List<String>> responseHeaders) {
					DeletePenaltyJob.this.sendMessage("Deleted penalty " + penalty.toReadable(request.state));
					DeletePenaltyJob.this.resolve(new RequestJobResult<UIPenalty>(true, penalty));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
					// Float division gives a percentage, for example 300 of 1200 bytes yields
					// 25.0.
					DeletePenaltyJob.this.setProgress((float) bytesWritten / contentLength * 100);
				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

				}
			};
			API.instance.dormerixApiPenaltyApiDeletePenaltyAsync(
					GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
					penalty.getId().id, apiCallback);
		} catch (Throwable t){
			// Exceptions thrown before or while issuing the call end the job with reject rather
			// than with a result.
			t.printStackTrace();
			this.reject();
	 	}
		return this;
	}
}
