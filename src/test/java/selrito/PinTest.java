package selrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PinTest {
	static final byte[] APP = KeyTest.APP;
	static final byte[] NODE1 = "PINNODE000000001".getBytes();
	static final byte[] NODE2 = "PINNODE000000002".getBytes();
	static final String ACC = "6222021234567890128";
	static final String TABLE = "0123456789012345", VALID = "1234567890AB";
	static SecApi api;

	@BeforeClass
	public static void start() throws Exception {
		api = StandIn.api();
		KeyTest.keptKey(NODE1, (byte) '4');
		KeyTest.keptKey(NODE2, (byte) '4');
	}

	static byte[] b(String s) {
		return s.getBytes();
	}

	static String encrypt(byte[] node, String pin, String acc, String fmt) throws Exception {
		byte[] block = new byte[17];
		assertEquals(0, StandIn.api().encryptPIN(APP, node, b(pin), b(String.format("%02d", pin.length())), b(acc), b(fmt), block));
		return new String(block, 0, 16);
	}

	static int verify(String block, String dbBlock) throws Exception {
		return api.verifyPIN(APP, NODE1, b(block), b(ACC), b("01"), APP, NODE2, b(ACC), b(dbBlock));
	}

	@Test
	public void randomPinsAreValidBlocks() throws Exception {
		byte[] b1 = new byte[17], b2 = new byte[17];
		assertEquals(0, api.generatePIN(APP, NODE1, b(ACC), b("01"), b("06"), b1));
		assertEquals(0, api.genPIN(APP, NODE1, b(ACC), b("01"), b("06"), b2));
		assertNotEquals(new String(b1), new String(b2));
		assertEquals(0, api.verPIN(APP, NODE1, b1, b(ACC), b("01"), APP, NODE1, b(ACC), java.util.Arrays.copyOf(b1, 16)));
	}

	@Test
	public void pinTranslatesAndVerifies() throws Exception {
		String block = encrypt(NODE1, "927891", ACC, "01");
		byte[] b2 = new byte[17];
		assertEquals(0, api.cryptPIN(APP, NODE1, b("927891"), b("06"), b(ACC), b("01"), b2));
		assertEquals(block, new String(b2, 0, 16));
		byte[] out = new byte[17], out2 = new byte[17];
		assertEquals(0, api.convertPIN(APP, NODE1, b(block), b(ACC), b("01"), APP, NODE2, b(ACC), b("01"), out));
		assertEquals(0, api.convPIN(APP, NODE1, b(block), b(ACC), b("01"), APP, NODE2, b(ACC), b("01"), out2));
		assertEquals(new String(out), new String(out2));
		assertEquals(0, verify(block, new String(out, 0, 16)));
		assertEquals(1, verify(encrypt(NODE1, "927892", ACC, "01"), new String(out, 0, 16)));
	}

	@Test
	public void zeroAccountFormatTranslates() throws Exception {
		String block = encrypt(NODE1, "4821", ACC, "06");
		byte[] out = new byte[17], out2 = new byte[17];
		assertEquals(0, api.convertPIN(APP, NODE1, b(block), b(ACC), b("06"), APP, NODE2, b(ACC), b("01"), out));
		assertEquals(0, api.convPIN(APP, NODE1, b(block), b(ACC), b("06"), APP, NODE2, b(ACC), b("01"), out2));
		assertEquals(new String(out), new String(out2));
		assertEquals(0, verify(encrypt(NODE1, "4821", ACC, "01"), new String(out, 0, 16)));
	}

	@Test
	public void pinInputChecks() throws Exception {
		byte[] block = new byte[17];
		assertEquals(2323, api.encryptPIN(APP, NODE1, b("1234"), b("04"), b("622202123456"), b("01"), block));
		assertEquals(2324, api.convertPIN(APP, NODE1, b("0123456789ABCDEF"), b(ACC), b("0A"), APP, NODE2, b(ACC), b("01"), block));
		assertEquals(2308, api.verifyCVN(APP, NODE1, b(ACC), b("101"), b("2813"), b("123")));
	}

	@Test
	public void cvnVerifies() throws Exception {
		byte[] cvv = new byte[4];
		assertEquals(0, api.generateCVN(APP, NODE1, b(ACC), b("101"), b("2812"), cvv));
		assertTrue(new String(cvv, 0, 3).matches("\\d{3}"));
		assertEquals(0, api.verifyCVN(APP, NODE1, b(ACC), b("101"), b("2812"), cvv));
		assertEquals(1, api.verifyCVN(APP, NODE1, b(ACC), b("101"), b("2811"), cvv));
	}

	@Test
	public void ibmOffsetRoundTrip() throws Exception {
		String block = encrypt(NODE1, "4321", "6222021234567", "06");
		byte[] offset = new byte[13], pinBlock = new byte[17];
		assertEquals(0, api.generateIBMOffset(APP, NODE1, b(block), b("6222021234567"), b("06"), b("04"), b(TABLE), b(VALID), offset));
		assertTrue(new String(offset, 0, 12).matches("\\d{4}F{8}"));
		assertEquals(0, api.generateIBMPin(APP, NODE1, offset, b("6222021234567"), b("06"), b("04"), b(TABLE), b(VALID), pinBlock));
		assertEquals(block, new String(pinBlock, 0, 16));
		assertEquals(0, api.verifyIBMPin(APP, NODE1, offset, b("6222021234567"), b("06"), b(TABLE), b(VALID), b(block)));
		offset[0] = (byte) (offset[0] == '9' ? '0' : offset[0] + 1);
		assertEquals(1, api.verifyIBMPin(APP, NODE1, offset, b("6222021234567"), b("06"), b(TABLE), b(VALID), b(block)));
	}

	@Test
	public void pinHashFollowsThePinOnly() throws Exception {
		byte[] h1 = new byte[41], h2 = new byte[41], h3 = new byte[41];
		assertEquals(0, api.convertPINHash(APP, NODE1, b(encrypt(NODE1, "135790", ACC, "01")), b(ACC), b("01"), (byte) '2', h1));
		assertTrue(new String(h1, 0, 40).matches("[0-9A-F]{40}"));
		assertEquals(0, api.convertPINHash(APP, NODE1, b(encrypt(NODE1, "135790", ACC, "06")), b(ACC), b("06"), (byte) '2', h2));
		assertEquals(new String(h1), new String(h2));
		assertEquals(0, api.convertPINHash(APP, NODE1, b(encrypt(NODE1, "135791", ACC, "01")), b(ACC), b("01"), (byte) '1', h3));
		assertTrue(new String(h3, 0, 33).matches("[0-9A-F]{32}\u0000"));
	}

	@Test
	public void testPinProcess() throws Exception {
		assertEquals(0, api.TestPinProcess(APP, NODE1, (byte) '2', b(ACC), b("01"), APP, NODE2, b(ACC), b("01"), b(ACC)));
	}

	@Test
	public void resetPIKeyKeepsTheNewKeyAndMacs() throws Exception {
		KeyTest.keptKey(NODE1, (byte) '3');
		byte[] el = new byte[50], ez = new byte[50], kc0 = new byte[17];
		assertEquals(0, api.genRanWKey(APP, NODE1, (byte) '4', (byte) '2', (byte) '1', el, ez, kc0));
		String[] pik = { "X" + new String(el, 0, 32), new String(ez, 0, 32), new String(kc0, 0, 16) };
		byte[] iv = b("0000000000000000"), d = b("reset PIK"), mac = new byte[17];
		assertEquals(0, api.generateMAC(APP, NODE1, (byte) '3', (byte) '1', iv, b("0009"), d, mac));
		byte[] outKey = new byte[50], newMac = new byte[17], retCode = new byte[2], expected = new byte[17];
		assertEquals(0, api.resetPIKey(APP, NODE1, (byte) '2', b(pik[1]), b(pik[2].substring(0, 6)), (byte) '1', iv, b("0009"),
				d, mac, iv, b("0007"), b("new key"), (byte) '1', outKey, newMac, retCode));
		assertEquals("00", new String(retCode));
		assertEquals(pik[0], new String(outKey, 0, 33));
		assertEquals(0, api.generateMAC(APP, NODE1, (byte) '3', (byte) '1', iv, b("0007"), b("new key"), expected));
		assertEquals(new String(expected), new String(newMac));
		// the new PIK is kept for the node
		byte[] kv = new byte[50], kc = new byte[17];
		assertEquals(0, api.exportDesKey(APP, NODE1, (byte) '4', (byte) '2', kv, kc));
		assertEquals(pik[2], new String(kc, 0, 16));
		mac[0] = mac[0] == 'A' ? (byte) 'B' : (byte) 'A';
		assertEquals(1, api.resetPIKey(APP, NODE1, (byte) '2', b(pik[1]), b(pik[2].substring(0, 6)), (byte) '1', iv, b("0009"),
				d, mac, iv, b("0007"), b("new key"), (byte) '1', outKey, newMac, retCode));
		assertEquals("01", new String(retCode));
	}
}
