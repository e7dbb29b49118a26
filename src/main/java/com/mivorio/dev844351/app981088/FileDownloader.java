/*
 * An IntentService that downloads one URL per queued intent into a file or directory and reports
 * start, progress, success, failure or cancellation as local broadcasts. onHandleIntent runs on
 * the worker thread, stores the current URL and timestamp in volatile fields, and calls download,
 * which resolves the target file, takes a Wi-Fi lock when it can and passes the transfer to
 * HttpFetcher with a DownloadListener. onStartCommand handles cancel intents on the main thread
 * without queuing them. It compares them with the running URL and timestamp, then sets the stopped
 * flag and the listener's cancelled flag. Every broadcast carries the request's extras so
 * receivers can match it to their request.
 */
package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Handled directly in onStartCommand and never queued, so it can reach a download that is
	 * already running.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev844351.app981088.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev844351.app981088.extra.FROM_URI";
	/**
	 * Either a file path or an existing directory; the success broadcast replaces it with the
	 * resolved absolute path.
	 */
	private static final String EXTRA_TO_PATH = "com.mivorio.dev844351.app981088.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev844351.app981088.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev844351.app981088.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev844351.app981088.extra.TOTAL_BYTES";

	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev844351.app981088.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_FAILED = "com.mivorio.dev844351.app981088.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev844351.app981088.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev844351.app981088.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev844351.app981088.FileDownloader.broadcast.CANCELLED";

	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev844351.app981088.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev844351.app981088.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev844351.app981088.extra.OVERWRITE";
	/**
	 * Optional; 0 means unset and turns off the staleness check on cancel requests.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev844351.app981088.extra.TIMESTAMP";

	LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, which is why they are volatile.
	 */
	private volatile boolean stopped;
	private volatile long timestamp;
	private volatile String fromUri;
	volatile DownloadListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marking the listener cancelled makes its next onProgress return true, asking the fetch
		// to stop.
		stopped = true;
		if(progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL)) {
				String stopFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long stopTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Example: running timestamp 2000 and cancel timestamp 1500 give different = true,
				// so the older cancel is ignored. If either timestamp is 0, the cancel is never
				// treated as stale.
				boolean different = stopTimestamp != 0 && timestamp != 0 && stopTimestamp < timestamp;
				// && binds tighter than ||. A null URI cancels whatever is running; an empty
				// string matches nothing; any other URI must equal the running one.
				if(stopFromUri == null || stopFromUri.length() > 0 && stopFromUri.equals(fromUri) && !different) {
					stopped = true;
					if(progressListener != null) progressListener.cancelled = true;
				}
				// The running download reports the cancel when it ends; the queue never sees it.
				return START_NOT_STICKY;
			}
		}
		// Every non-cancel intent is queued normally for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = null;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// Reset for each request so a cancel aimed at the previous download does not carry over.
		stopped = false;
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// A missing URL or path produces a failure broadcast and no download.
		if(fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else {
			file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// stopped is checked first, so a cancelled download reports as cancelled even when
			// download returned a file.
			if(stopped) sendCancelled(fromUri, intent);
			else if(file != null) {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_DOWNLOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) localIntent.putExtras(intent.getExtras());
				localIntent.putExtra(EXTRA_FROM_URI, fromUri);
				localIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
				broadcaster.sendBroadcast(localIntent);
			}
		}
	}

	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		File file = null;
		if(fromUri != null && toPath != null) {
			file = new File(toPath);
			// For a directory, the file name is guessed from the URL.
			if (file.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				else file = new File(file, filename);
			}
			// With overwrite false and an existing file, no fetch happens but the file is still
			// returned, so the caller broadcasts DOWNLOADED for it.
			if (overwrite || !file.exists()) {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if(wifiLock != null) {
						// Not reference-counted, so the single release in finally frees it however
						// often acquire ran.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (java.lang.UnsupportedOperationException e) {
							// acquire may be unsupported
							e.printStackTrace();
						}
					}
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_DOWNLOADING);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null) localIntent.putExtras(intent.getExtras());
					localIntent.putExtra(EXTRA_FROM_URI, fromUri);
					localIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
					broadcaster.sendBroadcast(localIntent);
					// Gets its own copy of the request intent to build progress broadcasts from.
					progressListener = new DownloadListener(fromUri, new Intent(intent));
					HttpFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
				} catch(IOException e) {
					e.printStackTrace();
					sendError(fromUri, e.getMessage(), intent);
					file = null;
				}
				finally {
					// isHeld guards the release because acquire may have thrown and left the lock
					// unheld.
					if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();
				}
			}
		}
		return file;
	}

	private void sendCancelled(String fromUri, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the success path, this copies extras from the Intent itself rather than from its
		// Bundle.
		if(intent != null) localIntent.putExtras(intent);
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcaster.sendBroadcast(localIntent);
	}

	private void sendError(String fromUri, String errorMessage, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_FAILED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) localIntent.putExtras(intent);
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcaster.sendBroadcast(localIntent);
	}

	final class DownloadListener implements HttpFetcher.ProgressListener {
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;

		DownloadListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// Example: 100 MB total gives 5 MB chunks; 10 MB total gives 0.5 MB, raised to the 2
			// MB floor; before setTotalBytes, totalBytes is 0, so 2 MB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long bytesDownloaded) {
			// Progress broadcasts stop once cancelled. The returned flag tells the fetcher whether
			// to stop.
			if(!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction(BROADCAST_PROGRESS);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) progressIntent.putExtras(intent.getExtras());
				progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
				progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
				progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				FileDownloader.this.broadcaster.sendBroadcast(progressIntent);
			}
			return cancelled;
		}
	}
}
