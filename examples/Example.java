import selrito.SecApi;

/** Calls the library through the HSM named in ./hsmapi.conf and prints what comes back. */
public class Example {
	public static void main(String[] args) throws Exception {
		SecApi api = new SecApi();

		int len = 8;
		byte[] random = new byte[len * 2];
		int ret = api.generateRandomNumber(len, random);
		System.out.println("generateRandomNumber(" + len + ") = " + ret + ", number = " + new String(random));
	}
}
