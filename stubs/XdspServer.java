/*
 * STAND-IN for the XDSP encryption server, which this project cannot get. Not the real server.
 *
 * Start:  java stubs/XdspServer.java PORT SETTINGS      (for instance 9320 stubs/xdsp_server.properties)
 * It listens on 127.0.0.1 only. SETTINGS holds the users and the column policies (DBMIDs):
 *   user.NAME=PASSWORD
 *   column.DBMID.key=AES key in hex (32, 48 or 64 digits)
 *   column.DBMID.mask=N   masking shows the first N characters and hides the rest with '*'
 *                         (a column without it has no masking policy)
 * Values are encrypted with AES/GCM under the column's key; the output is a random 12-byte IV
 * followed by the cipher text and its tag.
 *
 * Wire format, shared with stubs/xdsp_stub.c (all integers 4-byte big-endian):
 *   request : field count, then each field as its length and its bytes
 *   response: status code, data length, data bytes (status 0 is success, else a server code)
 * Requests (the first field names them):
 *   LOGIN user password        302 unknown user, 303 wrong password
 *   COLUMN dbmid               checks that the column exists (304 if not)
 *   CRYPT command dbmid data   command 10/20/70 encrypt, decrypt, mask binary data;
 *                              11/21/71 the same with Base64 text (11 answers Base64,
 *                              21 and 71 take it); 304 unknown DBMID, 403 decrypt failure,
 *                              506 unknown command, 801 no masking policy
 *   PING                       answers 0
 * Every request but LOGIN and PING needs a login on the connection first (405 otherwise).
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XdspServer {

	static final int USER_NOT_EXIST = 302;
	static final int PASSWORD_NOT_MATCHED = 303;
	static final int DBMID_NOT_EXIST = 304;
	static final int DECRYPT_FAIL = 403;
	static final int AUTHENTICATION_FAIL = 405;
	static final int INVALID_COMMAND = 506;
	static final int NO_MASKING_POLICY = 801;

	static class Answer extends Exception {
		final int code;

		Answer(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	private final Properties settings = new Properties();
	private final SecureRandom random = new SecureRandom();

	XdspServer(String settingsFile) throws IOException {
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java stubs/XdspServer.java PORT SETTINGS");
			System.exit(2);
		}
		XdspServer server = new XdspServer(args[1]);
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("XDSP stand-in server listening on 127.0.0.1:" + listener.getLocalPort());
			while (true) {
				Socket socket = listener.accept();
				Thread worker = new Thread(() -> server.serve(socket));
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	private void serve(Socket socket) {
		String user = null;
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				byte[][] fields = readRequest(in);
				int code = 0;
				byte[] data = new byte[0];
				try {
					String name = text(fields, 0);
					if (name.equals("LOGIN")) {
						user = null;
						login(text(fields, 1), text(fields, 2));
						user = text(fields, 1);
					} else if (name.equals("PING")) {
						// nothing to do: the answer itself is the reply
					} else if (user == null) {
						throw new Answer(AUTHENTICATION_FAIL);
					} else if (name.equals("COLUMN")) {
						key(text(fields, 1));
					} else if (name.equals("CRYPT")) {
						data = crypt(Integer.parseInt(text(fields, 1)), text(fields, 2), field(fields, 3));
					} else {
						throw new Answer(INVALID_COMMAND);
					}
				} catch (Answer a) {
					code = a.code;
				} catch (NumberFormatException e) {
					code = INVALID_COMMAND;
				}
				out.writeInt(code);
				out.writeInt(data.length);
				out.write(data);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			System.err.println("connection ended: " + e);
		}
	}

	private static byte[][] readRequest(DataInputStream in) throws IOException {
		int count = in.readInt();
		if (count < 0 || count > 16) {
			throw new IOException("bad field count " + count);
		}
		byte[][] fields = new byte[count][];
		for (int i = 0; i < count; i++) {
			int length = in.readInt();
			if (length < 0) {
				throw new IOException("bad field length " + length);
			}
			fields[i] = in.readNBytes(length);
			if (fields[i].length != length) {
				throw new EOFException();
			}
		}
		return fields;
	}

	private static byte[] field(byte[][] fields, int i) throws Answer {
		if (i >= fields.length) {
			throw new Answer(INVALID_COMMAND);
		}
		return fields[i];
	}

	private static String text(byte[][] fields, int i) throws Answer {
		return new String(field(fields, i), StandardCharsets.UTF_8);
	}

	private void login(String user, String password) throws Answer {
		String known = settings.getProperty("user." + user);
		if (known == null) {
			throw new Answer(USER_NOT_EXIST);
		}
		if (!known.equals(password)) {
			throw new Answer(PASSWORD_NOT_MATCHED);
		}
	}

	private SecretKeySpec key(String dbmid) throws Answer {
		String hex = settings.getProperty("column." + dbmid + ".key");
		if (hex == null) {
			throw new Answer(DBMID_NOT_EXIST);
		}
		return new SecretKeySpec(HexFormat.of().parseHex(hex.trim()), "AES");
	}

	private byte[] crypt(int command, String dbmid, byte[] data) throws Answer {
		if (command != 10 && command != 20 && command != 70 && command != 11 && command != 21 && command != 71) {
			throw new Answer(INVALID_COMMAND);
		}
		SecretKeySpec key = key(dbmid);
		if (command == 10) {
			return encrypt(key, data);
		}
		if (command == 11) {
			return Base64.getEncoder().encode(encrypt(key, data));
		}
		if (command == 21 || command == 71) {
			try {
				data = Base64.getDecoder().decode(data);
			} catch (IllegalArgumentException e) {
				throw new Answer(DECRYPT_FAIL);
			}
		}
		if (command == 20 || command == 21) {
			return decrypt(key, data);
		}
		String shown = settings.getProperty("column." + dbmid + ".mask");
		if (shown == null) {
			throw new Answer(NO_MASKING_POLICY);
		}
		return mask(new String(decrypt(key, data), StandardCharsets.UTF_8), Integer.parseInt(shown.trim()));
	}

	private byte[] encrypt(SecretKeySpec key, byte[] plain) {
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			return ByteBuffer.allocate(iv.length + plain.length + 16).put(iv).put(cipher.doFinal(plain)).array();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] decrypt(SecretKeySpec key, byte[] sealed) throws Answer {
		if (sealed.length < 12 + 16) {
			throw new Answer(DECRYPT_FAIL);
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, 12));
			return cipher.doFinal(sealed, 12, sealed.length - 12);
		} catch (GeneralSecurityException e) {
			throw new Answer(DECRYPT_FAIL);
		}
	}

	private static byte[] mask(String plain, int shown) {
		StringBuilder masked = new StringBuilder();
		int[] chars = plain.codePoints().toArray();
		for (int i = 0; i < chars.length; i++) {
			if (i < shown) {
				masked.appendCodePoint(chars[i]);
			} else {
				masked.append('*');
			}
		}
		return masked.toString().getBytes(StandardCharsets.UTF_8);
	}
}
