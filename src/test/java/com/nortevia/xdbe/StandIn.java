package com.nortevia.xdbe;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
Test helper: starts the stand-in server stubs/XdspServer.java on loopback, and writes the
settings that the library reads (xdsp_pool.properties at the test classpath root, and its pool list).
Each test class runs in its own JVM, so each one writes the settings it needs before the first call.
*/
final class StandIn {

	static final String USER = "xdspuser";
	static final String PASSWORD = "xdsppass";
	static final Path TARGET = Paths.get("target");
	/** The server that basic() started. */
	static Process server;

	private StandIn() {
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port. The socket closes before the port is returned so
		// the server can bind it, though another process may take the port in between.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts a server on this port; it ends with the test JVM. */
	static Process startServer(int port) throws Exception {
		// The server source runs directly as a single-file program, and its output goes to
		// target/server-PORT.out.
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"stubs/XdspServer.java", String.valueOf(port), "stubs/xdsp_server.properties")
			.redirectErrorStream(true).redirectOutput(TARGET.resolve("server-" + port + ".out").toFile()).start();
		// The shutdown hook ends the server when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls up to 300 times with 100 ms between tries (about 30 seconds) until a connection
		// succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return server;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in server did not start on port " + port);
	}

	/** Writes xdsp_pool.properties (conf_file, log_file and the two paths point into target/) and the pool list. */
	static void settings(String name, String extraProperties, String pools) throws Exception {
		Path poolList = TARGET.resolve(name + "-pools.properties");
		Files.writeString(poolList, pools);
		// This is the directory or jar that StandIn was loaded from, which is the test classpath
		// root.
		Path classes = Paths.get(StandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// extraProperties is written last, so a key it repeats comes after the defaults.
		// XCryptoTest.checkReportsAndCreatesFiles expects its repeated paths to be the ones
		// reported.
		Files.writeString(classes.resolve("xdsp_pool.properties"), "conf_file=" + poolList + "\n"
			+ "log_file=" + TARGET.resolve(name + ".log") + "\n"
			+ "xdsp_log_path=" + TARGET + "\nxdsp_data_path=" + TARGET + "\n" + extraProperties);
	}

	/** The lines of one pool tier in a pool list. */
	static String tier(String tier, int port, String extra) {
		return tier + ".ip=127.0.0.1\n" + tier + ".port=" + port + "\n" + tier + ".user=" + USER + "\n"
			+ tier + ".password=" + PASSWORD + "\n" + extra;
	}

	/** Starts a server and points the pool "xdsp" at it; answers its port. */
	static int basic(String name) throws Exception {
		int port = freePort();
		server = startServer(port);
		// Pool "xdsp" gets a single primary tier that points at the new server.
		settings(name, "content_type=plain\n", tier("xdsp.primary", port, "xdsp.primary.recoverytime=1\n"));
		return port;
	}
}
