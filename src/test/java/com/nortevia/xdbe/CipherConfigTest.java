/*
 * Checks that the pool list can come from a file encrypted the way openssl enc writes it,
 * decrypted with the password held in key_file. The test writes both files and shows that a wrong
 * key stops the connection manager from starting. It then puts the right key in place and
 * round-trips a value through XdspClient, and through XdbHelper's pooled mode, which names the
 * same pool.
 */
package com.nortevia.xdbe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The pool list comes from an encrypted conf_file (content_type=cipher, key_file). */
class CipherConfigTest {

	/** What `openssl enc -aes-256-cbc -pbkdf2 -pass file:KEY_FILE` writes. */
	static byte[] opensslEnc(String password, byte[] plain) throws Exception {
		// The 8 random salt bytes are written after the "Salted__" marker, so a reader can derive
		// the same key and IV from the password.
		byte[] salt = new byte[8];
		new SecureRandom().nextBytes(salt);
		// A single PBKDF2 run of 10000 iterations yields 48 bytes: the first 32 are the AES-256
		// key and the last 16 are the CBC IV.
		byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
			.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 48 * 8)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, 32, "AES"), new IvParameterSpec(derived, 32, 16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("Salted__".getBytes());
		out.write(salt);
		out.write(cipher.doFinal(plain));
		return out.toByteArray();
	}

	@Test
	void poolListIsReadFromEncryptedFile() throws Exception {
		int port = StandIn.freePort();
		StandIn.startServer(port);
		Path key = StandIn.TARGET.resolve("cipher.key");
		Path conf = StandIn.TARGET.resolve("cipher-pools.enc");
		// At first the key file holds a different password, so decrypting the pool list fails.
		Files.writeString(key, "not the key\n");
		Files.write(conf, opensslEnc("pool key", StandIn.tier("xdsp.primary", port, "xdsp.primary.recoverytime=1\n").getBytes()));
		// extraProperties is appended after the conf_file line that settings() writes, and
		// Properties.load keeps the later value, so conf_file names the encrypted file and the
		// empty plain list goes unused.
		StandIn.settings("cipher", "content_type=cipher\nkey_file=" + key + "\nconf_file=" + conf + "\n", "");

		byte[] value = "900101-1234567".getBytes();
		XdspException wrongKey = assertThrows(XdspException.class,
			() -> new XdspClient("xdsp").encrypt64("ORCL", "HR", "SSN", "EMP", value));
		assertTrue(wrongKey.getMessage().contains("Can not get Connection Manager"));

		// The right password, again with a trailing newline; the round trip that follows must
		// succeed with it.
		Files.writeString(key, "pool key\n");
		XdspClient client = new XdspClient("xdsp");
		assertArrayEquals(value, client.decrypt64("ORCL", "HR", "SSN", "EMP", client.encrypt64("ORCL", "HR", "SSN", "EMP", value)));

		// XdspNative resolves the same pool by name, from the pool list that it decrypted itself
		XdbHelper helper = new XdbHelper();
		helper.SetMode(1);
		assertTrue(helper.Connect("xdsp", "ORCL", "HR", "EMP", "SSN"));
		assertEquals("900101-1234567", helper.Decrypt(helper.Encrypt("900101-1234567")));
		XdspConnectionManager.getInstance().release();
	}
}
