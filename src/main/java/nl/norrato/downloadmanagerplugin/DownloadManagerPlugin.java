/*
 * Connects a Unity game object to Android's DownloadManager. startDL enqueues a download and
 * records its ID against the URL in an EBDTaskIDManager; stopDL, getStatus and getProgress later
 * find that ID again from the URL alone. Completion reaches onComplete by two paths: the
 * ACTION_DOWNLOAD_COMPLETE receiver, and a successful status seen by getStatus. onComplete forgets
 * the task and sends the URL and destination back to Unity. Progress comes from a DownloadProgress
 * timer polling in the background. initEBD starts that timer and registers both receivers, and
 * terminateEBD undoes both, while pauseEBD and resumeEBD only stop and restart the timer.
 */
package nl.norrato.downloadmanagerplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class DownloadManagerPlugin
{
	/**
	 * Method names on the Unity game object that receive UnitySendMessage calls for a finished
	 * download and for a tap on the system download notification.
	 */
	private static final String ON_COMPLETE_RECEIVER_NAME = "onCompleteDL";
	private static final String ON_CLICK_STATUS_RECEIVER_NAME = "OnClickDownloadStatus";

	/**
	 * Status codes handed back to Unity by getStatus; NOT_IN_QUEUE covers both a URL that was
	 * never started and a download that already succeeded and was forgotten.
	 */
	private static final int UNITY_STATUS_NOT_IN_QUEUE = -100;

	private static final int UNITY_STATUS_PENDING      = 10;
	private static final int UNITY_STATUS_PAUSED       = 30;
	private static final int UNITY_STATUS_RUNNING      = 20;
	private static final int UNITY_STATUS_FAILED       = 40;
	private static final int UNITY_STATUS_IN_QUEUE     = 0;
	private String _gameObjName = null;
	private boolean _notificationEnabled = true;
	private boolean _cacheEnabled = false;

	DownloadProgress  _dProgress  = null;
	EBDTaskIDManager  _ebdIdManager = null;
	BroadcastReceiver _completeReceiver = null;
	BroadcastReceiver _statusClickReceiver = null;

	/**
	 * notification only controls whether presentLocalNotification posts anything when a download
	 * completes.
	 */
	public DownloadManagerPlugin (String gameObjName, boolean notification, boolean cacheEnabled) {
		_gameObjName = gameObjName;
		_notificationEnabled = notification;
		_cacheEnabled = cacheEnabled;
		_dProgress = new DownloadProgress();
		_ebdIdManager = new EBDTaskIDManager();
	}

	public void initEBD() {
		startUpdateTask();
		setEventReceiver();
	}

	public void terminateEBD() {
		stopUpdateTask();
		unsetEventReceiver();
	}

	public void resumeEBD() {
		startUpdateTask();
	}

	public void pauseEBD() {
		stopUpdateTask();
	}
	/**
	 * The activity, context and system services are looked up again through Unity's current
	 * activity on each call rather than stored.
	 */
	private static Activity getUnityActivity () {
		return UnityPlayer.currentActivity;
	}

	private static Context getContext () {
		return getUnityActivity().getApplicationContext();
	}

	private static DownloadManager getDownloadManager () {
		return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Filters by a single ID, so the cursor holds at most that one row; every caller closes it
	 * after reading.
	 */
	private static Cursor getDownloadCursor (long taskID) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(taskID);
		return getDownloadManager().query(query);
	}

	public void startDL (String requestURLStr, String destFilePathStr, String statusTitle) {

		DownloadManager dlManager = getDownloadManager();
		DownloadManager.Request dlreq = new DownloadManager.Request(Uri.parse(requestURLStr));
		dlreq.setDestinationUri(Uri.parse(destFilePathStr));
		dlreq.setTitle(statusTitle);
		dlreq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		dlreq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		// The download shows in the system notification area while it runs but is kept out of the
		// Downloads app list.
		dlreq.setVisibleInDownloadsUi(false);
		// The type is guessed from the text after the last dot of the URL; when no type is found,
		// the request keeps DownloadManager's own default.
		String mimeType = MimeType.getType(requestURLStr);
		if (mimeType != null) {
			dlreq.setMimeType(mimeType);
		}

		// enqueue returns the system ID; storing it keyed by URL is what lets later calls, which
		// pass only the URL, find this download.
		long taskID = dlManager.enqueue(dlreq);
		_ebdIdManager.setTaskInfo(taskID, requestURLStr, destFilePathStr);
	}

	public void stopDL (String requestURLStr) {
		long taskID = _ebdIdManager.getId(requestURLStr);
		// -1 means the URL was never started or was already finished and forgotten, and then
		// nothing is done.
		if (taskID != -1) {
			DownloadManager downloadManager = getDownloadManager();
			// remove cancels the download and drops it from DownloadManager; the mapping is
			// cleared afterwards so later lookups for this URL return -1.
			downloadManager.remove(taskID);
			_ebdIdManager.removeTaskInfo(requestURLStr);
		}
	}

	/**
	 * Translates DownloadManager's status into the Unity codes above. A successful download is
	 * reported as NOT_IN_QUEUE and also triggers onComplete here, so polling alone can finish a
	 * task even when no completion broadcast has been handled; after that the URL is forgotten and
	 * later calls also return NOT_IN_QUEUE. Status values not listed are passed through unchanged.
	 */
	public int getStatus (String requestURLStr) {
		int unityStatus = UNITY_STATUS_NOT_IN_QUEUE;

		long taskID = _ebdIdManager.getId(requestURLStr);
		if (taskID != -1) {
			Cursor cursor = getDownloadCursor(taskID);
			// No row means the system no longer knows this ID, and the result stays NOT_IN_QUEUE.
			if(cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int androidStatus = cursor.getInt(columnIndex);
				switch(androidStatus){
				case DownloadManager.STATUS_FAILED:
					unityStatus = UNITY_STATUS_FAILED;
					break;
				case DownloadManager.STATUS_PAUSED:
					unityStatus = UNITY_STATUS_PAUSED;
					break;
				case DownloadManager.STATUS_PENDING:
					unityStatus = UNITY_STATUS_PENDING;
					break;
				case DownloadManager.STATUS_RUNNING:
					unityStatus = UNITY_STATUS_RUNNING;
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					unityStatus = UNITY_STATUS_NOT_IN_QUEUE;
					onComplete(taskID);
					break;
				default:
					unityStatus = androidStatus;
					break;
				}
			}
			cursor.close();
		}

		return unityStatus;
	}

	/**
	 * Returns a fraction such as 0.25 from the polling timer, or 0 for an unknown URL;
	 * DownloadProgress resets to 0 whenever a different URL is asked for.
	 */
	public float getProgress (String requestURLStr) {
		float progress = 0f;

		long taskID = _ebdIdManager.getId(requestURLStr);
		if (taskID != -1) {
			progress = _dProgress.getProgress(taskID);
		}

		return progress;
	}

	private synchronized void onComplete (long taskID) {
		String requestURLStr = _ebdIdManager.getURLById(taskID);
		String destFilePathStr = _ebdIdManager.getDestPath(taskID);

		if (requestURLStr != null && destFilePathStr != null) {
			_ebdIdManager.removeTaskInfo(requestURLStr);
			String requestURLWithDestFilePathStr = requestURLStr + "," + destFilePathStr;
			presentLocalNotification();
			UnityPlayer.UnitySendMessage(_gameObjName, ON_COMPLETE_RECEIVER_NAME, requestURLWithDestFilePathStr);
		}
	}

	private void onClickStatus (Intent intent) {
		long taskID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		// The URL is resolved the same way as in onComplete, from memory first and then from the
		// stored preferences.
		String requestURLStr = _ebdIdManager.getURLById(taskID);
		String msg = "Download task <URL : " + requestURLStr + "> is clicked.";
		UnityPlayer.UnitySendMessage(_gameObjName, ON_CLICK_STATUS_RECEIVER_NAME, msg);
	}

	private void onFailed (long taskID) {
		Log.i("Easy Bg Downloader", "On Error");
	}

	// BroadcastReceiver
	private void setEventReceiver () {
		setCompleteReceiver();
		setStatusClickReceiver();
	}

	/**
	 * The status is checked again because ACTION_DOWNLOAD_COMPLETE is also broadcast for downloads
	 * that ended without success; only STATUS_SUCCESSFUL leads to onComplete.
	 */
	private void setCompleteReceiver () {
		_completeReceiver = new BroadcastReceiver() {
		
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		        	long taskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		        	Cursor cursor = getDownloadCursor(taskId);
		        	if(cursor.moveToFirst()){
		        		int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		        		int status = cursor.getInt(columnIndex);
		        		if(status==DownloadManager.STATUS_SUCCESSFUL){
					        onComplete(taskId);
		        		}
		        	}
		        	cursor.close();
		        }
		    }
		};
		// Registered on the application context, and unsetCompleteReceiver unregisters through
		// that same context.
		getContext().registerReceiver(_completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	private void setStatusClickReceiver () {
		_statusClickReceiver = new BroadcastReceiver() {
		
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
		        	onClickStatus(intent);
		        }
		    }
		};
		getContext().registerReceiver(_statusClickReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

	private void unsetEventReceiver () {
		unsetCompleteReceiver();
		unsetStatusClickReceiver();
	}

	private void unsetCompleteReceiver () {
		// The null check covers terminateEBD being called before initEBD ever registered anything.
		if (_completeReceiver != null) {
			getContext().unregisterReceiver(_completeReceiver);
		}
	}

	private void unsetStatusClickReceiver () {
		if (_statusClickReceiver != null) {
			getContext().unregisterReceiver(_statusClickReceiver);
		}
	}

	//  Update Task
	private void startUpdateTask () {
		_dProgress.startUpdateTask();
	}

	private void stopUpdateTask () {
		_dProgress.stopUpdateTask();
	}

	private void presentLocalNotification () {
		// Posts only when notifications are enabled and the app has no foreground process. The
		// fixed notification ID 0 means each new completion replaces the previous notification
		// instead of stacking.
		if (_notificationEnabled && !isAppForeground()) {
			// Tapping the notification relaunches with the Unity activity's own intent.
			PendingIntent notifyIntent = PendingIntent.getActivity(getContext(), 0, getUnityActivity().getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationMgr = (NotificationManager) getUnityActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationMgr.notify(0, getNotification(notifyIntent, "Title", "Message"));
		}
	}

	private Notification getNotification (PendingIntent notifyIntent, String title, String messageBody) {
		Notification.Builder builder = new Notification.Builder(getContext());
		builder.setContentIntent(notifyIntent);
        builder.setTicker("Ticker");
        // The icon is resolved by name at run time; if there is no drawable called app_icon, the
        // lookup gives 0 and no small icon is set.
        int iconId = getContext().getResources().getIdentifier("app_icon", "drawable", getContext().getPackageName());
        if (iconId != 0) {
        	builder.setSmallIcon(iconId);
        }

        builder.setContentTitle(title);
        builder.setContentText(messageBody);
        builder.setWhen(System.currentTimeMillis());

        // Setting it with default
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);

        return builder.build();
	}

	/**
	 * True only when a running process named exactly like the package reports
	 * IMPORTANCE_FOREGROUND; any other importance counts as background.
	 */
	private boolean isAppForeground () {
		ActivityManager am = (ActivityManager) getUnityActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
		
		for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
			if (info.processName.equals(getContext().getPackageName())) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	public void callTest () {
		Log.d("Easy Bg Downloader", "Call Test");
		final Activity activity = UnityPlayer.currentActivity;
		// Toasts have to be shown from the UI thread, hence runOnUiThread.
		activity.runOnUiThread(new Runnable () {
			public void run() {
				Toast.makeText(activity, "Call Toast", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void callStaticTest () {
		Log.d("Easy Bg Downloader", "Call Static Test");
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable () {
			public void run() {
				Toast.makeText(activity, "Call Static test", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
