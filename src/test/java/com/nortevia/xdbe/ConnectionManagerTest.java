package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Pool tiers, failover, the health checker's recovery, release(), the log level and a log file that can not be opened. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionManagerTest {

	static int deadPort;

	@BeforeAll
	static void settings() throws Exception {
		int port = StandIn.freePort();
		StandIn.startServer(port);
		// freePort closes its probe socket, so nothing listens on this port until the first test
		// starts a server there.
		deadPort = StandIn.freePort();
		StandIn.settings("manager", "content_type=plain\nlog_level=2\n",
			StandIn.tier("fo.primary", deadPort, "fo.primary.recoverytime=1\n")
			+ StandIn.tier("fo.secondary", port, "fo.secondary.recoverytime=1\n"));
	}

	/**
	 * Takes a context and hands it straight back, so the probe holds no connection, and answers
	 * the tier that served it.
	 */
	static String tierInUse(XdspConnectionManager cm) {
		XdspConnectionContext context = cm.getConnectionContext("fo");
		cm.freeConnectionContext(context);
		return context.getCompletePoolName();
	}

	/**
	 * Counts the live threads that have an XdspHealthChecker frame anywhere on their stack.
	 */
	static long checkers() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
			.anyMatch(frame -> frame.getClassName().endsWith("XdspHealthChecker"))).count();
	}

	@Test
	@Order(1)
	void deadPrimaryFailsOverAndRecovers() throws Exception {
		XdspConnectionManager cm = XdspConnectionManager.getInstance();
		assertEquals("fo.secondary", tierInUse(cm));
		assertEquals("fo.secondary", tierInUse(cm));

		StandIn.startServer(deadPort);
		String tier = tierInUse(cm);
		// Polls up to 50 times at 200 ms, about 10 seconds, for the manager to return to the
		// primary under recoverytime=1.
		for (int i = 0; i < 50 && tier.equals("fo.secondary"); i++) {
			Thread.sleep(200);
			tier = tierInUse(cm);
		}
		assertEquals("fo.primary", tier);
		byte[] value = "back on primary".getBytes();
		XdspClient client = new XdspClient("fo");
		assertEquals(new String(value), new String(client.decrypt64("ORCL", "HR", "SSN", "EMP", client.encrypt64("ORCL", "HR", "SSN", "EMP", value))));
	}

	@Test
	@Order(2)
	void releaseStopsCheckersAndLogFollowsLevel() throws Exception {
		assertEquals(2, checkers());
		XdspConnectionManager.getInstance().release();
		// The checker threads may end a little after release() returns, so the count is polled for
		// up to 5 seconds.
		for (int i = 0; i < 50 && checkers() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, checkers());

		String log = Files.readString(StandIn.TARGET.resolve("manager.log"));
		assertTrue(log.contains("[0]: healthChecker created for pool, fo.primary"));
		// log_level=2 lets levels 0 to 2 through and drops levels 3 and 4.
		assertTrue(log.contains("[1]: Can't create a new connection for fo.primary"));
		assertTrue(log.contains("[2]: Get new Connection from fo.secondary"));
		assertFalse(log.contains("[3]:"));
		assertFalse(log.contains("[4]:"));
	}

	@Test
	@Order(3)
	void unopenableLogFileLeavesStandardErrorOpen() throws Exception {
		Path log = StandIn.TARGET.resolve("manager.log");
		Files.delete(log);
		// A directory at the log file's path makes opening it fail, and messages must then go to
		// standard error instead.
		Files.createDirectory(log);
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		try {
			XdspConnectionManager.getInstance().getConnectionContext("nopool");
			XdspNative.propertyInitialize();
			System.err.println("still open");
		} finally {
			System.setErr(err);
			Files.delete(log);
		}
		String written = errors.toString();
		assertTrue(written.contains("Can't open the log file, " + log), written);
		assertTrue(written.contains("[1]: Can not find pool name, nopool.primary"), written);
		assertTrue(written.contains("[0]: log_file is " + log), written);
		// "still open" must be the last output, which shows that the failed log file did not close
		// System.err.
		assertTrue(written.endsWith("still open\n"), written);
	}
}
