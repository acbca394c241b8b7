/*
 * Removes a single run result from the server and reports progress, messages and the outcome to
 * the RequestJob base. A result without a server id is skipped at once with a false result that
 * still holds it. Otherwise the id goes to the API singleton together with the GlobalState
 * credentials. The callback then resolves true with the run result on success, or false with null
 * on any failure.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteRunResultJob extends RequestJob<AppStateUploadRequest,UIRunResult> {
	UIRunResult runResult;

	public DeleteRunResultJob(AppStateUploadRequest request, UIRunResult runResult) {
		super("run result",request);
		this.runResult = runResult;
	}

	public DeleteRunResultJob execute() {
		try {
			// An unsaved run result has no server id, so no request is made. Keeping runResult in
			// the false result distinguishes this case from a request failure, which resolves with
			// null.
			if (runResult.getId().id == null) {
				this.sendMessage("Skipped deleting run result " + runResult.toReadable(request.state) + " (does not exist on server).");
				this.resolve(new RequestJobResult<UIRunResult>(false, runResult));
				return this;
			}
			ApiCallback<Void> apiCallback = new ApiCallback<Void>() {
				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					// No status code is special-cased, so a 404 resolves as a failure too.
					e.printStackTrace();
					DeleteRunResultJob.this.sendMessage("Warning: Failed to delete run result " + runResult.toReadable(request.state) + "!");
					DeleteRunResultJob.this.resolve(new RequestJobResult<UIRunResult>(false, null));
				}

				@Override
				public void onSuccess(Void v, int statusCode, Map<String, List<String>> responseHeaders) {
					DeleteRunResultJob.this.sendMessage("Deleted run result " + runResult.toReadable(request.state));
					DeleteRunResultJob.this.resolve(new RequestJobResult<UIRunResult>(true, runResult));
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
					// For example, 750 written of 3000 bytes gives 25.0 percent. The float cast
					// prevents integer truncation to 0.
					DeleteRunResultJob.this.setProgress((float) bytesWritten / contentLength * 100);
				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

				}
			};
			// The device code and token are read when execute runs, not when the job is
			// constructed.
			API.instance.dormerixApiRunResultApiDeleteRunResultAsync(
					GlobalState.getInstance().deviceCode, GlobalState.getInstance().token,
					runResult.getId().id, apiCallback);
		} catch (Throwable t){
			// A Throwable from any step inside the try leads to reject, and the callback is then
			// never involved.
			t.printStackTrace();
			this.reject();
		}
		return this;
	}
}
