// Stand-in for ThinkAndroid's DownLoadCallback (com.ta.util.download): download events, each a no-op until overridden.
package com.ta.util.download;

public class DownLoadCallback {
	public void onAdd(String url, Boolean added) {
	}

	public void onStart() {
	}

	public void onLoading(String url, long downloadSize, long totalSize, long speed) {
	}

	public void onSuccess(String url) {
	}

	public void onFailure(String url, String message) {
	}

	public void onFinish(String url) {
	}

	public void onPause(String url) {
	}

	public void onContinue(String url) {
	}

	public void onStop() {
	}
}
