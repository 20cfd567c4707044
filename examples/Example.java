/*
 * Runs three SecApi calls in order on one instance, printing each return code: a random number
 * into a 16-byte buffer, then MAC and PIN tests that share one application id and node id.
 */
import selrito.SecApi;

/** Calls the library through the HSM named in ./hsmapi.conf and prints what comes back. */
public class Example {
	public static void main(String[] args) throws Exception {
		SecApi api = new SecApi();

		int len = 8;
		byte[] random = new byte[len * 2];
		int ret = api.generateRandomNumber(len, random);
		// Decodes the buffer with the platform default charset.
		System.out.println("generateRandomNumber(" + len + ") = " + ret + ", number = " + new String(random));

		byte[] app = "APP001".getBytes(), node = "NODE000000000001".getBytes();
		ret = api.TestMacProcess(app, node, (byte) '1', (byte) '2', "0000000000000000".getBytes(), "0010".getBytes(),
				"MAC me now".getBytes());
		System.out.println("TestMacProcess = " + ret);

		ret = api.TestPinProcess(app, node, (byte) '2', "6222021234567890128".getBytes(), "01".getBytes(), app,
				"NODE000000000002".getBytes(), "6222021234567890128".getBytes(), "01".getBytes(),
				"6222021234567890128".getBytes());
		System.out.println("TestPinProcess = " + ret);
	}
}
