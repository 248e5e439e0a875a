/*
 * Tests of VideoMiniPlayer through its event handler. Each test builds a fresh player with
 * player(), which appends every callback to the shared events list. waitForEvents polls until that
 * list, joined by commas, equals the expected sequence exactly, so a missing or extra event keeps
 * it waiting. Other tests cover BufferQueue overflow and recording to a file.
 */
package norrira.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cq.icity.AppTest;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The live camera's player: each kind of address starts its own thread, which reports playing and,
 * once stopped or at the stream's end, stopped. The device's decoder and receiver are inert here.
 */
public class VideoMiniPlayerTest extends AppTest {
	/**
	 * Callbacks arrive on the player's own threads while the test thread reads the list, so a
	 * concurrent list is used.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private VideoMiniPlayer player() {
		VideoMiniPlayer p = new VideoMiniPlayer(app());
		p.init(0, 0);
		p.registerPlayerEventHandler(new IPlayerEventHandler() {
			public void playerNetworkError() {
				events.add("error");
			}

			public void playerPlaying() {
				events.add("playing");
			}

			public void playerStopped() {
				events.add("stopped");
			}
		});
		return p;
	}

	private void waitForEvents(String... expected) {
		String want = String.join(",", expected);
		// Compares the whole list; for example, ("playing", "stopped") waits for exactly
		// "playing,stopped".
		waitFor(() -> String.join(",", events).equals(want));
	}

	@Test
	public void httpAndFileStreamsPlayToTheirEnd() throws Exception {
		File clip = File.createTempFile("clip", ".h264");
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68 });
		ServerSocket broken = new ServerSocket(0); // its stream breaks off after the first chunk
		new Thread(() -> {
			for (int i = 0; i < 2; i++) { // the length query, then the stream
				try (Socket s = broken.accept()) {
					s.getInputStream().read(new byte[4096]);
					// One 5-byte chunk and no closing zero-length chunk. Closing the socket then
					// cuts the stream off mid-body.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nabcde\r\n".getBytes());
				} catch (IOException e) {
				}
			}
		}).start();
		// Three addresses: an HTTP image on the backend, a local file URI and the broken server.
		// Each must report playing, then stopped.
		for (String url : new String[] { "http://203.0.113.10/icity/img/launch.png", clip.toURI().toString(),
				"http://127.0.0.1:" + broken.getLocalPort() + "/clip" }) {
			// Cleared for each address, so each player's events are matched on their own.
			events.clear();
			assertEquals(0, player().play(url));
			waitForEvents("playing", "stopped");
		}
	}

	@Test
	public void deviceStreamsPlayUntilStoppedAndPauseStopsThemUntilResumed() {
		// One device address for each scheme. Each player is paused, resumed twice and stopped,
		// and each step must add exactly one event.
		for (String url : new String[] { "rtsp://127.0.0.1:8554/cam", "httprtsp://127.0.0.1:8554/cam",
				"private://admin:pw@127.0.0.1:9000", "mjpeg://admin:pw@127.0.0.1:9001", "buffer://127.0.0.1:9002", "mjpeg://admin@127.0.0.1:9003" }) {
			events.clear();
			VideoMiniPlayer p = player();
			assertEquals(0, p.play(url));
			waitForEvents("playing");
			p.pause();
			waitForEvents("playing", "stopped");
			p.resume();
			waitForEvents("playing", "stopped", "playing");
			p.pause(); // returns once the thread has ended, so the resumed one plays alone
			p.resume();
			waitForEvents("playing", "stopped", "playing", "stopped", "playing");
			p.stopVideo();
			waitForEvents("playing", "stopped", "playing", "stopped", "playing", "stopped");
		}
		// An address containing a space makes play() return -1.
		assertEquals(-1, player().play("rtsp://bad address"));
	}

	/**
	 * The timeout fails the test if a read or append blocks instead of returning.
	 */
	@Test(timeout = 5000)
	public void overflowingAppendKeepsTheQueuedBytesAndLeavesTheQueueUsable() {
		// BufferQueue is an inner class, so it is built from a player instance, here with room for
		// 4 bytes.
		VideoMiniPlayer.BufferQueue q = player().new BufferQueue(4);
		q.append(new byte[] { 1, 2, 3 });
		try {
			// 3 queued plus 2 more exceeds the capacity of 4, so this append must throw.
			q.append(new byte[] { 4, 5 });
			fail();
		} catch (RuntimeException overflow) {
		}
		byte[] b = new byte[4];
		// Only the 3 bytes from before the failed append come out; the last slot of b stays 0.
		assertEquals(3, q.read(b));
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, b);
		// The read emptied the queue, so 4 bytes fit exactly, filling it to capacity.
		q.append(b);
		assertEquals(4, q.getCount());
	}

	@Test
	public void recordingWritesToTheNamedFile() throws Exception {
		File dir = Files.createTempDirectory("rec").toFile();
		VideoMiniPlayer p = player();
		// The directory is passed with a trailing "/" and the file name separately. Starting and
		// stopping both return 0.
		assertEquals(0, p.startRecordVideo(dir.getPath() + "/", "cam.h264"));
		assertEquals(0, p.stopRecordVideo());
		assertTrue(new File(dir, "cam.h264").isFile());
	}
}
