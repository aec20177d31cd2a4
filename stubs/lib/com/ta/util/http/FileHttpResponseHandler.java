// Stand-in for ThinkAndroid's FileHttpResponseHandler (com.ta.util.http): a loopj handler that writes the
// response body to a file and keeps the download's state and sizes.
package com.ta.util.http;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

public class FileHttpResponseHandler extends FileAsyncHttpResponseHandler {
	public enum HandleState {
		waiting, downloading, pause, success, fail
	}

	protected HandleState state = HandleState.waiting;
	protected long downloadSize;
	protected long totalSize;

	public FileHttpResponseHandler(File file) {
		super(file);
	}

	@Override
	public void onStart() {
		state = HandleState.downloading;
		downloadSize = 0;
	}

	@Override
	public void onProgress(int bytesWritten, int totalSize) {
		downloadSize = bytesWritten;
		this.totalSize = Math.max(totalSize, 0);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file) {
		downloadSize = totalSize = file.length();
		state = HandleState.success;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		state = HandleState.fail;
	}

	public HandleState getHandlerState() {
		return state;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public File getFile() {
		return getTargetFile();
	}
}
