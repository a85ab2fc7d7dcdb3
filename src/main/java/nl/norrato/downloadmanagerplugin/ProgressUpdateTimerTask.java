/*
 * Timer task that, on each run, queries DownloadManager for the one download whose ID is in
 * _taskId and stores bytes downloaded divided by total size in _progress.
 */
package nl.norrato.downloadmanagerplugin;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.unity3d.player.UnityPlayer;

import java.util.TimerTask;

class ProgressUpdateTimerTask extends TimerTask
{
	/**
	 * Volatile because DownloadProgress writes these fields from the caller's thread while run
	 * reads and writes them on the Timer thread.
	 */
	public volatile float _progress = 0f;
	public volatile long  _taskId = -1;
	private DownloadManager _downloadManager = null;

	public ProgressUpdateTimerTask () {
		_progress = 0f;
		_taskId = -1;
	}

	@Override
	public void run () {
		if (_taskId != -1) {
			updateProgress(_taskId);
		}
	}

	private void updateProgress (long taskId) {

		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(taskId);
		Cursor cursor = getCachedDownloadManager().query(q);
		if (cursor.moveToFirst()) {
		    long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		    long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		    // The total size is -1 until it is known, and then the previous value is kept.
		    // Example: 512 of 2048 bytes gives 0.25.
		    if(bytes_total != -1) {
		    	_progress = (float) bytes_downloaded / bytes_total;
		    }
		}
		cursor.close();
	}

	private DownloadManager getCachedDownloadManager () {
		if (_downloadManager == null) {
			_downloadManager = (DownloadManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
		}

		return _downloadManager;
	}
}
