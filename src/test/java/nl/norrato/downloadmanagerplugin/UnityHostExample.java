/*
 * Runs the plug-in once and prints results instead of asserting. It starts one download per URL,
 * marks each half done, and prints status and progress. It then completes the first download and
 * clicks the second through broadcasts, prints again, and stops the last. The plug-in is started
 * with initEBD before any download and ended with terminateEBD after the last call.
 */
package nl.norrato.downloadmanagerplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

// The example: plays the Unity game's part, and Android's download service, which Robolectric does not run.
// mvn -q test -Dtest=UnityHostExample -Durls=URL1,URL2,...
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run () throws InterruptedException {
		// UnitySendMessage writes to the log, so streaming the log to standard output prints every
		// message sent to the game.
		ShadowLog.stream = System.out;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));

		DownloadManagerPlugin plugin = new DownloadManagerPlugin("Downloader", true, false);
		plugin.initEBD();
		plugin.callTest();
		DownloadManagerPlugin.callStaticTest();

		// Without -Durls, two local URLs are used; the list is split on commas without trimming
		// spaces.
		String[] urls = System.getProperty("urls", "http://localhost:8080/assets/level1.zip,http://localhost:8080/assets/intro.mp4").split(",");
		long[] ids = new long[urls.length];
		for (int i = 0; i < urls.length; i++) {
			// The destination is a file URI in the app's files directory, named by the URL's last
			// path segment, so level1.zip lands at .../files/level1.zip.
			String dest = Uri.fromFile(new File(context.getFilesDir(), Uri.parse(urls[i]).getLastPathSegment())).toString();
			plugin.startDL(urls[i], dest, "Download " + (i + 1));
			ids[i] = plugin._ebdIdManager.getId(urls[i]);
			ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(ids[i]));
			System.out.println("enqueued " + request.getUri() + " -> " + request.getDestination()
					+ ", title " + request.getTitle() + ", MIME type " + request.getMimeType());
			// 500 of 1000 bytes, so each download should report progress 0.5.
			request.setStatus(DownloadManager.STATUS_RUNNING);
			request.setTotalSize(1000);
			request.setBytesSoFar(500);
		}
		report(plugin, urls, "running");

		shadowOf(downloads.getRequest(ids[0])).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		send(context, DownloadManager.ACTION_DOWNLOAD_COMPLETE, ids[0]);
		// With a single URL there is no second download to click.
		if (urls.length > 1) {
			send(context, DownloadManager.ACTION_NOTIFICATION_CLICKED, ids[1]);
		}
		report(plugin, urls, "after the broadcasts");

		// With one URL this is the download already completed above.
		String last = urls[urls.length - 1];
		plugin.stopDL(last);
		System.out.println("stopped " + last + ": status " + plugin.getStatus(last));
		System.out.println("never started: status " + plugin.getStatus("http://localhost:8080/never-started.zip"));
		plugin.terminateEBD();
	}

	private static void report (DownloadManagerPlugin plugin, String[] urls, String when) throws InterruptedException {
		for (String url : urls) {
			// The first read and the half-second pause give the progress time to update before the
			// printed read.
			plugin.getProgress(url);
			Thread.sleep(500);
			System.out.println(when + ": " + url + " status " + plugin.getStatus(url) + ", progress " + plugin.getProgress(url));
		}
	}

	/**
	 * Idles the main looper so the plug-in's receivers handle the broadcast before the next
	 * report.
	 */
	private static void send (Context context, String action, long id) {
		context.sendBroadcast(new Intent(action).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
