/*
 * Robolectric tests for SoundRecord, which records AMR audio to external storage, plays files
 * through MediaPlayer, reads files into bytes, and as a UrlConnection.Delegate caches and plays a
 * download. A create listener captures each MediaPlayer, and each file to be played must first be
 * registered with the shadow as playable media.
 */
package com.jalvedex.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.web.UrlRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundRecordTest {

	private static final byte[] SOUND = {1, 2, 3};
	/**
	 * An AtomicReference because a player may be created on the connection thread and read on the
	 * test thread.
	 */
	private final AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();

	@Before
	public void setUp() {
		Papaya.setApplicationContext(RuntimeEnvironment.getApplication());
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
	}

	private static void playable(File file) {
		// The shadow MediaPlayer prepares only sources that have registered media info; this one
		// lasts 100 ms and has no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void startRecordRecordsAmrIntoDemoUntilStopped() {
		// Without a mounted state startRecord fails, as the next test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(SoundRecord.startRecord());
		// Reads SoundRecord's private static recorder by reflection.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(SoundRecord.class, "mMediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
		File demo = new File(Environment.getExternalStorageDirectory(), "Demo");
		assertTrue(demo.isDirectory());
		// Output goes to new.amr in the Demo folder on external storage, and that folder gets
		// created.
		assertEquals(new File(demo, "new.amr").getAbsolutePath(), recorder.getOutputPath());
		SoundRecord.stopRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// A second stop must not throw.
		SoundRecord.stopRecord();
	}

	@Test
	public void startRecordWithoutSdCardToastsAndFails() {
		assertFalse(SoundRecord.startRecord());
		assertEquals("请插入SD Card", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playMusicPlaysFileOnceAndIgnoresNull() throws Exception {
		// A null file creates no player.
		SoundRecord.PlayMusic(null);
		assertNull(player.get());
		File file = File.createTempFile("sound", ".amr");
		playable(file);
		SoundRecord.PlayMusic(file);
		assertTrue(player.get().isPlaying());
		// Advancing the main looper one second, past the 100 ms length, lets playback complete;
		// END shows the player was released afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.get()).getState());
	}

	@Test
	public void fileReadReturnsBytesOrEmptyWhenMissing() throws Exception {
		File file = File.createTempFile("sound", ".amr");
		Files.write(file.toPath(), SOUND);
		assertArrayEquals(SOUND, new SoundRecord().fileRead(file));
		// A missing file gives an empty array, not an exception.
		assertArrayEquals(new byte[0], new SoundRecord().fileRead(new File(file.getPath() + ".missing")));
	}

	@Test
	public void downloadedSoundIsCachedUnderEmptyKeyAndPlayed() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, SOUND.length);
			exchange.getResponseBody().write(SOUND);
			exchange.close();
		});
		server.start();
		// The delegate caches the download under the empty key, so that cache file is registered
		// as playable before the download starts.
		File cached = CacheManager.getWebCache().getCacheFile("");
		playable(cached);
		UrlRequest request = new UrlRequest(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
		// With SoundRecord as delegate, connectionFinished runs on the connection thread.
		request.setDelegate(new SoundRecord());
		request.start(false);
		// Polls up to 100 times, 100 ms apart (10 s in all), for playback to start.
		for (int i = 0; i < 100 && (player.get() == null || !player.get().isPlaying()); i++) {
			Thread.sleep(100);
		}
		server.stop(0);
		assertTrue(player.get().isPlaying());
		// The downloaded bytes were written to the cache file.
		assertArrayEquals(SOUND, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void downloadRecordRequestsUncachedKey() {
		// Only checks that downloadRecord returns without throwing.
		SoundRecord.downloadRecord();
	}
}
