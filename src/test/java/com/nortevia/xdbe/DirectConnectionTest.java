package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XdspManager's direct connection, and the native calls of XdspNative. */
class DirectConnectionTest {

	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = StandIn.basic("direct");
	}

	static XdspConnection connect() throws Exception {
		return XdspManager.getConnection("127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, 10);
	}

	@Test
	void valuesRoundTripAndMask() throws Exception {
		XdspConnection connection = connect();
		XdspPreparedStatement ps = connection.prepareStatement("ORCL", "HR", "EMP", "SSN");
		// Covers a typical value, a single byte, and UTF-8 text with multi-byte characters.
		for (String value : new String[] { "900101-1234567", "x", "한글 text" }) {
			byte[] plain = value.getBytes(StandardCharsets.UTF_8);
			byte[] cipher = ps.encrypt(plain);
			assertNotEquals(value, new String(cipher, StandardCharsets.UTF_8));
			assertArrayEquals(plain, ps.decrypt(cipher));
			String cipher64 = ps.encrypt64(plain);
			assertArrayEquals(plain, ps.decrypt64(cipher64));
		}
		byte[] ssn = "900101-1234567".getBytes();
		// The value has 14 characters; the expected form keeps the first 6 and stars the other 8.
		assertEquals("900101********", new String(ps.masking(ps.encrypt(ssn))));
		assertEquals("900101********", new String(ps.masking64(ps.encrypt64(ssn))));
		// An empty input must come back empty, not as a sealed value.
		assertArrayEquals(new byte[0], ps.encrypt(new byte[0]));

		connection.close();
		XdspException closed = assertThrows(XdspException.class, () -> connection.prepareStatement("ORCL", "HR", "EMP", "SSN"));
		assertTrue(closed.getMessage().contains("Connection is closed"));
	}

	@Test
	void failuresCarryTheirCause() throws Exception {
		assertTrue(assertThrows(XdspException.class,
			() -> XdspManager.getConnection("127.0.0.1", port, StandIn.USER, "wrong", 10))
			.getMessage().contains("Password is not matched"));
		assertTrue(assertThrows(XdspException.class,
			() -> XdspManager.getConnection("127.0.0.1", port, "nobody", StandIn.PASSWORD, 10))
			.getMessage().contains("User ID does not exist"));
		// A fresh free port has no listener, so the connect is refused and must fail as
		// XdspIOException with API error code -9908.
		XdspIOException io = assertThrows(XdspIOException.class,
			() -> XdspManager.getConnection("127.0.0.1", StandIn.freePort(), StandIn.USER, StandIn.PASSWORD, 10));
		assertEquals(-9908, io.getAPIErrorCode());

		XdspConnection connection = connect();
		assertTrue(assertThrows(XdspException.class,
			() -> connection.prepareStatement("ORCL", "HR", "EMP", "NOPE").encrypt64("a".getBytes()))
			.getMessage().contains("DBMID does not exist"));
		XdspPreparedStatement name = connection.prepareStatement("ORCL", "HR", "EMP", "NAME");
		String cipher = name.encrypt64("Kim".getBytes());
		assertTrue(assertThrows(XdspException.class, () -> name.masking64(cipher)).getMessage().contains("801"));
		assertTrue(assertThrows(XdspException.class, () -> name.decrypt64(cipher.substring(4)))
			.getMessage().contains("fail to decrypt"));
		connection.close();
	}

	@Test
	void nativeCalls() throws Exception {
		byte[] data = "digest me".getBytes();
		int[] ids = { XdspNative.XDSP_API_HASH_ALGID_MD5, XdspNative.XDSP_API_HASH_ALGID_SHA1, XdspNative.XDSP_API_HASH_ALGID_SHA256 };
		String[] names = { "MD5", "SHA-1", "SHA-256" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance(names[i]).digest(data)),
				XdspNative.hash64(ids[i], data));
		}
		// The JDK's standard providers have no RIPEMD-160, so this digest is compared with a fixed
		// value.
		assertEquals("eWk6lDdXGeiYUz613wAgfJuGFRs=", XdspNative.hash64(XdspNative.XDSP_API_HASH_ALGID_RIPEMD160, data));
		assertThrows(XdspException.class, () -> XdspNative.hash64(XdspNative.XDSP_API_HASH_ALGID_HAS160, data));
		assertThrows(XdspException.class, () -> XdspNative.hash64(99, data));

		String revision = XdspNative.get_source_revision();
		assertTrue(revision.startsWith(XdspNative.XDSP_JAR_CONST_SOURCE_REVISION + ", "));
		assertTrue(revision.length() > XdspNative.XDSP_JAR_CONST_SOURCE_REVISION.length() + 2);

		// The handle is a plain int; after close, both a ping and a second close must throw.
		int handle = XdspNative.connect("127.0.0.1", port, 0, StandIn.USER, StandIn.PASSWORD);
		assertTrue(XdspNative.ping_request(handle, 5) >= 0);
		XdspNative.close(handle);
		assertThrows(XdspException.class, () -> XdspNative.ping_request(handle, 5));
		assertThrows(XdspException.class, () -> XdspNative.close(handle));

		// The fast calls take the address as one "host:port" string.
		String host = "127.0.0.1:" + port;
		String cipher = XdspNative.fast_sync_encrypt64(host, StandIn.USER, StandIn.PASSWORD, "FAST", "CARD", data);
		assertArrayEquals(data, XdspNative.fast_sync_decrypt64(host, StandIn.USER, StandIn.PASSWORD, "FAST", "CARD", cipher));
		XdspNative.fast_close(host, StandIn.USER, StandIn.PASSWORD, "FAST");
		assertThrows(XdspException.class, () -> XdspNative.fast_close(host, StandIn.USER, StandIn.PASSWORD, "FAST"));
	}
}
