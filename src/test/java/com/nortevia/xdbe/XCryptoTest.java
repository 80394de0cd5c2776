/*
 * Tests xCrypto's static calls over jcrypto. A column is registered under its dotted name, the
 * encrypt and decrypt calls then take that name, and Unregister removes it. Failures return null
 * or -1 and keep the reason for Error(). Check reports the settings it finds and, when asked,
 * creates the log and data files.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** xCrypto over jcrypto, and xCrypto.Check. */
class XCryptoTest {

	/**
	 * The four parts given to Register, joined with dots, which is the name the later calls use.
	 */
	static final String SSN = "ORCL.HR.EMP.SSN";
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = StandIn.basic("xcrypto");
	}

	@Test
	void registrationsEncryptDecryptAndHash() throws Exception {
		// Nothing has failed yet, so LibError must be empty.
		assertEquals("", xCrypto.LibError());
		// Register names the column by its four parts and returns 0 on success.
		assertEquals(0, xCrypto.Register("127.0.0.1", port, StandIn.USER, 0, "", 0, "ORCL", "HR", "EMP", "SSN", StandIn.PASSWORD, "1"));
		// RegisterEx takes user and password as one "user/password" string, and GetProperties
		// takes the address as "host:port"; the test expects the sum of their two results to be 0.
		assertEquals(0, xCrypto.RegisterEx("127.0.0.1", port, StandIn.USER + "/" + StandIn.PASSWORD, "ORCL", "HR", "EMP", "NAME", "1")
			+ xCrypto.GetProperties("127.0.0.1:" + port, StandIn.USER, StandIn.PASSWORD, "ORCL", "HR", "EMP", "SSN", "1"));

		String[] values = { "900101-1234567", "x", "한글 text" };
		byte[][] plains = new byte[values.length][];
		for (int i = 0; i < values.length; i++) {
			plains[i] = values[i].getBytes();
			String cipher = xCrypto.Encrypt(SSN, values[i]);
			assertNotEquals(values[i], cipher);
			assertEquals(values[i], xCrypto.Decrypt(SSN, cipher));
			assertArrayEquals(plains[i], xCrypto.DecryptBin("ORCL.HR.EMP.NAME", xCrypto.EncryptBin("ORCL.HR.EMP.NAME", plains[i])));
			assertEquals(values[i], xCrypto.FastDecrypt("ORCL.HR.EMP.NAME", xCrypto.FastEncrypt("ORCL.HR.EMP.NAME", values[i])));
		}
		// The array forms give one output per input, in the same order.
		byte[][] ciphers = xCrypto.Encrypt(SSN, plains);
		assertEquals(values.length, ciphers.length);
		byte[][] back = xCrypto.Decrypt(SSN, ciphers);
		for (int i = 0; i < values.length; i++) {
			assertArrayEquals(plains[i], back[i]);
		}

		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(plains[0]);
		String sha256Text = Base64.getEncoder().encodeToString(sha256);
		// HashBin answers the raw digest, Hash and FastHash answer its Base64, and the array Hash
		// answers that Base64 text as bytes.
		assertArrayEquals(sha256, xCrypto.HashBin(XdspNative.XDSP_API_HASH_ALGID_SHA256, plains[0]));
		assertEquals(sha256Text, xCrypto.Hash(XdspNative.XDSP_API_HASH_ALGID_SHA256, values[0]));
		assertEquals(sha256Text, xCrypto.FastHash(XdspNative.XDSP_API_HASH_ALGID_SHA256, values[0]));
		assertEquals(sha256Text, new String(xCrypto.Hash(XdspNative.XDSP_API_HASH_ALGID_SHA256, plains)[0]));

		// Close leaves the registration in place, so the next round trip still works; only
		// Unregister removes it.
		xCrypto.Close(SSN);
		assertEquals(values[0], xCrypto.Decrypt(SSN, xCrypto.Encrypt(SSN, values[0])));
		assertEquals(0, xCrypto.Unregister(SSN));
		assertNull(xCrypto.Encrypt(SSN, values[0]));
		assertTrue(xCrypto.Error().contains("not registered: " + SSN), xCrypto.Error());
		// Unregistering a name that is no longer registered returns -1.
		assertEquals(-1, xCrypto.Unregister(SSN));
		// A failed Register returns -1 and keeps the server's reason for Error().
		assertEquals(-1, xCrypto.Register("127.0.0.1", port, StandIn.USER, 0, "", 0, "ORCL", "HR", "EMP", "SSN", "wrong", "1"));
		assertTrue(xCrypto.Error().contains("Password is not matched"), xCrypto.Error());
		assertNull(xCrypto.HashBin(XdspNative.XDSP_API_HASH_ALGID_HAS160, plains[0]));
		assertTrue(xCrypto.Error().contains("fail to hash"), xCrypto.Error());
	}

	@Test
	void testProcAndLibPath() {
		assertEquals("echo me", xCrypto.Plugin_TestProc("echo me"));
		// SetLibPath returns 0 for the built library given by absolute path, and -1, with the file
		// name in Error(), for a file that does not exist.
		assertEquals(0, xCrypto.SetLibPath(Path.of("target/native/libjcrypto.so").toAbsolutePath().toString()));
		assertEquals(-1, xCrypto.SetLibPath("target/native/libmissing.so"));
		assertTrue(xCrypto.Error().contains("libmissing.so"), xCrypto.Error());
	}

	@Test
	void checkReportsAndCreatesFiles() throws Exception {
		Path logDir = Files.createDirectories(StandIn.TARGET.resolve("check-log"));
		Path dataDir = Files.createDirectories(StandIn.TARGET.resolve("check-data"));
		// These path lines come after the defaults that settings() writes, and Properties.load
		// keeps the later value, so Check sees these directories.
		StandIn.settings("check", "xdsp_log_path=" + logDir + "\nxdsp_data_path=" + dataDir + "\n", "");

		// false only reports; true also creates xCrypto.log and xCrypto.dat and reports the result
		// for each.
		String report = xCrypto.Check(false);
		assertTrue(report.startsWith("Properties file OK"), report);
		assertTrue(report.contains("\nConf file:target/check-pools.properties"), report);
		assertTrue(report.contains("\nLog path:" + logDir + "\n"), report);
		assertTrue(report.contains("\nData path:" + dataDir), report);

		report = xCrypto.Check(true);
		assertTrue(report.contains("Log file create... OK") && report.contains("Data file create... OK"), report);
		assertTrue(Files.exists(logDir.resolve("xCrypto.log")));
		assertTrue(Files.exists(dataDir.resolve("xCrypto.dat")));
	}
}
