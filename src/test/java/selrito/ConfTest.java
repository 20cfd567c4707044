/*
 * Tests that configuration files load into the shared static ShareVar.HsmConf, that swapping main
 * and backup HSM addresses rewrites the file, the shared settings and a socket together, and the
 * random-number and hex conversion helpers. restore runs around every test and reloads
 * hsmapi.conf, because the settings are static and one test's values would otherwise leak into the
 * next.
 */
package selrito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfTest {

	/**
	 * Running this both before and after means each test starts from the default file and leaves
	 * it in place, even when the test pointed GetConf.confFilePath at a temp copy.
	 */
	@Before
	@After
	public void restore() {
		GetConf.confFilePath = "hsmapi.conf";
		new SecApi("hsmapi.conf", "log4j_wst_zx_csmp.properties");
	}

	/**
	 * Writes the given text to a temp file that is deleted when the JVM exits, so tests can point
	 * a constructor or GetConf.confFilePath at it.
	 */
	private File conf(String text) throws Exception {
		File f = File.createTempFile("hsmapi", ".conf");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void settingsLoadedByBothConstructors() throws Exception {
		File f = conf("PORT=7001\nCSMP=127.0.0.9\nCLNT=127.0.0.8\nTIMEOUT=5000\nERRLV=3\n"
				+ "HEADLEN=6\nTAILLEN=2\nLOGPATH=/tmp/x\n");
		// Clearing port means the 7001 asserted below can only come from reading the temp file.
		ShareVar.HsmConf.port = 0;
		new SecApi(f.getPath());
		assertEquals(7001, ShareVar.HsmConf.port);
		assertEquals("127.0.0.9", ShareVar.HsmConf.ip);
		// The file sets only CSMP, and both ip and bip come out as 127.0.0.9.
		assertEquals("127.0.0.9", ShareVar.HsmConf.bip);
		assertEquals("127.0.0.8", ShareVar.HsmConf.clientip);
		// The expected timeout is 1200 although the file gives TIMEOUT=5000.
		assertEquals(1200, ShareVar.HsmConf.timeout);
		assertEquals(3, ShareVar.HsmConf.errlv);
		assertEquals(6, ShareVar.HsmConf.headlen);
		assertEquals(2, ShareVar.HsmConf.taillen);
		assertEquals("/tmp/x", ShareVar.HsmConf.logpath);

		// loaded only while no configuration is loaded yet
		new SecApi("hsmapi.conf");
		assertEquals(7001, ShareVar.HsmConf.port);
		// the two-file constructor always reads
		new SecApi("hsmapi.conf", "log4j_wst_zx_csmp.properties");
		assertEquals("127.0.0.1", ShareVar.HsmConf.ip);
		assertEquals(4, ShareVar.HsmConf.headlen);
	}

	@Test
	public void switchMainAndBackIP() throws Exception {
		// The swap rewrites the file it reads, so it works on a temp copy of hsmapi.conf and
		// leaves the default file untouched.
		File f = conf(new String(Files.readAllBytes(new File("hsmapi.conf").toPath()), "UTF-8"));
		GetConf.confFilePath = f.getPath();
		SecSocket socket = new SecSocket();
		assertEquals("127.0.0.1", socket.getServerAddress());

		GetConf.SwitchMainAndBackIP(socket);
		assertSwitched(f, "127.0.0.2", "127.0.0.1", socket);
		GetConf.SwitchMainAndBackIP(socket);
		assertSwitched(f, "127.0.0.1", "127.0.0.2", socket);
	}

	/**
	 * Main and backup must agree in all three places: the file's MAIN_HSM and BACK_HSM, the shared
	 * ip and bip, and the socket's current server address.
	 */
	private void assertSwitched(File f, String main, String back, SecSocket socket) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		assertEquals(main, p.getProperty("MAIN_HSM"));
		assertEquals(back, p.getProperty("BACK_HSM"));
		assertEquals(main, ShareVar.HsmConf.ip);
		assertEquals(back, ShareVar.HsmConf.bip);
		assertEquals(main, socket.getServerAddress());
	}

	@Test
	public void generateRandomNumber() throws Exception {
		SecApi api = StandIn.api();
		// 20 random bytes come back as hex text, two characters per byte, so each buffer holds 40.
		byte[] r1 = new byte[40];
		byte[] r2 = new byte[40];
		assertEquals(0, api.generateRandomNumber(20, r1));
		assertEquals(0, api.generateRandomNumber(20, r2));
		assertTrue(new String(r1).matches("[0-9A-F]{40}"));
		assertNotEquals(new String(r1), new String(r2));
		// The 600-byte buffer is large enough for 300 bytes as hex, yet the call returns 2402 for
		// that count.
		assertEquals(2402, api.generateRandomNumber(300, new byte[600]));
	}

	@Test
	public void dataConvert() {
		// These four bytes must come out as the upper-case text "001FA5FF", two digits per byte.
		byte[] bin = { 0x00, 0x1F, (byte) 0xA5, (byte) 0xFF };
		byte[] text = new byte[8];
		assertEquals(0, DataConvert.hex2Str(bin, 4, text));
		assertEquals("001FA5FF", new String(text));
		byte[] back = new byte[4];
		// Lower-case digits are accepted, and 8 characters give 4 bytes.
		assertEquals(0, DataConvert.str2Hex("001fa5FF".getBytes(), 8, back));
		assertArrayEquals(bin, back);
		// An odd length (3) and a non-hex digit ('G') both return -1.
		assertEquals(-1, DataConvert.str2Hex("001".getBytes(), 3, back));
		assertEquals(-1, DataConvert.str2Hex("00G1".getBytes(), 4, back));
	}
}
