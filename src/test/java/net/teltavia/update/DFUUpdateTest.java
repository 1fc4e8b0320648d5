/*
 * Runs DFUUpdate against a local DfuServer on a free port, serving zips from a temporary folder
 * laid out as manufacturer/model/name.zip. A fresh server starts before each test and stops after
 * it, so no file ids or folders carry over between tests.
 */
package net.teltavia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dfu.DfuServer;

/**
 * Token and latest zip lookups against the DFU API stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class DFUUpdateTest {

	@Rule
	public TemporaryFolder releases = new TemporaryFolder();

	private DfuServer server;
	private DFUConfig config;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server bind any free port, so the config is built afterwards from
		// getPort.
		server = new DfuServer(0, releases.getRoot().toPath());
		config = new DFUConfig("http", "localhost", server.getPort());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void constructionGetsToken() throws Exception {
		assertNotNull(new DFUUpdate(config).getToken());
	}

	@Test
	public void zipFileUrlDownloadsLatestZip() throws Exception {
		Path model = Files.createDirectories(releases.getRoot().toPath().resolve("acme/tracker"));
		Files.write(model.resolve("1.0.zip"), new byte[] {1});
		// The server picks the greatest name, 1.1.zip, so the download must be {2, 3}, not {1}.
		Files.write(model.resolve("1.1.zip"), new byte[] {2, 3});

		DFUUpdate update = new DFUUpdate(config);
		String url = update.getZipFileUrl("acme", "tracker");

		assertEquals("http://localhost:" + server.getPort() + "/api/dfu/v1/files/" + update.getFileId(), url);
		try (InputStream zip = new URL(url).openStream()) {
			assertArrayEquals(new byte[] {2, 3}, zip.readAllBytes());
		}
	}

	@Test
	public void modelWithoutReleaseFails() throws Exception {
		DFUUpdate update = new DFUUpdate(config);
		// No acme/none folder exists, so the server answers 404, and the lookup must throw
		// DFUUpdateException.
		assertThrows(DFUUpdateException.class, () -> update.getZipFileUrl("acme", "none"));
	}

	@Test
	public void lookupWithoutReleaseLeavesNoEarlierFileId() throws Exception {
		Path root = releases.getRoot().toPath();
		Files.write(Files.createDirectories(root.resolve("acme/tracker")).resolve("1.0.zip"), new byte[] {1});
		Files.createDirectories(root.resolve("acme/blank"));

		DFUUpdate update = new DFUUpdate(config);
		update.getZipFileUrl("acme", "tracker");
		// blank is a folder with no zip, so the server answers a null release, and the tracker id
		// from before must not remain.
		update.getZipFileUrl("acme", "blank");
		assertNull(update.getFileId());

		update.getZipFileUrl("acme", "tracker");
		// Once the server is stopped the lookup fails to connect, and the id from the lookup
		// before must still be cleared.
		server.stop();
		assertThrows(DFUUpdateException.class, () -> update.getZipFileUrl("acme", "tracker"));
		assertNull(update.getFileId());
	}

	@Test
	public void noServerFailsConstruction() throws Exception {
		int port;
		// The socket closes at the end of the block, leaving a port with most likely no listener,
		// so the token request made during construction fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertThrows(DFUUpdateException.class, () -> new DFUUpdate(new DFUConfig("http", "localhost", port)));
	}
}
