/*
 * Static helpers that read a whole file into a byte array or write a byte array out as a file,
 * closing the stream in a finally block even when the read or write throws.
 */
package com.nortevia.xdbe;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class XdspUtil {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private XdspUtil() {
	}
	
	static byte[] readFile(String fName) throws FileNotFoundException, IOException {
		
		byte[] b = null;
		FileInputStream fin = null;

		try {

			File f = new File(fName);
			fin = new FileInputStream(f);
			// An empty file gives a zero-length array.
			b = new byte[(int) f.length()];
			// readFully reads until the buffer is full, since one read may return fewer bytes.
			new DataInputStream(fin).readFully(b, 0, (int) f.length());
		} finally {
			if (fin != null) {
				fin.close();
			}
			fin = null;
		}

		return b;
	}

	static void writeFile(String fName, byte[] b) throws FileNotFoundException, IOException {
		
		FileOutputStream fout = null;
		try {
			File f = new File(fName);
			// Opening without append replaces any existing contents.
			fout = new FileOutputStream(f);
			fout.write(b, 0, b.length);
		} finally {
			
			if (fout != null) {
				fout.close();
			}
			fout = null;
			b = null;
		}
	}
}
