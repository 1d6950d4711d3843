/*
 * Each test builds its config with its own folder prefix, so the managers getInstance caches by
 * config hash don't share folders, and checks results by logging straight into the embedded
 * repository. The repository, its workspaces, the admin password and the cached managers persist
 * across all tests of the class, so a test that changes shared state must undo it or use names no
 * other test uses.
 */
package vn.lansaria.jackrabbit.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.GregorianCalendar;
import java.util.concurrent.RejectedExecutionException;

import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import standin.JackrabbitStandIn;

/**
 * Runs each job through JCRManager against the stand-in server, started once on a free port.
 */
public class JCRManagerTest {
	/**
	 * A class rule wraps the BeforeClass and AfterClass methods, so the folder exists before the
	 * server starts and is deleted only after it stops.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A hung HTTP call or a wait on a held lock fails the test after 60 seconds instead of
	 * blocking the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);
	static JackrabbitStandIn standIn;
	static String host;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take any free port; getPort reads the one actually bound.
		standIn = new JackrabbitStandIn(0, folder.newFolder("repository").getPath());
		host = "http://localhost:" + standIn.getPort() + "/server";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Managers are destroyed before the server they talk to is stopped.
		JCRManager.destroyAllJCR();
		standIn.stop();
	}

	/**
	 * Only the prefix and the per-folder limit vary; equal arguments give equal hashes and so the
	 * same cached manager.
	 */
	static JCRConfig config(String prefix, int maxFileInFolder) {
		JCRConfig config = new JCRConfig();
		config.setHost(host);
		config.setUserID("admin");
		config.setPassword("admin");
		config.setWorkSpaceName("default");
		config.setFolderPrefix(prefix);
		config.setMaxSession(2);
		config.setMaxFileInFolder(maxFileInFolder);
		return config;
	}

	static JCRFile upload(JCRManager manager, String name, byte[] data) throws JCRException {
		JCRFile file = new JCRFile();
		file.setFilePath(name);
		file.setMimeType("text/plain");
		file.setStream(new ByteArrayInputStream(data));
		return manager.uploadJCR(file);
	}

	/**
	 * Logs in to the embedded repository directly, without HTTP, to see what a manager stored.
	 */
	static Session login(String user, String password, String workspace) throws Exception {
		return standIn.getRepository().login(new SimpleCredentials(user, password.toCharArray()), workspace);
	}

	@Test
	public void getInstanceOpensRepositoryAndCreatesFolderOnce() throws Exception {
		JCRManager manager = JCRManager.getInstance(config("inst_", 10));
		assertTrue(manager.getFolderName().startsWith("inst_"));
		assertTrue(login("admin", "admin", "default").getRootNode().hasNode(manager.getFolderName()));
		// Equal values in a fresh config return the very same manager, and no second folder.
		assertSame(manager, JCRManager.getInstance(config("inst_", 10)));

		JCRConfig unreachable = config("inst_", 10);
		// The socket takes a free port and is closed at once, leaving a host most likely with no
		// listener; the changed host also gives a new hash, so getInstance really tries to
		// connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			unreachable.setHost("http://localhost:" + socket.getLocalPort() + "/server");
		}
		JCRException e = assertThrows(JCRException.class, () -> JCRManager.getInstance(unreachable));
		assertEquals(JCRException.CREATE_INSTANCE_ERROR, e.getCode());
	}

	@Test
	public void uploadFillsFolderUpToMaxThenRolls() throws Exception {
		JCRManager manager = JCRManager.getInstance(config("up_", 3));
		String first = manager.getFolderName();
		JCRFile result = upload(manager, "a.txt", "a".getBytes());
		// The stored path ends in the jcr:content child, and the identifier returned is that
		// node's, as the next assertion checks.
		assertEquals("/" + first + "/a.txt/jcr:content", result.getFilePath());
		assertEquals("a.txt", result.getFileName());
		assertEquals("text/plain", result.getMimeType());
		assertEquals(first, result.getFolderName());
		assertEquals("up_", result.getFolderPrefix());
		assertTrue(login("admin", "admin", "default").getNodeByIdentifier(result.getUuid()).getPath()
				.equals(result.getFilePath()));
		assertEquals(first, upload(manager, "b.txt", "b".getBytes()).getFolderName());
		// With a limit of 3, a, b and c fill the first folder exactly.
		assertEquals(first, upload(manager, "c.txt", "c".getBytes()).getFolderName());
		// A manager whose folder is gone fails its uploads, but must not keep the roll-over lock.
		JCRManager lost = JCRManager.getInstance(config("lost_", 1));
		Session session = login("admin", "admin", "default");
		session.getRootNode().getNode(lost.getFolderName()).remove();
		session.save();
		// With its folder removed, both uploads of the limit-1 manager must fail rather than roll
		// over.
		assertThrows(JCRException.class, () -> upload(lost, "l1.txt", "l".getBytes()));
		assertThrows(JCRException.class, () -> upload(lost, "l2.txt", "l".getBytes()));
		// d is the fourth file and must go to a new folder; if the failed uploads had kept the
		// roll-over lock, this would wait until the timeout.
		assertNotEquals(first, upload(manager, "d.txt", "d".getBytes()).getFolderName());
	}

	@Test
	public void managersOnOtherWorkspacesKeepTheirOwnFolders() throws Exception {
		JCRManager inDefault = JCRManager.getInstance(config("two_", 3));
		// The workspace must exist before a manager for it is obtained, since that manager creates
		// its folder there.
		assertTrue(inDefault.createWorkspace("admin", "admin", "other"));
		JCRConfig otherConfig = config("two_", 3);
		otherConfig.setWorkSpaceName("other");
		// Same prefix and limit but another workspace gives a different hash, so a separate
		// manager with its own folder and count.
		JCRManager inOther = JCRManager.getInstance(otherConfig);
		for (String name : new String[] { "m1a.txt", "m1b.txt", "m1c.txt" }) {
			upload(inDefault, name, name.getBytes());
		}
		upload(inOther, "m2a.txt", "m2a".getBytes());
		upload(inOther, "m2b.txt", "m2b".getBytes());
		// inDefault has stored three of three, so m1d rolls over; the two uploads in the other
		// workspace must not have moved inDefault's folder.
		JCRFile last = upload(inDefault, "m1d.txt", "m1d".getBytes());
		assertTrue(login("admin", "admin", "default").nodeExists(last.getFilePath()));
	}

	@Test
	public void downloadReturnsUploadedFile() throws Exception {
		JCRManager manager = JCRManager.getInstance(config("down_", 10));
		byte[] data = "downloaded bytes".getBytes();
		JCRFile file = manager.downloadJCR(upload(manager, "down.txt", data).getUuid());
		assertArrayEquals(data, file.getStream().readAllBytes());
		assertEquals("text/plain", file.getMimeType());
		assertEquals("down.txt", file.getFileName());

		JCRException e = assertThrows(JCRException.class,
				() -> manager.downloadJCR("00000000-0000-0000-0000-000000000000"));
		assertEquals(JCRException.DOWNLOAD_FILE_ERROR, e.getCode());
	}

	@Test
	public void createWorkspaceOnceOnly() throws Exception {
		JCRManager manager = JCRManager.getInstance(config("ws_", 10));
		// The workspace stays in the shared repository, so no other test may create one named
		// created.
		assertTrue(manager.createWorkspace("admin", "admin", "created"));
		login("admin", "admin", "created").logout();

		JCRException e = assertThrows(JCRException.class, () -> manager.createWorkspace("admin", "admin", "created"));
		assertEquals(JCRException.CREATE_WORKSPACE_ERROR, e.getCode());
	}

	@Test
	public void changePasswordAdmin() throws Exception {
		JCRManager manager = JCRManager.getInstance(config("psw_", 10));
		// The first argument is the current password and the second the new one; a wrong current
		// one fails with CHANGE_PSW_ERROR.
		assertTrue(manager.changPasswordAdmin("admin", "secret"));
		try {
			login("admin", "secret", "default").logout();
			assertThrows(LoginException.class, () -> login("admin", "admin", "default"));
			JCRException e = assertThrows(JCRException.class, () -> manager.changPasswordAdmin("wrong", "other"));
			assertEquals(JCRException.CHANGE_PSW_ERROR, e.getCode());
		} finally {
			// Every other test logs in as admin/admin, so the password is set back even when an
			// assertion fails.
			manager.changPasswordAdmin("secret", "admin");
		}
	}

	@Test
	public void changePasswordForWorkspaceUser() throws Exception {
		// The public constructor takes the repository object itself, used here only to add the
		// user.
		new JCRManager(config("user_", 10), standIn.getRepository()).createUser("bob", "bobpsw");
		JCRManager manager = JCRManager.getInstance(config("user_", 10));
		assertTrue(manager.changPasswordForWorkspace("default", "admin", "admin", "bob", "newpsw"));
		login("bob", "newpsw", "default").logout();
	}

	@Test
	public void destroyStopsPools() throws Exception {
		JCRManager one = JCRManager.getInstance(config("stop1_", 10));
		one.destroy();
		// Destroy shuts down the pool that runs the jobs, so calls are rejected with
		// RejectedExecutionException before they reach the repository.
		assertThrows(RejectedExecutionException.class, () -> upload(one, "x.txt", "x".getBytes()));

		JCRManager two = JCRManager.getInstance(config("stop2_", 10));
		JCRManager.destroyAllJCR();
		// The identifier doesn't matter: the call is rejected before any lookup, or a JCRException
		// would be thrown instead.
		assertThrows(RejectedExecutionException.class, () -> two.downloadJCR("x"));
	}

	@Test
	public void publicConstructorPicksNewestFolderAndCreatesNone() throws Exception {
		Repository repository = standIn.getRepository();
		// With no folder matching the prefix, the public constructor leaves the folder name null
		// rather than creating one.
		assertNull(new JCRManager(config("pick_", 10), repository).getFolderName());
		Session session = login("admin", "admin", "default");
		Node older = session.getRootNode().addNode("pick_older", "nt:unstructured");
		// The two lastModified dates set which folder counts as the newest.
		older.setProperty("jcr:lastModified", new GregorianCalendar(2020, 0, 1));
		Node newer = session.getRootNode().addNode("pick_newer", "nt:unstructured");
		newer.setProperty("jcr:lastModified", new GregorianCalendar(2021, 0, 1));
		newer.addNode("one.txt", "nt:unstructured");
		newer.addNode("two.txt", "nt:unstructured");
		session.save();

		JCRManager manager = new JCRManager(config("pick_", 10), repository);
		assertEquals("pick_newer", manager.getFolderName());
		// The counter starts at the newest folder's child count, here 2, so three.txt becomes its
		// third file of a limit of 10.
		assertEquals(2, manager.getCounterFile().get());
		// refresh(false) drops this session's cached state so nodes saved by the manager become
		// visible.
		session.refresh(false);
		// Still two pick_ folders, so the constructor created none.
		assertEquals(2, session.getRootNode().getNodes("pick_*").getSize());
		JCRFile stored = upload(manager, "three.txt", "3".getBytes());
		assertEquals("/pick_newer/three.txt/jcr:content", stored.getFilePath());
		assertArrayEquals("3".getBytes(), manager.downloadJCR(stored.getUuid()).getStream().readAllBytes());
		manager.destroy();
	}
}
