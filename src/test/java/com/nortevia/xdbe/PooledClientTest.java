package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

/** XdspClient, the batch and sync clients and streams, and the example. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PooledClientTest {

	/**
	 * A 14-character value that the masking checks reuse, a single byte, and an address-like text.
	 */
	static final byte[][] VALUES = { "900101-1234567".getBytes(), "a".getBytes(), "name@example.com".getBytes() };

	@BeforeAll
	static void startServer() throws Exception {
		StandIn.basic("pooled");
	}

	@Test
	void clientRoundTripsThroughPool() throws Exception {
		XdspClient client = new XdspClient("xdsp");
		for (byte[] value : VALUES) {
			assertArrayEquals(value, client.decrypt("ORCL", "HR", "SSN", "EMP", client.encrypt("ORCL", "HR", "SSN", "EMP", value)));
			assertArrayEquals(value, client.decrypt64("ORCL", "HR", "SSN", "EMP", client.encrypt64("ORCL", "HR", "SSN", "EMP", value)));
		}
		byte[] ssn = VALUES[0];
		// 14 characters: the first 6 are kept and the other 8 starred.
		assertEquals("900101********", new String(client.masking("ORCL", "HR", "SSN", "EMP", client.encrypt("ORCL", "HR", "SSN", "EMP", ssn))));
		assertEquals("900101********", new String(client.masking64("ORCL", "HR", "SSN", "EMP", client.encrypt64("ORCL", "HR", "SSN", "EMP", ssn))));

		// An unknown pool name must fail with the message about getting a connection from the
		// pool.
		XdspException unknown = assertThrows(XdspException.class, () -> new XdspClient("nopool").encrypt64("ORCL", "HR", "SSN", "EMP", ssn));
		assertTrue(unknown.getMessage().contains("Can not get Connection From Pool"));
	}

	@Test
	void batchClientAndStream() throws Exception {
		XdspBatchClient client = XdspBatchClient.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		XdspBatchStream stream = XdspBatchStream.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		for (byte[] value : VALUES) {
			assertArrayEquals(value, client.decrypt(client.encrypt(value)));
			assertArrayEquals(value, client.decrypt64(client.encrypt64(value)));
			// Crossing client and stream shows that their binary and Base64 outputs are
			// interchangeable for the same column.
			assertArrayEquals(value, stream.decrypt(client.encrypt(value)));
			assertArrayEquals(value, client.decrypt64(stream.encrypt64(value)));
		}
		assertEquals("900101********", new String(client.masking(client.encrypt(VALUES[0]))));
		assertEquals("900101********", new String(client.masking64(client.encrypt64(VALUES[0]))));
		stream.close();
		// After close, both a further call and a second close must throw.
		assertThrows(XdspException.class, () -> stream.encrypt64(VALUES[0]));
		assertThrows(XdspException.class, () -> stream.close());

		XdspException unknown = assertThrows(XdspException.class, () -> XdspBatchClient.getInstance("xdsp", "ORCL", "HR", "EMP", "NOPE"));
		assertTrue(unknown.getMessage().contains("Can not create batch context"));
	}

	@Test
	void syncClientAndStream() throws Exception {
		XdspSyncClient client = XdspSyncClient.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		XdspSyncStream stream = XdspSyncStream.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		for (byte[] value : VALUES) {
			assertArrayEquals(value, client.decrypt(client.encrypt(value)));
			assertArrayEquals(value, client.decrypt64(client.encrypt64(value)));
			assertArrayEquals(value, stream.decrypt(client.encrypt(value)));
			assertArrayEquals(value, client.decrypt64(stream.encrypt64(value)));
		}
		assertEquals("900101********", new String(client.masking(client.encrypt(VALUES[0]))));
		assertEquals("900101********", new String(client.masking64(client.encrypt64(VALUES[0]))));
		stream.close();
		assertThrows(XdspException.class, () -> stream.encrypt64(VALUES[0]));
		assertThrows(XdspException.class, () -> stream.close());

		// The sync client reports an unknown column with the same batch-context message as the
		// batch client.
		XdspException unknown = assertThrows(XdspException.class, () -> XdspSyncClient.getInstance("xdsp", "ORCL", "HR", "EMP", "NOPE"));
		assertTrue(unknown.getMessage().contains("Can not create batch context"));
	}

	@Test
	void examplePrintsCipherAndText() throws Exception {
		// The child JVM runs Example.java with the source launcher. test-classes comes first on
		// the class path, which is where StandIn wrote xdsp_pool.properties, so the example finds
		// pool "xdsp".
		Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djava.library.path=target/native", "-cp", "target/test-classes:target/classes",
			"example/Example.java", "xdsp", "some text").redirectErrorStream(true).start();
		String output = new String(example.getInputStream().readAllBytes());
		assertEquals(0, example.waitFor(), output);
		// The cipher line must hold at least 20 Base64 characters, and the decrypted line must
		// equal the input.
		assertTrue(output.matches("(?s)encrypted: [A-Za-z0-9+/=]{20,}\ndecrypted: some text\n"), output);
	}

	/** Runs last: it stops the server. */
	@Test
	@Order(Integer.MAX_VALUE)
	void lostServerIsAnErrorNotNull() throws Exception {
		// All four instances and both ciphers are made while the server still runs, so each later
		// failure comes from the lost server and not from setup or bad input.
		XdspBatchClient batch = XdspBatchClient.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		XdspBatchStream batchStream = XdspBatchStream.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		XdspSyncClient sync = XdspSyncClient.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		XdspSyncStream syncStream = XdspSyncStream.getInstance("xdsp", "ORCL", "HR", "EMP", "SSN");
		byte[] value = VALUES[0];
		byte[] cipher = batch.encrypt(value);
		String cipher64 = batch.encrypt64(value);
		// This is the server that basic() started for this class; waitFor makes sure it has ended
		// before any call is made.
		StandIn.server.destroy();
		StandIn.server.waitFor();
		Executable[] calls = {
			() -> batch.encrypt(value), () -> batch.decrypt(cipher), () -> batch.masking(cipher),
			() -> batch.encrypt64(value), () -> batch.decrypt64(cipher64), () -> batch.masking64(cipher64),
			() -> batchStream.encrypt(value), () -> batchStream.decrypt(cipher),
			() -> batchStream.encrypt64(value), () -> batchStream.decrypt64(cipher64),
			() -> sync.encrypt(value), () -> sync.decrypt(cipher), () -> sync.masking(cipher),
			() -> sync.encrypt64(value), () -> sync.decrypt64(cipher64), () -> sync.masking64(cipher64),
			() -> syncStream.encrypt(value), () -> syncStream.decrypt(cipher),
			() -> syncStream.encrypt64(value), () -> syncStream.decrypt64(cipher64) };
		// Every one of the 20 calls must throw XdspIOException; none may return null or a value.
		for (Executable call : calls) {
			assertThrows(XdspIOException.class, call);
		}
	}
}
