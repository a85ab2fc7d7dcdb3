/*
 * Drives the plug-in through Robolectric with ShadowDownloadManager playing the download service:
 * each test starts downloads with startDL, sets the shadow request's status and byte counts, then
 * reads getStatus and getProgress or sends the completion and click broadcasts. Messages to the
 * game are read back from the log, where UnitySendMessage writes each one under the tag Unity.
 * Broadcast handling and the progress timer are only exercised between initEBD and terminateEBD.
 * Task records outlive a plug-in instance, so a fresh instance or EBDTaskIDManager still finds a
 * URL's download ID and destination.
 */
package nl.norrato.downloadmanagerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Each job of the plug-in, driven as the game's Unity script drives it; the test plays Android's download service.
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerPluginTest
{
	/**
	 * Ends in .zip, so the request should carry application/zip; DEST is a file URI expected back
	 * unchanged as the request's destination.
	 */
	private static final String URL = "http://localhost/assets/level1.zip";
	private static final String DEST = "file:///data/level1.zip";

	private Context context;
	private ShadowDownloadManager downloads;
	private DownloadManagerPlugin plugin;

	@Before
	public void setUp () {
		// Set before any plug-in is built, as the game's Unity player would have it; the tests'
		// context is this activity's application context.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		context = UnityPlayer.currentActivity.getApplicationContext();
		// The shadow of the real DownloadManager service lets tests read enqueued requests and set
		// their status and sizes.
		downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		// Reports to the game object Downloader, so every logged message starts with
		// "Downloader."; the completion test shows that a false second argument posts no
		// notification.
		plugin = new DownloadManagerPlugin("Downloader", true, false);
	}

	/**
	 * Returns the download ID the plug-in stored for the URL, which is also the key of the shadow
	 * request.
	 */
	private long start (String url) {
		plugin.startDL(url, DEST, "Level 1");
		return plugin._ebdIdManager.getId(url);
	}

	private ShadowDownloadManager.ShadowRequest request (long id) {
		return shadowOf(downloads.getRequest(id));
	}

	/**
	 * Receivers run on the main looper, so idling it delivers the broadcast before the caller
	 * asserts.
	 */
	private void broadcast (String action, long id) {
		context.sendBroadcast(new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> sentToUnity () {
		List<String> messages = new ArrayList<String>();
		// Only messages sent through UnitySendMessage are logged under Unity, in the order they
		// were sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Progress can change after getProgress returns, so this polls every 50 ms, up to 50 times
	 * (about 2.5 s), then asserts exactly; 0.25 and 0.5 are exact in float, so equality can be
	 * reached.
	 */
	private void awaitProgress (String url, float expected) throws InterruptedException {
		for (int i = 0; i < 50 && plugin.getProgress(url) != expected; i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, plugin.getProgress(url), 0f);
	}

	@Test
	public void startDLEnqueuesTheRequestAndRemembersTheTask () {
		long id = start(URL);

		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = request(id);
		assertEquals(URL, request.getUri().toString());
		assertEquals(DEST, request.getDestination().toString());
		assertEquals("Level 1", request.getTitle());
		assertEquals("application/zip", request.getMimeType());
		assertNotEquals(-100, plugin.getStatus(URL));

		// A URL with no dot-suffix gets no MIME type on the request.
		assertNull(request(start("http://localhost/assets/readme")).getMimeType());
	}

	@Test
	public void mimeTypeComesFromAKnownSuffixOnly () {
		assertEquals("image/png", MimeType.getType("http://localhost/a/b.png"));
		assertNull(MimeType.getType("http://localhost/a/b.unknown"));
		assertNull(MimeType.getType("nodot"));
		assertNull(MimeType.getType(null));
	}

	@Test
	public void getStatusMapsAndroidsStatusToTheCodes () {
		ShadowDownloadManager.ShadowRequest request = request(start(URL));
		// Pairs of Android status and expected plug-in code; an unrecognised status, 99 here,
		// comes back unchanged.
		int[][] codes = {
			{DownloadManager.STATUS_PENDING, 10}, {DownloadManager.STATUS_RUNNING, 20},
			{DownloadManager.STATUS_PAUSED, 30}, {DownloadManager.STATUS_FAILED, 40}, {99, 99}};
		for (int[] code : codes) {
			request.setStatus(code[0]);
			assertEquals(code[1], plugin.getStatus(URL));
		}
		// -100 is what a URL with no remembered task gives.
		assertEquals(-100, plugin.getStatus("http://localhost/never-started.zip"));

		// Success is handled inside getStatus: the game is told once with the URL and destination,
		// the task is forgotten, and from then on the URL gives -100.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(-100, plugin.getStatus(URL));
		assertEquals(Collections.singletonList("Downloader.onCompleteDL(" + URL + "," + DEST + ")"), sentToUnity());
		assertEquals(-100, plugin.getStatus(URL));
	}

	@Test
	public void getProgressFollowsTheDownload () throws InterruptedException {
		plugin.initEBD();
		ShadowDownloadManager.ShadowRequest request = request(start(URL));
		request.setStatus(DownloadManager.STATUS_RUNNING);
		// 50 of 200 bytes, so the expected progress is 0.25.
		request.setTotalSize(200);
		request.setBytesSoFar(50);

		awaitProgress(URL, 0.25f);
		// An unknown URL gives 0 rather than failing.
		assertEquals(0f, plugin.getProgress("http://localhost/never-started.zip"), 0f);
		plugin.terminateEBD();
	}

	@Test
	public void anUnknownTotalSizeLeavesTheProgressAsItWas () {
		ShadowDownloadManager.ShadowRequest request = request(start(URL));
		request.setTotalSize(200);
		request.setBytesSoFar(50);
		// Run by hand, without initEBD, to check a single update step on its own.
		ProgressUpdateTimerTask task = new ProgressUpdateTimerTask();
		task._taskId = plugin._ebdIdManager.getId(URL);
		task.run();
		assertEquals(0.25f, task._progress, 0f);

		// A total of -1 keeps the last value, 0.25, instead of computing 100 / -1.
		request.setTotalSize(-1);
		request.setBytesSoFar(100);
		task.run();
		assertEquals(0.25f, task._progress, 0f);
	}

	@Test
	public void stopDLRemovesTheDownloadAndForgetsTheTask () {
		start(URL);
		// An unknown URL removes nothing.
		plugin.stopDL("http://localhost/never-started.zip");
		assertEquals(1, downloads.getRequestCount());

		plugin.stopDL(URL);
		assertEquals(0, downloads.getRequestCount());
		assertEquals(-100, plugin.getStatus(URL));
	}

	// The game's Unity build has its launcher icon as the drawable app_icon.
	public static class GameApplication extends Application
	{
		@Override
		public Resources getResources () {
			Resources base = super.getResources();
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public int getIdentifier (String name, String type, String pkg) {
					// Only app_icon is redirected, to the platform's default icon, so the
					// notification's small icon resolves; every other lookup goes to the normal
					// resources.
					return "app_icon".equals(name) ? android.R.drawable.sym_def_app_icon : super.getIdentifier(name, type, pkg);
				}
			};
		}
	}

	@Test
	@Config(application = GameApplication.class)
	public void completionTellsTheGameAndNotifiesOnlyInTheBackground () {
		plugin.initEBD();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		long id = start(URL);
		// The shadow request is still pending, so a completion broadcast alone sends nothing to
		// the game.
		broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, id);
		assertTrue(sentToUnity().isEmpty());

		request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, id);
		assertEquals(Collections.singletonList("Downloader.onCompleteDL(" + URL + "," + DEST + ")"), sentToUnity());
		assertEquals(-100, plugin.getStatus(URL));
		// No notification while the app is not reported as in the background.
		assertEquals(0, shadowOf(notifications).size());

		// Reports the app's own process at background importance, which makes the next completion
		// post a notification as well as the message.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
		background.processName = context.getPackageName();
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		long second = start("http://localhost/assets/level2.zip");
		request(second).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, second);
		assertEquals(2, sentToUnity().size());
		assertEquals(1, shadowOf(notifications).size());
		assertNotNull(shadowOf(notifications).getAllNotifications().get(0).getSmallIcon());

		// With false as the second argument the game still hears of completion, here through
		// getStatus because initEBD was never called on this instance, but no notification is
		// added.
		DownloadManagerPlugin silent = new DownloadManagerPlugin("Downloader", false, false);
		silent.startDL("http://localhost/assets/level3.zip", DEST, "Level 3");
		request(silent._ebdIdManager.getId("http://localhost/assets/level3.zip")).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		silent.getStatus("http://localhost/assets/level3.zip");
		assertEquals(3, sentToUnity().size());
		assertEquals(1, shadowOf(notifications).size());
		plugin.terminateEBD();
	}

	@Test
	public void aClickedNotificationTellsTheGame () {
		plugin.initEBD();
		broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED, start(URL));
		// The click message names the URL that the clicked download ID belongs to.
		assertEquals(Collections.singletonList("Downloader.OnClickDownloadStatus(Download task <URL : " + URL + "> is clicked.)"), sentToUnity());
		plugin.terminateEBD();
	}

	@Test
	public void theLifeCycleStartsAndStopsTimerAndReceivers () throws InterruptedException {
		plugin.initEBD();
		ShadowDownloadManager.ShadowRequest request = request(start(URL));
		request.setTotalSize(200);
		// Pausing and resuming must leave the timer working: progress still reaches 100 / 200 =
		// 0.5.
		plugin.pauseEBD();
		plugin.resumeEBD();
		request.setBytesSoFar(100);
		awaitProgress(URL, 0.5f);

		// After terminateEBD a successful completion broadcast reaches no receiver, so nothing is
		// sent to the game.
		plugin.terminateEBD();
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, plugin._ebdIdManager.getId(URL));
		assertTrue(sentToUnity().isEmpty());
	}

	@Test
	public void aNewInstanceFindsTheTasksOfAnEarlierOne () {
		long id = start(URL);
		request(id).setStatus(DownloadManager.STATUS_RUNNING);

		// This instance never called startDL, yet it finds the running download and gives 20.
		DownloadManagerPlugin restarted = new DownloadManagerPlugin("Downloader", true, false);
		assertEquals(20, restarted.getStatus(URL));
		assertEquals(DEST, new EBDTaskIDManager().getDestPathByURL(URL));
		assertEquals(URL, new EBDTaskIDManager().getURLById(id));

		// Stopping from a third instance removes the request and the record, which a fourth
		// instance confirms with -100.
		new DownloadManagerPlugin("Downloader", true, false).stopDL(URL);
		assertEquals(0, downloads.getRequestCount());
		assertEquals(-100, new DownloadManagerPlugin("Downloader", true, false).getStatus(URL));
	}

	@Test
	public void theDiagnosticsShowToasts () {
		// Each diagnostic shows a fixed toast, and the latest toast's text tells which one ran.
		plugin.callTest();
		assertEquals("Call Toast", ShadowToast.getTextOfLatestToast());
		DownloadManagerPlugin.callStaticTest();
		assertEquals("Call Static test", ShadowToast.getTextOfLatestToast());
	}
}
