import com.nortevia.xdbe.XdspClient;
import com.nortevia.xdbe.XdspConnectionManager;

/**
Encrypts a text through a pool of xdsp_pool.properties, decrypts it back and prints both.
Usage: java -Djava.library.path=target/native -cp target/security-1.0.jar example/Example.java POOL TEXT
*/
public class Example {

	public static void main(String[] args) throws Exception {
		// the column ORCL.HR.EMP.SSN of stubs/xdsp_server.properties: xdmid, dbmid, dbms, env
		XdspClient client = new XdspClient(args[0]);
		String cipher = client.encrypt64("ORCL", "HR", "SSN", "EMP", args[1].getBytes());
		// Pass the same four column arguments as encrypt64; the Base64 text it returned decodes
		// back to the original bytes.
		byte[] plain = client.decrypt64("ORCL", "HR", "SSN", "EMP", cipher);
		System.out.println("encrypted: " + cipher);
		System.out.println("decrypted: " + new String(plain));
		XdspConnectionManager.getInstance().release();
	}
}
