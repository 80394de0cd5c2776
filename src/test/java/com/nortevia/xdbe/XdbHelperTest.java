/*
 * Tests XdbHelper, whose instances choose a mode before Connect and then encrypt or decrypt
 * strings, and its static Plugin_ calls, which work through int handles. Mode -1 passes text
 * through untouched. Modes 0 to 2 connect directly, including with a fallback address, and modes 1
 * and 2 also connect by pool name and serve the fast calls. Failures show as false from Connect,
 * null from a call, or -1 from Plugin_Connect.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** XdbHelper's instance modes, digests and fast calls, and its plugin calls. */
class XdbHelperTest {

	static final String[] VALUES = { "900101-1234567", "x", "한글 text" };
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		port = StandIn.basic("helper");
	}

	/**
	 * SetMode is called before Connect, and every test here keeps that order.
	 */
	static XdbHelper helper(int mode) {
		XdbHelper helper = new XdbHelper();
		helper.SetMode(mode);
		return helper;
	}

	static void assertRoundTrips(XdbHelper helper) {
		for (String value : VALUES) {
			String cipher = helper.Encrypt(value);
			assertNotEquals(value, cipher);
			assertEquals(value, helper.Decrypt(cipher));
		}
	}

	@Test
	void instanceModes() throws Exception {
		// Mode -1 connects but leaves the text as it is.
		XdbHelper off = helper(-1);
		assertTrue(off.Connect("127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, "ORCL", "HR", "EMP", "SSN"));
		assertEquals("plain", off.Encrypt("plain"));
		assertEquals("plain", off.Decrypt("plain"));

		for (int mode = 0; mode <= 2; mode++) {
			XdbHelper helper = helper(mode);
			assertTrue(helper.Connect("127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, "ORCL", "HR", "EMP", "SSN"));
			assertTrue(helper.IsConnected());
			assertRoundTrips(helper);
			helper.Disconnect();
			assertFalse(helper.IsConnected());

			XdbHelper slave = helper(mode);
			// The first address has no listener, so the round trips can only pass through the
			// second, live one.
			assertTrue(slave.Connect("127.0.0.1", StandIn.freePort(), "127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, "ORCL", "HR", "EMP", "SSN"));
			assertRoundTrips(slave);
			slave.Disconnect();
		}
		for (int mode = 1; mode <= 2; mode++) {
			XdbHelper pooled = helper(mode);
			assertTrue(pooled.Connect("xdsp", "ORCL", "HR", "EMP", "SSN"));
			assertRoundTrips(pooled);
			assertFalse(helper(mode).Connect("nopool", "ORCL", "HR", "EMP", "SSN"));

			// a second instance with the same settings shares the handle, until Disconnect releases it
			XdbHelper second = helper(mode);
			assertTrue(second.Connect("xdsp", "ORCL", "HR", "EMP", "SSN"));
			pooled.Disconnect();
			assertNull(second.Encrypt("shared"));
		}
		// Each of these Connects must return false: an empty password, a wrong password, and a
		// column the server does not know.
		assertFalse(helper(2).Connect("127.0.0.1", port, StandIn.USER, "", "ORCL", "HR", "EMP", "SSN"));
		assertFalse(helper(0).Connect("127.0.0.1", port, StandIn.USER, "wrong", "ORCL", "HR", "EMP", "SSN"));
		assertFalse(helper(1).Connect("127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, "ORCL", "HR", "EMP", "NOPE"));
	}

	@Test
	void digestsAndFastCalls() throws Exception {
		XdbHelper helper = helper(2);
		String text = "digest me";
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes())),
			helper.Hash(XdspNative.XDSP_API_HASH_ALGID_SHA256, text));
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes())),
			helper.Hash(XdspNative.XDSP_API_HASH_ALGID_MD5, text));
		// For MD2, Hash returns null rather than throwing.
		assertNull(helper.Hash(XdspNative.XDSP_API_HASH_ALGID_MD2, text));

		// SHA1 answers uppercase hex, two digits per byte, not Base64 as Hash does.
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
			hex.append(String.format("%02X", b));
		}
		assertEquals(hex.toString(), helper.SHA1(text));

		String host = "127.0.0.1:" + port;
		for (int mode = 1; mode <= 2; mode++) {
			XdbHelper fast = helper(mode);
			for (String value : VALUES) {
				String cipher = fast.FastEncrypt(host, StandIn.USER, StandIn.PASSWORD, "FAST", "CARD", value);
				assertNotEquals(value, cipher);
				assertEquals(value, fast.FastDecrypt(host, StandIn.USER, StandIn.PASSWORD, "FAST", "CARD", cipher));
			}
		}
		// The fast calls return null in mode 0 and when the password is wrong.
		assertNull(helper(0).FastEncrypt(host, StandIn.USER, StandIn.PASSWORD, "FAST", "CARD", "x"));
		assertNull(helper(2).FastEncrypt(host, StandIn.USER, "wrong", "FAST", "CARD", "x"));
	}

	@Test
	void pluginCalls() throws Exception {
		// Startup comes before the first Plugin_Connect, and Shutdown ends the test.
		XdbHelper.Plugin_Startup();
		int handle = XdbHelper.Plugin_Connect("127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, "ORCL", "HR", "EMP", "SSN");
		// A live handle is positive, while 0 and -1 carry other meanings below.
		assertTrue(handle > 0);
		for (String value : VALUES) {
			String cipher = XdbHelper.Plugin_Encrypt(handle, value);
			assertNotEquals(value, cipher);
			assertEquals(value, XdbHelper.Plugin_Decrypt(handle, cipher));
		}
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest("abc".getBytes())),
			XdbHelper.Plugin_Hash(XdspNative.XDSP_API_HASH_ALGID_SHA1, "abc"));
		XdbHelper.Plugin_Close(handle);
		// A closed handle makes Plugin_Encrypt return null.
		assertNull(XdbHelper.Plugin_Encrypt(handle, "closed"));

		// An empty first name part or a wrong password makes Plugin_Connect return -1.
		assertEquals(-1, XdbHelper.Plugin_Connect("127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, "", "HR", "EMP", "SSN"));
		assertEquals(-1, XdbHelper.Plugin_Connect("127.0.0.1", port, StandIn.USER, "wrong", "ORCL", "HR", "EMP", "SSN"));

		XdbHelper.Plugin_SetMode(-1);
		// With plugin mode -1, Connect answers handle 0, and calls on that handle return the text
		// unchanged.
		assertEquals(0, XdbHelper.Plugin_Connect("127.0.0.1", port, StandIn.USER, StandIn.PASSWORD, "ORCL", "HR", "EMP", "SSN"));
		assertEquals("plain", XdbHelper.Plugin_Encrypt(0, "plain"));
		assertEquals("plain", XdbHelper.Plugin_Decrypt(0, "plain"));
		// The plugin mode is static state shared by every Plugin_ call, so it is set to 2 before
		// Shutdown rather than left at -1.
		XdbHelper.Plugin_SetMode(2);
		XdbHelper.Plugin_Shutdown();
	}
}
