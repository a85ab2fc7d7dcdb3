/*
 * Runs one daemon Timer that polls a single ProgressUpdateTimerTask every 200 ms and returns the
 * fraction it last measured. Only one download is tracked at a time: asking for another ID
 * retargets the task and resets progress to 0 until the next poll. A TimerTask cannot be scheduled
 * twice, so stop discards the task and start builds a new one.
 */
package nl.norrato.downloadmanagerplugin;

import android.util.Log;

import java.util.Timer;

public class DownloadProgress
{
	private static final long INTERVAL_PERIOD_MSEC = 200;

	private Timer _timer = null;
	private ProgressUpdateTimerTask _updateTimerTask = null;

	public DownloadProgress () {
		_updateTimerTask = new ProgressUpdateTimerTask();
	}

	public float getProgress (long taskId) {
		
		// Restarts polling if pauseEBD stopped it, which also recreates the discarded task before
		// it is read below.
		startUpdateTask(); //Guarding.

		float progress = 0f;
		if (taskId == -1) {
			return progress;
		}

		if ( _updateTimerTask._taskId != taskId) {
			_updateTimerTask._taskId = taskId;
			_updateTimerTask._progress = 0f;
		}

		progress = _updateTimerTask._progress;

		return progress;
	}

	public void startUpdateTask () {
		if(_timer == null) {
			if(_updateTimerTask == null){
				_updateTimerTask = new ProgressUpdateTimerTask();
			}
			_timer = new Timer(true);
			_timer.schedule(_updateTimerTask, 0, INTERVAL_PERIOD_MSEC); 
			Log.d("Easy Bg Downloader", "Start Update");
		}
	}

	public void stopUpdateTask () {
		if(_timer!=null) {
			_timer.cancel();
			_timer=null;
		}
		if(_updateTimerTask!=null) {
			_updateTimerTask=null;
		}
		Log.d("Easy Bg Downloader", "Stop Update");
	}
}
