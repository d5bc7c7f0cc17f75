/*
 * Uploads one file picked by Uri as a multipart request in the background and reports the result
 * as a local broadcast. startUpload posts work to the application handler, which creates and
 * starts an UploadTask only when the shared trackerState.uploadTask slot is empty, so at most one
 * upload is held there at a time. When the task finishes it clears that slot and broadcasts
 * "local:UploadFileProvider" with the response text. isUploading reads the same slot.
 */
package org.zalnevex.taxi.driver.net;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.model.TrackerState;
import org.zalnevex.taxi.driver.network.ParallelTask;

public class FileUploader {
	public static class UploadTask extends ParallelTask<Void, Void, Void> {
		protected String uploadUrl;
		protected String fieldName;
		protected String cookies;
		protected String fileName;
		protected String result;
		protected InputStream stream;
		protected long size;

		public UploadTask(String uploadUrl, String fieldName, String cookies, Uri uri) {
			this.uploadUrl = uploadUrl;
			this.fieldName = fieldName;
			this.cookies = cookies;
			// The size is counted by draining one stream, which consumes it, so a second stream is
			// opened on the next line for the actual upload.
			this.size = DriverUtils.drainStream(DriverUtils.openInputStream(uri));
			this.stream = DriverUtils.openInputStream(uri);
			this.fileName = DriverUtils.getFileName(uri);
		}
		@Override
		protected Void doInBackground(Void... voids) {
			// With no stream, no request is sent and result stays null, so the broadcast carries a
			// null EXTRA_RESULT.
			if (stream != null) {
				result = ApiClient.sendMultipart(uploadUrl, fieldName, fileName, stream, size, cookies);
			}
			return null;
		}
		@Override
		protected void onFinished() {
			// Clearing the slot before broadcasting lets a receiver start a new upload through
			// startUpload straight away.
			CustomApplication.instance.trackerState.uploadTask = null;
			CustomApplication.instance.getBroadcastManager().sendBroadcast(
					new Intent("local:UploadFileProvider").putExtra("EXTRA_RESULT", result));
		}
	}
	public static void startUpload(final String uploadUrl, final String fieldName, final String cookies, final Uri uri) {
		CustomApplication app = CustomApplication.instance;
		app.handler.post(new Runnable() {
			@Override
			public void run() {
				TrackerState state = app.trackerState;
				// A call made while an upload is held in the slot is dropped, not queued.
				if (state.uploadTask == null) {
					state.uploadTask = new UploadTask(uploadUrl, fieldName, cookies, uri);
					state.uploadTask.startTask();
				}
			}
		});
	}
	public static boolean isUploading() {
		return CustomApplication.instance.trackerState.uploadTask != null;
	}
}
