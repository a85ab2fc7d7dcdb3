package nl.norrato.downloadmanagerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartDownloadTest
{
	private ShadowDownloadManager downloads;

	@Before
	public void setUp () {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		downloads = shadowOf((DownloadManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void startDLEnqueuesTheRequestAndRemembersTheTask () {
		DownloadManagerPlugin plugin = new DownloadManagerPlugin("Downloader", true, false);
		String url = "http://localhost/assets/level1.zip";
		plugin.startDL(url, "file:///data/level1.zip", "Level 1");

		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals(url, request.getUri().toString());
		assertEquals("file:///data/level1.zip", request.getDestination().toString());
		assertEquals("Level 1", request.getTitle());
		assertEquals("application/zip", request.getMimeType());
		assertNotEquals(-100, plugin.getStatus(url));

		plugin.startDL("http://localhost/assets/readme", "file:///data/readme", "Readme");
		assertNull(shadowOf(downloads.getRequest(1)).getMimeType());
	}

	@Test
	public void mimeTypeComesFromAKnownSuffixOnly () {
		assertEquals("image/png", MimeType.getType("http://localhost/a/b.png"));
		assertNull(MimeType.getType("http://localhost/a/b.unknown"));
		assertNull(MimeType.getType("nodot"));
		assertNull(MimeType.getType(null));
	}
}
