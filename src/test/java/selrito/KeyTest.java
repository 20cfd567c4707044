/*
 * Tests work-key generation, storing keys per application and node, exporting and importing them,
 * RSA key pairs, key translation between ZMK and LMK, and derived and session keys. keptKey makes
 * a key for a node and returns its LMK form, ZMK form and check value; the other tests check
 * exports, imports and translations against those three strings. ede and hex compute 3DES results
 * in the test itself, and rsaKey and publicKey turn the returned hex DER into a JCE public key.
 * The same node names are reused across tests and by other test classes.
 */
package selrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyTest {
	/**
	 * LongPinEmvTest, MacDataTest and PinTest reuse this application name.
	 */
	static final byte[] APP = "APP001".getBytes();
	static final byte[] NODE = "KEYNODE000000001".getBytes();
	static final byte[] NODE2 = "KEYNODE000000002".getBytes();
	static SecApi api;

	@BeforeClass
	public static void start() throws Exception {
		api = StandIn.api();
	}

	static String text(byte[] b, int n) {
		return new String(b, 0, n);
	}

	/** a work key kept for the node: its text under the LMK (as returned) and its check value */
	static String[] keptKey(byte[] node, byte keytype) throws Exception {
		// 50-byte key buffers hold the 33-character key text; keycheck holds 16 hex characters.
		byte[] elmkey = new byte[50], ezmkey = new byte[50], keycheck = new byte[17];
		// Calls StandIn.api() rather than the static field, so other classes can call this from
		// their own @BeforeClass before KeyTest.start has run.
		assertEquals(0, StandIn.api().generateRanWKey(APP, node, keytype, (byte) '2', (byte) '1', elmkey, ezmkey, keycheck));
		// Keys are 33 characters, 'X' plus 32 hex digits; callers drop the 'X' with substring(1)
		// where a call wants it without.
		return new String[] { text(elmkey, 33), text(ezmkey, 33), text(keycheck, 16) };
	}

	/** the test's own 3DES ECB encryption with a double-length key */
	static byte[] ede(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		// JCE DESede needs 24 bytes: copyOf pads the 16-byte key with zeros and the arraycopy
		// fills bytes 16 to 23 with the first 8, giving K1 K2 K1.
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	static String hex(byte[] b) {
		// Zero-pads to two digits per byte so leading zero bytes survive; {0x00, 0x1F} gives
		// "001F" rather than "1F".
		return String.format("%0" + (b.length * 2) + "X", new BigInteger(1, b));
	}

	@Test
	public void genRanWKeyGivesKeysOfTheAskedLength() throws Exception {
		byte[] elmkey = new byte[50], ezmkey = new byte[50], keycheck = new byte[17];
		// Length '1' gives a 16-digit key and length '3' a 48-digit one, and genRanWKey's key text
		// has no 'X'.
		assertEquals(0, api.genRanWKey(APP, NODE, (byte) '3', (byte) '1', (byte) '1', elmkey, ezmkey, keycheck));
		assertTrue(new String(elmkey).trim().matches("[0-9A-F]{16}"));
		assertEquals(0, api.genRanWKey(APP, NODE, (byte) '4', (byte) '3', (byte) '1', elmkey, ezmkey, keycheck));
		assertTrue(new String(elmkey).trim().matches("[0-9A-F]{48}"));
		assertTrue(new String(ezmkey).trim().matches("[0-9A-F]{48}"));
		assertNotEquals(text(elmkey, 48), text(ezmkey, 48));
		assertTrue(text(keycheck, 16).matches("[0-9A-F]{16}"));
	}

	@Test
	public void generatedKeyIsKeptAndExportsBack() throws Exception {
		String[] mak = keptKey(NODE, (byte) '3');
		byte[] keyValue = new byte[50], keyCheck = new byte[17];
		assertEquals(0, api.exportDesKey(APP, NODE, (byte) '3', (byte) '2', keyValue, keyCheck));
		// The export's check value equals the one generation returned, which shows the generated
		// key was kept for NODE.
		assertEquals(mak[2], text(keyCheck, 16));
		// the exported key imports back (not kept) to the same key under the LMK
		byte[] keyValue1 = new byte[50];
		// The exported 33-character value goes back in with the first 6 check-value characters and
		// yields the same LMK form keptKey returned.
		assertEquals(0, api.importKeyNoDB(APP, NODE, (byte) '3', (byte) '2', Arrays.copyOf(keyValue, 33),
				mak[2].substring(0, 6).getBytes(), keyValue1));
		assertEquals(mak[0], text(keyValue1, 33));
	}

	@Test
	public void importedKeyIsKept() throws Exception {
		String[] mak = keptKey(NODE2, (byte) '3');
		byte[] keyValue1 = new byte[50];
		// given without its 'X'
		assertEquals(0, api.importDesKey(APP, NODE2, (byte) '4', (byte) '2', mak[1].substring(1).getBytes(),
				mak[2].substring(0, 6).getBytes(), (byte) '1', keyValue1));
		assertEquals(mak[0], text(keyValue1, 33));
		byte[] keyValue = new byte[50], keyCheck = new byte[17];
		assertEquals(0, api.exportDesKey(APP, NODE2, (byte) '4', (byte) '2', keyValue, keyCheck));
		assertEquals(mak[2], text(keyCheck, 16));
	}

	@Test
	public void importKeyNoDBTakesADoubleKeyWithoutItsX() throws Exception {
		String[] mak = keptKey(NODE2, (byte) '3');
		byte[] keyValue1 = new byte[50];
		assertEquals(0, api.importKeyNoDB(APP, NODE2, (byte) '3', (byte) '2', mak[1].substring(1).getBytes(),
				mak[2].substring(0, 6).getBytes(), keyValue1));
		assertEquals(mak[0], text(keyValue1, 33));
	}

	@Test
	public void keyInputChecks() throws Exception {
		byte[] b = new byte[50];
		// Key type '5' is refused with 2372, and length '4' with 2373 in the call after it.
		assertEquals(2372, api.genRanWKey(APP, NODE, (byte) '5', (byte) '2', (byte) '1', b, new byte[50], new byte[17]));
		assertEquals(2373, api.generateRanWKey(APP, NODE, (byte) '3', (byte) '4', (byte) '1', b, new byte[50], new byte[17]));
		String[] mak = keptKey(NODE, (byte) '3');
		// A check value that does not match the key gives 1, unlike the input-format codes above.
		assertEquals(1, api.importDesKey(APP, NODE, (byte) '3', (byte) '2', mak[1].getBytes(), "000000".getBytes(),
				(byte) '1', b));
	}

	@Test
	public void genDESPlainKey() throws Exception {
		byte[] k1 = new byte[48], k2 = new byte[48];
		// Each call fills all 48 bytes with hex, and two calls give different keys.
		assertEquals(0, api.genDESPlainKey((byte) '3', k1));
		assertEquals(0, api.genDESPlainKey((byte) '3', k2));
		assertTrue(new String(k1).matches("[0-9A-F]{48}"));
		assertNotEquals(new String(k1), new String(k2));
	}

	/** an RSA key pair from genRsaKey: public key DER text, private key text */
	static String[] rsaKey() throws Exception {
		// The private key buffer is 2832 bytes, twice 1416, since it comes back as hex text;
		// pubLen holds the public key's byte count as four decimal digits, and its text is twice
		// that long.
		byte[] pubLen = new byte[4], pub = new byte[600], privLen = new byte[4], priv = new byte[2832];
		assertEquals(0, StandIn.api().genRsaKey("1024".getBytes(), "01".getBytes(), pubLen, pub, privLen, priv));
		assertEquals("1416", new String(privLen));
		return new String[] { text(pub, 2 * Integer.parseInt(new String(pubLen))), new String(priv) };
	}

	static RSAPublicKey publicKey(String der) throws Exception {
		// toByteArray may prepend a 0x00 sign byte, so keeping the last der.length()/2 bytes gives
		// back exactly the DER encoding.
		byte[] b = new BigInteger(der, 16).toByteArray();
		return (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(b, b.length - der.length() / 2, b.length)));
	}

	@Test
	public void genRsaKeyGivesAPublicKey() throws Exception {
		assertEquals(1024, publicKey(rsaKey()[0]).getModulus().bitLength());
	}

	@Test
	public void pinpadKeyIsKeptAsTheNodesZmk() throws Exception {
		String[] rsa = rsaKey();
		// 16 bytes starting 0x01, so toByteArray adds no sign byte and this is a double-length
		// key.
		byte[] zmk = new BigInteger("0123456789ABCDEF1032547698BADCFE", 16).toByteArray();
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, publicKey(rsa[0]));
		byte[] outZmk = new byte[48];
		byte[] node = "PADNODE000000001".getBytes();
		// The ZMK goes in RSA-encrypted as hex; "0128" is the 128-byte ciphertext length of a
		// 1024-bit key.
		assertEquals(0, api.generatePINPADKey("1416".getBytes(), rsa[1].getBytes(), (byte) '1', "0128".getBytes(),
				hex(c.doFinal(zmk)).getBytes(), (byte) '2', APP, node, (byte) '0', null, outZmk));
		// The check value is the ZMK's 3DES encryption of eight zero bytes, which the call returns
		// after the 32 key digits in outZmk.
		String zmkCheck = hex(ede(zmk, new byte[8]));
		assertEquals(zmkCheck, text(outZmk, 48).substring(32));
		// a key under that ZMK now imports for the node
		byte[] key = new BigInteger("1122334455667788A1B2C3D4E5F60718", 16).toByteArray();
		byte[] keyValue1 = new byte[50];
		assertEquals(0, api.importDesKey(APP, node, (byte) '3', (byte) '2', hex(ede(zmk, key)).getBytes(),
				hex(ede(key, new byte[8])).substring(0, 6).getBytes(), (byte) '1', keyValue1));
	}

	@Test
	public void a8ThenA6GiveTheKeyBack() throws Exception {
		// The LMK form of a type '3' key serves as the ZMK for the A8 and A6 calls.
		byte[] zmk = keptKey(NODE, (byte) '3')[0].getBytes();
		String[] pik = keptKey(NODE, (byte) '4');
		byte[] byZmk = new byte[33], chk = new byte[16], back = new byte[33], chk2 = new byte[16];
		// A8 moves the PIK from the LMK to the ZMK and A6 moves it back; the check value stays
		// that of the PIK throughout.
		assertEquals(0, api.CmdA8_inKey(zmk, "001".getBytes(), pik[0].getBytes(), byZmk, chk));
		assertEquals(pik[2], new String(chk));
		assertEquals(0, api.CmdA6_inKey(zmk, "001".getBytes(), byZmk, back, chk2));
		assertEquals(pik[0], new String(back));
		assertEquals(pik[2], new String(chk2));
	}

	@Test
	public void a8NodeThenA6TokenGiveTheKeyBack() throws Exception {
		String[] pik = keptKey(NODE, (byte) '4');
		byte[] byZmk = new byte[33], chk = new byte[16], back = new byte[33], chk2 = new byte[16];
		// The node variant uses the key kept for NODE2, and A6_token takes the result without its
		// 'X'.
		assertEquals(0, api.CmdA8_node(pik[0].getBytes(), "00A".getBytes(), APP, NODE2, byZmk, chk));
		assertEquals(pik[2], new String(chk));
		assertEquals(0, api.CmdA6_token(APP, NODE2, "00A".getBytes(), text(byZmk, 33).substring(1).getBytes(), back, chk2));
		assertEquals(pik[0], new String(back));
	}

	@Test
	public void derivedKeysFollowTheKeyData() throws Exception {
		byte[] data = "0123456789ABCDEF".getBytes();
		byte[] out = new byte[33], chk = new byte[16], chk2 = new byte[16];
		assertEquals(0, api.RI_token(APP, NODE, (byte) '1', data, "00A".getBytes(), (byte) 'X', out, chk));
		assertEquals(0, api.RI_token(APP, NODE, (byte) '1', "0123456789ABCDEE".getBytes(), "00A".getBytes(), (byte) 'X',
				new byte[33], chk2));
		// Changing the last digit of the key data changes the derived key's check value.
		assertNotEquals(new String(chk), new String(chk2));
		// KMCbyKEK and KMCUpdate give the same derived key under another key
		byte[] out2 = new byte[33], chk3 = new byte[16];
		assertEquals(0, api.KMCbyKEK(APP, NODE, (byte) '1', data, APP, NODE2, out2, chk3));
		// KMCbyKEK with the same data gives the same check value, so the same derived key comes
		// out under another key.
		assertEquals(new String(chk), new String(chk3));
		assertEquals(0, api.KMCUpdate(APP, NODE, (byte) '1', data, "00A".getBytes(), keptKey(NODE, (byte) '3')[0].getBytes(),
				(byte) 'X', out2, chk3));
		assertEquals(new String(chk), new String(chk3));
	}

	@Test
	public void getDvsKeyDerivesFromTheGivenRootKey() throws Exception {
		// The root key is passed as the ZMK form without its 'X'.
		String root = keptKey(NODE, (byte) '3')[1].substring(1);
		byte[] chk = new byte[16], chk2 = new byte[16], chk3 = new byte[16];
		byte[] data = "0011223344556677".getBytes();
		assertEquals(0, api.GetDvsKey(APP, NODE, (byte) '1', root.getBytes(), data, "00A".getBytes(), (byte) 'X', new byte[33], chk));
		assertEquals(0, api.GetDvsKey(APP, NODE, (byte) '1', root.getBytes(), data, "00A".getBytes(), (byte) 'X', new byte[33], chk2));
		// Equal inputs give equal check values; the change in the last data digit below gives a
		// different one.
		assertEquals(new String(chk), new String(chk2));
		assertEquals(0, api.GetDvsKey(APP, NODE, (byte) '1', root.getBytes(), "0011223344556678".getBytes(), "00A".getBytes(),
				(byte) 'X', new byte[33], chk3));
		assertNotEquals(new String(chk), new String(chk3));
	}

	@Test
	public void genSessionKeyFollowsTheSessionData() throws Exception {
		byte[] key = keptKey(NODE, (byte) '3')[0].getBytes();
		byte[] out = new byte[33], chk = new byte[16], chk2 = new byte[16];
		byte[] iv = "0000000000000000".getBytes();
		assertEquals(0, api.GenSessionKey("00A".getBytes(), key, (byte) '2', "00112233445566778899AABBCCDDEEFF".getBytes(), iv,
				"00A".getBytes(), out, chk));
		// The session key comes back as 'X' plus 32 hex digits.
		assertTrue(new String(out).matches("X[0-9A-F]{32}"));
		assertEquals(0, api.GenSessionKey("00A".getBytes(), key, (byte) '2', "00112233445566778899AABBCCDDEEFE".getBytes(), iv,
				"00A".getBytes(), out, chk2));
		assertNotEquals(new String(chk), new String(chk2));
	}
}
