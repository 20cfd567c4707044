/*
 * Tests MACs, data encryption and RSA encryption against keys kept for one node. Most tests start
 * by keeping a key with KeyTest.keptKey, then check that generate and verify calls agree, that a
 * changed byte or MAC makes verification return 1, and that different entry points give the same
 * MAC or data. data(n) gives bytes that are the same each time for a given n, so repeated calls
 * see the same input.
 */
package selrito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class MacDataTest {
	static final byte[] APP = KeyTest.APP;
	static final byte[] NODE = "MACNODE000000001".getBytes();
	static final String IV = "0000000000000000";
	static SecApi api;

	@BeforeClass
	public static void start() throws Exception {
		api = StandIn.api();
	}

	static byte[] data(int n) {
		byte[] d = new byte[n];
		// Seeding the generator with n makes data(10) identical in every call.
		new Random(n).nextBytes(d);
		return d;
	}

	static byte[] iv() {
		return IV.getBytes();
	}

	@Test
	public void macByKeyVerifies() throws Exception {
		byte[] key = KeyTest.keptKey(NODE, (byte) '3')[0].getBytes();
		byte[] mac = new byte[17];
		byte[] d = "pay 100.00 to 6222".getBytes();
		// "0018" is the byte length of the 18-character message.
		assertEquals(0, api.generateMACByKey(APP, NODE, (byte) '3', key, (byte) '1', iv(), "0018".getBytes(), d, mac));
		assertEquals(0, api.verifyMACByKey(APP, NODE, (byte) '3', key, (byte) '1', iv(), "0018".getBytes(), d, mac));
		// Flipping one bit makes verification return 1; the flip is undone before GenMAC so both
		// MACs cover the same data.
		d[5] ^= 1;
		assertEquals(1, api.verifyMACByKey(APP, NODE, (byte) '3', key, (byte) '1', iv(), "0018".getBytes(), d, mac));
		// GenMAC with the same key under the LMK gives the same MAC
		byte[] mac2 = new byte[16];
		d[5] ^= 1;
		// GenMAC takes the data as hex text, and its MAC equals the first 16 characters of
		// generateMACByKey's.
		assertEquals(0, api.GenMAC("008".getBytes(), key, (byte) '0', iv(), (byte) '0', "0018".getBytes(),
				KeyTest.hex(d).getBytes(), mac2));
		assertEquals(new String(mac, 0, 16), new String(mac2));
	}

	@Test
	public void storedKeyMacVerifies() throws Exception {
		KeyTest.keptKey(NODE, (byte) '3');
		byte[] mac = new byte[17];
		byte[] d = data(10);
		// Uses the key just kept for NODE rather than a key passed in.
		assertEquals(0, api.generateMAC(APP, NODE, (byte) '3', (byte) '2', iv(), "0010".getBytes(), d, mac));
		assertEquals(0, api.verifyMAC(APP, NODE, (byte) '3', (byte) '2', iv(), "0010".getBytes(), d, mac));
		d[9] ^= 1;
		assertEquals(1, api.verifyMAC(APP, NODE, (byte) '3', (byte) '2', iv(), "0010".getBytes(), d, mac));
	}

	@Test
	public void chainedMacsOfBufferFileAndBlocksAgree() throws Exception {
		KeyTest.keptKey(NODE, (byte) '3');
		byte[] d = data(2500);
		byte[] mac = new byte[17], mac2 = new byte[17], mac3 = new byte[17];
		// This variant takes the length as an int; verifyMAC checks it with the same length as
		// four digits.
		assertEquals(0, api.generateMAC_new(APP, NODE, (byte) '3', (byte) '1', iv(), d.length, d, mac));
		assertEquals(0, api.verifyMAC(APP, NODE, (byte) '3', (byte) '1', iv(), "2500".getBytes(), d, mac));
		assertEquals(0, api.zxUMSGenMac(APP, NODE, (byte) '3', (byte) '1', iv(), d.length, d, mac2));
		assertEquals(new String(mac, 0, 16), new String(mac2, 0, 16));
		File f = File.createTempFile("mac", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), d);
		// The file MAC from offset 0 over the whole length matches the MAC of the buffer.
		assertEquals(0, api.zxGenFileMac(APP, NODE, (byte) '3', (byte) '1', iv(), f.getPath().getBytes(), 0, d.length, mac3));
		assertEquals(new String(mac, 0, 16), new String(mac3, 0, 16));
	}

	@Test
	public void macInputChecks() throws Exception {
		byte[] mac = new byte[17];
		// Option '3' returns 2353, and the non-decimal length "00A1" returns 2324.
		assertEquals(2353, api.generateMAC(APP, NODE, (byte) '3', (byte) '3', iv(), "0010".getBytes(), data(10), mac));
		assertEquals(2324, api.verifyMAC(APP, NODE, (byte) '3', (byte) '1', iv(), "00A1".getBytes(), data(10), mac));
	}

	@Test
	public void testMacProcess() throws Exception {
		assertEquals(0, api.TestMacProcess(APP, NODE, (byte) '1', (byte) '2', iv(), "0021".getBytes(), data(21)));
	}

	@Test
	public void resetMAKeyKeepsTheNewKey() throws Exception {
		byte[] elmkey = new byte[50], ezmkey = new byte[50], keycheck = new byte[17];
		assertEquals(0, api.genRanWKey(APP, NODE, (byte) '3', (byte) '2', (byte) '1', elmkey, ezmkey, keycheck));
		// genRanWKey returns the key without its 'X', so the LMK form is built by adding one to
		// the first 32 characters.
		byte[] lmkKey = ("X" + new String(elmkey, 0, 32)).getBytes();
		byte[] d = data(16), mac = new byte[17], outKey = new byte[50];
		assertEquals(0, api.generateMACByKey(APP, NODE, (byte) '3', lmkKey, (byte) '1', iv(), "0016".getBytes(), d, mac));
		// Takes the new key in ZMK form with 6 check characters, checks the MAC over d and returns
		// the key under the LMK, equal to lmkKey.
		assertEquals(0, api.resetMAKey(APP, NODE, (byte) '2', Arrays.copyOf(ezmkey, 32), Arrays.copyOf(keycheck, 6),
				(byte) '1', iv(), "0016".getBytes(), d, mac, (byte) '1', outKey));
		assertEquals(new String(lmkKey), new String(outKey, 0, 33));
		// Changes the first character whatever it holds, so the MAC no longer matches and the call
		// returns 1.
		mac[0] = mac[0] == 'A' ? (byte) 'B' : (byte) 'A';
		assertEquals(1, api.resetMAKey(APP, NODE, (byte) '2', Arrays.copyOf(ezmkey, 32), Arrays.copyOf(keycheck, 6),
				(byte) '1', iv(), "0016".getBytes(), d, mac, (byte) '1', outKey));
	}

	@Test
	public void plainKeyDataRoundTrip() throws Exception {
		byte[] key = "0123456789ABCDEFFEDCBA9876543210".getBytes();
		byte[] enc = new byte[32], dec = new byte[32];
		// 12 bytes of data are encrypted as 16, coming back as 32 hex characters.
		assertEquals(0, api.cryptDataPlainKey("0016".getBytes(), key, (byte) '0', "0012".getBytes(), "00112233445566778899AABB".getBytes(), enc));
		assertNotEquals("00112233445566778899AABB00000000", new String(enc));
		assertEquals(0, api.cryptDataPlainKey("0016".getBytes(), key, (byte) '1', "0016".getBytes(), enc, dec));
		// Decrypting all 16 bytes shows the data was padded with four zero bytes.
		assertEquals("00112233445566778899AABB00000000", new String(dec));
	}

	@Test
	public void storedKeyDataRoundTrip() throws Exception {
		byte[] d = data(24), enc = new byte[49], dec = new byte[49];
		byte[] iv = "1234567890ABCDEF".getBytes();
		for (byte opt : new byte[] { '0', '1' }) {
			// Encryption returns hex, 48 characters for 24 bytes, but decryption needs binary
			// input, hence str2Hex; the decrypted output is hex too.
			assertEquals(0, api.cryptData(APP, NODE, (byte) '9', (byte) '0', opt, iv, "0024".getBytes(), d, enc));
			byte[] encBin = new byte[24];
			DataConvert.str2Hex(enc, 48, encBin);
			assertEquals(0, api.cryptData(APP, NODE, (byte) '9', (byte) '1', opt, iv, "0024".getBytes(), encBin, dec));
			assertEquals(KeyTest.hex(d), new String(dec, 0, 48));
		}
		// cryptDataCipherKey pads the hex text with '0' to 8 bytes
		byte[] out = new byte[32], back = new byte[32];
		assertEquals(0, api.cryptDataCipherKey(APP, NODE, (byte) '0', "0013".getBytes(), "00112233445566778899AABBCC".getBytes(), out));
		assertEquals(0, api.cryptDataCipherKey(APP, NODE, (byte) '1', "0016".getBytes(), out, back));
		// 13 bytes come back as 16, padded with three zero bytes.
		assertEquals("00112233445566778899AABBCC000000", new String(back));
	}

	@Test
	public void keyUnderLmkDataRoundTripAndTranslation() throws Exception {
		byte[] k1 = KeyTest.keptKey(NODE, (byte) '3')[0].getBytes();
		byte[] k2 = KeyTest.keptKey(NODE, (byte) '4')[0].getBytes();
		byte[] iv = "1234567890ABCDEF".getBytes(), len = new byte[4];
		byte[] clear = "0102030405060708090A0B0C0D0E0F10".getBytes();
		byte[] e1 = new byte[32], e2 = new byte[32], back = new byte[32], trans = new byte[32];
		// Direction '0' encrypts and '1' decrypts; the length comes back as "0016".
		assertEquals(0, api.EncData("00A".getBytes(), k1, (byte) '0', (byte) '1', iv, "0016".getBytes(), clear, len, e1));
		assertEquals("0016", new String(len));
		assertEquals(0, api.EncData("00A".getBytes(), k1, (byte) '1', (byte) '1', iv, "0016".getBytes(), e1, len, back));
		assertArrayEquals(clear, back);
		assertEquals(0, api.EncData("00A".getBytes(), k2, (byte) '0', (byte) '0', iv, "0016".getBytes(), clear, len, e2));
		// Decrypts under k1 and re-encrypts under k2 in one call, giving what direct encryption
		// under k2 gave.
		assertEquals(0, api.transdncdata("00A".getBytes(), k1, (byte) '1', iv, "00A".getBytes(), k2, (byte) '0', iv,
				"0016".getBytes(), e1, len, trans));
		assertArrayEquals(e2, trans);
	}

	@Test
	public void bufferAndFileDecryptInChunks() throws Exception {
		byte[] clear = data(2504);
		byte[] encHex = new byte[2 * 2504 + 1];
		// 2504 bytes come back as hex, so the buffer holds twice that plus one.
		assertEquals(0, api.cryptData(APP, NODE, (byte) '9', (byte) '0', (byte) '0', iv(), "2504".getBytes(), clear, encHex));
		byte[] enc = new byte[2504];
		DataConvert.str2Hex(encHex, 2 * 2504, enc);
		byte[] out = new byte[2504], outLen = new byte[4];
		// Decrypts the binary ciphertext in one buffer call and returns the length 2504.
		assertEquals(0, api.zxUMSDecrypt(APP, NODE, (byte) '9', (byte) '1', (byte) '0', iv(), enc, enc.length, out, outLen));
		assertEquals("2504", new String(outLen));
		assertArrayEquals(clear, out);
		File in = File.createTempFile("enc", ".bin"), dec = File.createTempFile("dec", ".bin");
		in.deleteOnExit();
		dec.deleteOnExit();
		Files.write(in.toPath(), enc);
		// The file call writes its plain text to the second path, which must equal the original
		// bytes.
		assertEquals(0, api.zxDecryptFile(APP, NODE, (byte) '9', (byte) '1', (byte) '0', iv(), in.getPath().getBytes(),
				dec.getPath().getBytes()));
		assertArrayEquals(clear, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void rsaEncryptThenDecrypt() throws Exception {
		String[] rsa = KeyTest.rsaKey();
		byte[] outLen = new byte[4], enc = new byte[256], dec = new byte[256];
		// The public key length is the DER byte count, half its hex length, written as four
		// digits.
		byte[] pubLen = String.format("%04d", rsa[0].length() / 2).getBytes();
		assertEquals(0, api.encryptRSAPub(pubLen, rsa[0].getBytes(), (byte) '1', "0005".getBytes(), "48656C6C6F".getBytes(), outLen, enc));
		assertEquals("0128", new String(outLen));
		// The 128-byte ciphertext decrypts under the private key to 5 bytes, returned as 10 hex
		// characters.
		assertEquals(0, api.decryptRSAPri("1416".getBytes(), rsa[1].getBytes(), (byte) '1', "0128".getBytes(), enc, outLen, dec));
		assertEquals("0005", new String(outLen));
		assertEquals("48656C6C6F", new String(dec, 0, 10));
	}
}
