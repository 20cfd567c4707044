/*
 * Tests long PIN encryption under a node's key and its conversion to another node, random long
 * PINs, long PIN hashes, EMV ARQC and ARPC with card-derived keys, encryption with derived keys,
 * and PIN-to-hash conversions. start keeps a type '4' key for NODE1 before any test runs. encrypt
 * and decrypt wrap cryptLongPin in modes "0" and "1" so tests can round-trip a PIN, and
 * PinTest.encrypt supplies ordinary PIN blocks.
 */
package selrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LongPinEmvTest {
	static final byte[] APP = KeyTest.APP;
	static final byte[] NODE1 = "EMVNODE000000001".getBytes();
	static final byte[] NODE2 = "EMVNODE000000002".getBytes();
	/**
	 * Every EMV test uses this card number and ATC, so only the data, the ARC or the mode differs
	 * between calls.
	 */
	static final byte[] CARD = "6222021234567890".getBytes(), ATC = "0042".getBytes();
	/**
	 * Passed as hex text with DATA.length()/2, the byte count the calls expect.
	 */
	static final String DATA = "000000010000000000000000015600000000000156260101009A0C5F29";
	static SecApi api;

	@BeforeClass
	public static void start() throws Exception {
		api = StandIn.api();
		KeyTest.keptKey(NODE1, (byte) '4');
	}

	static byte[] b(String s) {
		return s.getBytes();
	}

	static String encrypt(byte[] node, String pin) throws Exception {
		byte[] block = new byte[48];
		// The block comes back as 48 hex characters.
		assertEquals(0, api.cryptLongPin(APP, node, b("0"), b(pin), block));
		return new String(block);
	}

	static String decrypt(byte[] node, String block) throws Exception {
		byte[] pin = new byte[24];
		assertEquals(0, api.cryptLongPin(APP, node, b("1"), b(block), pin));
		// trim drops the unused zero bytes of the 24-byte buffer, leaving only the PIN digits.
		return new String(pin).trim();
	}

	@Test
	public void longPinEncryptsDecryptsAndConverts() throws Exception {
		String block = encrypt(NODE1, "123456789012");
		assertTrue(block.matches("[0-9A-F]{48}"));
		assertEquals("123456789012", decrypt(NODE1, block));
		byte[] block2 = new byte[48];
		assertEquals(0, api.LongPINConvert(APP, NODE1, APP, NODE2, b(block), block2));
		// The block under NODE2 differs from the one under NODE1 but decrypts to the same PIN.
		assertNotEquals(block, new String(block2));
		assertEquals("123456789012", decrypt(NODE2, new String(block2)));
	}

	@Test
	public void randomLongPinHasTheAskedLength() throws Exception {
		byte[] block = new byte[48];
		// "08" asks for an 8-digit PIN, as decrypting the block shows.
		assertEquals(0, api.genRandLongPin(APP, NODE1, b("08"), block));
		assertTrue(decrypt(NODE1, new String(block)).matches("\\d{8}"));
	}

	@Test
	public void longPinHashes() throws Exception {
		byte[] h1 = new byte[40], h2 = new byte[40], h3 = new byte[32];
		// Option "01" gives 40 hex digits; option "02" below gives 32.
		assertEquals(0, api.LongPINHash(b("12345678"), b("01"), h1));
		assertTrue(new String(h1).matches("[0-9A-F]{40}"));
		assertEquals(0, api.LongPINHash(b("12345679"), b("01"), h2));
		assertNotEquals(new String(h1), new String(h2));
		assertEquals(0, api.LongPINHash(b("12345678"), b("02"), h3));
		assertTrue(new String(h3).matches("[0-9A-F]{32}"));
		byte[] bh = new byte[40];
		assertEquals(0, api.LongPINBlockHash(APP, NODE1, b(encrypt(NODE1, "12345678")), b("01"), bh));
		// Hashing the encrypted block of "12345678" with option "01" matches hashing the plain
		// PIN, so the hash depends on the PIN alone.
		assertEquals(new String(h1), new String(bh));
	}

	@Test
	public void longPinInputChecks() throws Exception {
		// A 5-digit PIN returns 2337, and mode "2" returns 2404.
		assertEquals(2337, api.cryptLongPin(APP, NODE1, b("0"), b("12345"), new byte[48]));
		assertEquals(2404, api.cryptLongPin(APP, NODE1, b("2"), b("123456"), new byte[48]));
	}

	static String arqc(String data) throws Exception {
		byte[] mac = new byte[16];
		// The ARQC is computed as a MAC under the key derived from CARD and ATC, 16 hex digits.
		assertEquals(0, api.SMAPICalcMacWithDerivedKey(APP, NODE1, (byte) '7', (byte) '1', CARD, ATC, b(data), data.length() / 2, mac));
		return new String(mac);
	}

	@Test
	public void arqcVerifies() throws Exception {
		String arqc = arqc(DATA);
		assertTrue(arqc.matches("[0-9A-F]{16}"));
		assertNotEquals(arqc, arqc(DATA.replace('F', 'E')));
		assertEquals(0, api.SMAPIVerifyARQC(APP, NODE1, (byte) '7', (byte) '1', CARD, ATC, b(DATA), DATA.length() / 2, b(arqc)));
		// Changing the data's F digits to E makes verification return 1 rather than 0.
		assertEquals(1, api.SMAPIVerifyARQC(APP, NODE1, (byte) '7', (byte) '1', CARD, ATC, b(DATA.replace('F', 'E')),
				DATA.length() / 2, b(arqc)));
	}

	@Test
	public void arpcFollowsArqcAndArc() throws Exception {
		String arqc = arqc(DATA);
		byte[] arpc = new byte[16], arpc2 = new byte[16], arpc3 = new byte[16];
		assertEquals(0, api.SMAPIVerifyARQCandARPC(APP, NODE1, (byte) '7', (byte) '1', (byte) '1', CARD, ATC, b(DATA),
				DATA.length() / 2, b(arqc), b("3030"), arpc));
		assertTrue(new String(arpc).matches("[0-9A-F]{16}"));
		// With '0' in the fourth argument the call accepts null ARC and ARPC buffers and still
		// returns 1 for an ARQC made over other data.
		assertEquals(1, api.SMAPIVerifyARQCandARPC(APP, NODE1, (byte) '7', (byte) '0', (byte) '1', CARD, ATC, b(DATA),
				DATA.length() / 2, b(arqc(DATA + "00")), null, null));
		assertEquals(0, api.SMAPICalcARPC(APP, NODE1, (byte) '7', (byte) '1', CARD, ATC, b(arqc), b("3030"), arpc2));
		// The ARPC from SMAPICalcARPC equals the one from the combined call when ARC and ARQC
		// match, and changes when the ARC changes.
		assertEquals(new String(arpc), new String(arpc2));
		assertEquals(0, api.SMAPICalcARPC(APP, NODE1, (byte) '7', (byte) '1', CARD, ATC, b(arqc), b("3035"), arpc3));
		assertNotEquals(new String(arpc), new String(arpc3));
	}

	@Test
	public void derivedKeyEncryptsData() throws Exception {
		byte[] out = new byte[64], out2 = new byte[64], len = new byte[4];
		assertEquals(0, api.SMAPIEncryptWithDerivedKey(APP, NODE1, (byte) 'C', (byte) '0', (byte) '1', (byte) '0', CARD, ATC,
				null, b("0011223344556677"), 8, out, len));
		// The length comes back as four decimal digits, 8 bytes here.
		assertEquals("0008", new String(len));
		// Mode '1' takes an IV and mode '0' takes null; the two ciphertexts differ, and neither
		// equals the clear data.
		assertEquals(0, api.SMAPIEncryptWithDerivedKey(APP, NODE1, (byte) 'C', (byte) '0', (byte) '1', (byte) '1', CARD, ATC,
				b("1111111111111111"), b("0011223344556677"), 8, out2, len));
		assertNotEquals(new String(out, 0, 16), new String(out2, 0, 16));
		assertNotEquals("0011223344556677", new String(out, 0, 16));
	}

	@Test
	public void transPinFollowsThePin() throws Exception {
		String acc = "6222021234567890128";
		byte[] out = new byte[32], out2 = new byte[32];
		// Each input block is a format "01" PIN block made for another account; the translated
		// outputs differ when only the PIN differs.
		assertEquals(0, api.SMAPITransPIN(APP, NODE1, APP, NODE1, CARD, ATC, b(PinTest.encrypt(NODE1, "1234", "6222020123456789012", "01")),
				b("01"), b(acc), out));
		assertTrue(new String(out).matches("[0-9A-F]{32}"));
		assertEquals(0, api.SMAPITransPIN(APP, NODE1, APP, NODE1, CARD, ATC, b(PinTest.encrypt(NODE1, "1235", "6222020123456789012", "01")),
				b("01"), b(acc), out2));
		assertNotEquals(new String(out), new String(out2));
	}

	@Test
	public void hashConversions() throws Exception {
		String block = PinTest.encrypt(NODE1, "246810", "6222021234567890128", "01");
		byte[] h1 = new byte[40], h2 = new byte[40], h3 = new byte[32];
		assertEquals(0, api.convertIntoNetbankHash(APP, NODE1, b(block), b("234567890128"), b("01"), 20, b("123456"), h1));
		assertTrue(new String(h1).matches("[0-9A-F]{40}"));
		// Option "1" gives a hash different from the net-banking one of the same block.
		assertEquals(0, api.convertIntoHash(APP, NODE1, b(block), b("234567890128"), b("01"), b("1"), b("A1B2"), h2));
		assertNotEquals(new String(h1), new String(h2));
		// Option "2" takes a long PIN block with null account and format and gives 32 hex digits.
		assertEquals(0, api.convertIntoHash(APP, NODE1, b(encrypt(NODE1, "246810")), null, null, b("2"), b("A1B2"), h3));
		assertTrue(new String(h3).matches("[0-9A-F]{32}"));
	}
}
