/*
 * Stand-in for the hardware security module (HSM) that selrito.SecApi talks to over TCP.
 * The HSM is a device and is not rebuilt: this JDK-only file answers each command on loopback
 * in the layout the client writes and parses, computed from the request with real crypto
 * (javax.crypto, java.security) under a fixed stand-in LMK, with a key store held in memory.
 * Run: java stubs/HsmStub.java [hsmapi.conf]
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HsmStub {
	/** the stand-in LMK, a double-length 3DES key */
	static final byte[] LMK = bin("0123456789ABCDEFFEDCBA9876543210");
	/** error codes: verification failed, malformed field, PIN block not valid, unknown command */
	static final String VERIFY = "01", BAD = "15", BAD_PIN = "20", UNKNOWN = "68";
	/** clear keys by token: nodeid + appid + key type name */
	static final Map<String, byte[]> STORE = new ConcurrentHashMap<String, byte[]>();
	static final SecureRandom RND = new SecureRandom();
	static int head, tail;

	public static void main(String[] args) throws IOException {
		Properties conf = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "hsmapi.conf");
		conf.load(in);
		in.close();
		head = Integer.parseInt(conf.getProperty("HEADLEN").trim());
		tail = Integer.parseInt(conf.getProperty("TAILLEN").trim());
		int port = Integer.parseInt(conf.getProperty("PORT").trim());
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("stand-in HSM listening on " + server.getLocalSocketAddress());
		while (true) {
			final Socket s = server.accept();
			new Thread(new Runnable() {
				public void run() {
					serve(s);
				}
			}).start();
		}
	}

	/** answers request after request on one connection until the client closes it */
	static void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] req = new byte[in.readUnsignedShort()];
				in.readFully(req);
				String body = new String(req, head, req.length - head - tail, StandardCharsets.ISO_8859_1);
				String rsp = answer(body);
				int len = head + rsp.length() + tail;
				if (len + 2 == 1460) {
					len++; // the client reads again after exactly 1460 bytes
				}
				byte[] frame = new byte[len + 2];
				frame[0] = (byte) (len >> 8);
				frame[1] = (byte) len;
				System.arraycopy(req, 0, frame, 2, head);
				System.arraycopy(rsp.getBytes(StandardCharsets.ISO_8859_1), 0, frame, 2 + head, rsp.length());
				for (int i = 2 + head + rsp.length(); i < frame.length; i++) {
					frame[i] = 'B';
				}
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** a reply that carries only an error code */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code) {
			this.code = code;
		}
	}

	/** response code, error code and data for one request body */
	static String answer(String body) {
		String cmd = body.length() < 2 ? "??" : body.substring(0, 2);
		String rsp = cmd.charAt(0) + "" + (char) (cmd.charAt(1) + 1);
		try {
			return rsp + "00" + command(cmd, new In(body, 2));
		} catch (Fail f) {
			return rsp + f.code;
		} catch (Exception e) {
			return rsp + BAD;
		}
	}

	static String command(String cmd, In in) throws Exception {
		if ("XS".equals(cmd)) { // random number of the asked length in bytes
			int n = in.dec(3);
			if (n > 256) {
				throw new Fail(BAD);
			}
			in.end();
			return hex(random(n));
		}
		if ("FI".equals(cmd) || "IA".equals(cmd)) { // random work key under the node's ZMK and the LMK
			in.s("FI".equals(cmd) ? 2 : 1);
			byte[] zmk = new Token(in).key();
			String scheme = in.s(4);
			int n = scheme.equals(";ZZ0") ? 8 : scheme.equals(";XX0") ? 16 : scheme.equals(";YY0") ? 24 : 0;
			in.end();
			if (n == 0) {
				throw new Fail(BAD);
			}
			byte[] key = random(n);
			return wrap(zmk, key) + wrap(LMK, key) + check(key);
		}
		if ("WK".equals(cmd)) { // keep the key under the LMK that a token of kind 0x02 or 0x03 carries
			in.zero();
			Token t = new Token(in);
			in.end();
			byte[] key = unwrap(LMK, t.text(37, 50));
			String chk = t.text(87, 17);
			if (t.t[0] != 2 && t.t[0] != 3) {
				throw new Fail(BAD);
			}
			if (chk.length() > 0 && !check(key).equalsIgnoreCase(chk)) {
				throw new Fail(VERIFY);
			}
			STORE.put(t.id, key);
			return "";
		}
		if ("A6".equals(cmd)) { // key under a ZMK to the LMK
			in.s(3);
			if (in.peek() != 0) { // ZMK and key given
				byte[] zmk = unwrap(LMK, in.key());
				return x33(LMK, unwrap(zmk, in.key()), in);
			}
			in.zero();
			byte[] zmk = new Token(in).key();
			String rest = in.rest();
			if (rest.length() < 8 || rest.charAt(rest.length() - 7) != ';') { // key given, node's ZMK
				in.p -= rest.length();
				return x33(LMK, unwrap(zmk, in.key()), in);
			}
			byte[] key = unwrap(zmk, rest.substring(0, rest.length() - 8));
			if (!check(key).startsWith(rest.substring(rest.length() - 6))) {
				throw new Fail(VERIFY);
			}
			return wrap(LMK, key) + check(key);
		}
		if ("A8".equals(cmd)) { // key under the LMK to a ZMK
			in.s(3);
			if (in.peek() != 0) { // ZMK and key given
				byte[] zmk = unwrap(LMK, in.key());
				return x33(zmk, unwrap(LMK, in.key()), in);
			}
			in.zero();
			byte[] zmk = new Token(in).key();
			if (in.peek() != 0) { // key given, node's ZMK
				return x33(zmk, unwrap(LMK, in.key()), in);
			}
			in.zero();
			byte[] key = new Token(in).key();
			in.s(1);
			in.end();
			return wrap(zmk, key) + check(key);
		}
		if ("RI".equals(cmd)) { // key derived from a root key (the node's KMC, or given) and the key data
			in.s(4);
			byte[] root;
			if (in.peek() == 0) {
				in.zero();
				root = new Token(in).key();
			} else {
				root = unwrap(LMK, in.s(33));
			}
			in.s(1);
			String rest = in.rest(); // key data, output key type "00A", 'X'
			byte[] key = root;
			for (int i = 0; i < rest.length() - 4; i += 16) {
				byte[] d = Arrays.copyOf(bin(rest.substring(i, Math.min(i + 16, rest.length() - 4))), 8);
				byte[] nd = new byte[8];
				for (int j = 0; j < 8; j++) {
					nd[j] = (byte) ~d[j];
				}
				key = cat(ede(key, d, true, null), ede(key, nd, true, null));
			}
			if (key == root) {
				throw new Fail(BAD);
			}
			return x33(LMK, key, null);
		}
		if ("RM".equals(cmd)) { // session key: the session data under the key, CBC with the IV
			in.s(3);
			byte[] key = unwrap(LMK, in.s(33));
			in.s(1);
			byte[] data = bin(in.s(32));
			return x33(LMK, ede(key, data, true, bin(in.s(16))), null);
		}
		if ("EI".equals(cmd)) { // RSA key pair: public key DER, private key (PKCS#8) under the LMK in 1416 bytes
			in.s(1);
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(in.dec(4), RND);
			in.s(2);
			in.end();
			KeyPair kp = g.generateKeyPair();
			byte[] p8 = kp.getPrivate().getEncoded();
			byte[] blob = new byte[1416];
			blob[0] = (byte) (p8.length >> 8);
			blob[1] = (byte) p8.length;
			System.arraycopy(p8, 0, blob, 2, p8.length);
			return latin(kp.getPublic().getEncoded()) + "1416" + latin(ede(LMK, blob, true, null));
		}
		if ("GS".equals(cmd)) { // ZMK under an RSA public key, decrypted and brought under the LMK
			char pad = in.s(1).charAt(0);
			in.s(2);
			int n = in.dec(1) * 8;
			if (in.s(1).equals("1")) {
				in.s(16);
			}
			PrivateKey pk = privateKey(in.s(2 * in.dec(4)));
			byte[] r = rsa(pad, Cipher.DECRYPT_MODE, pk, bin(in.s(2 * in.dec(4))));
			in.end();
			if (n < 8 || n > 24) {
				throw new Fail(BAD);
			}
			byte[] zmk = Arrays.copyOfRange(r, r.length - n, r.length);
			String text = wrap(LMK, zmk);
			return text + text.substring(text.length() - 2 * n) + check(zmk);
		}
		if ("X0".equals(cmd)) { // clear random DES key of 8, 16 or 24 bytes
			int n = in.s(5).equals("00091") ? in.dec(4) : 0;
			in.end();
			if (n != 8 && n != 16 && n != 24) {
				throw new Fail(BAD);
			}
			return "0" + hex(random(n));
		}
		if ("MS".equals(cmd)) { // MAC of the data
			return macOf(in, 16);
		}
		if ("Z6".equals(cmd)) { // MAC verification: the first 8 characters of the MAC
			String given = in.s(8);
			if (!macOf(in, 16).startsWith(given.toUpperCase())) {
				throw new Fail(VERIFY);
			}
			return "";
		}
		if ("MU".equals(cmd)) { // MAC of one block of a chain: block flag, '1', mode, '1', ...
			return macOf(in, 10);
		}
		if ("RK".equals(cmd)) { // MAC with a key under the LMK
			in.s(3);
			byte[] key = unwrap(LMK, in.s(33));
			in.s(1);
			char mode = in.s(1).charAt(0);
			String iv = in.s(16);
			in.s(1);
			byte[] data = bin(in.s(2 * in.dec(4)));
			in.end();
			return mac(key, iv, data, mode);
		}
		if ("B6".equals(cmd)) { // encrypt ('0') or decrypt ('1') with a clear key, ECB
			char op = in.s(1).charAt(0);
			byte[] key = bin(in.s(2 * in.dec(4)));
			byte[] data = bin(in.s(2 * in.dec(4)));
			in.s(1);
			in.end();
			return hex(crypt(key, op, null, data));
		}
		if ("B8".equals(cmd)) { // encrypt ('0') or decrypt ('1') with a stored key or one under the LMK, ECB or CBC
			in.s(3);
			byte[] key;
			if (in.peek() == 0) {
				in.zero();
				key = new Token(in).key();
			} else {
				key = unwrap(LMK, in.key());
			}
			char op = in.s(1).charAt(0);
			byte[] iv = in.s(1).equals("1") ? bin(in.s(16)) : null;
			byte[] out = crypt(key, op, iv, bin(in.s(2 * in.dec(4))));
			in.end();
			return lenHex(out);
		}
		if ("VS".equals(cmd)) { // decrypt under one key under the LMK, encrypt under another
			in.s(3);
			byte[] dk = unwrap(LMK, in.s(33));
			byte[] div = in.s(1).equals("1") ? bin(in.s(16)) : null;
			in.s(3);
			byte[] ek = unwrap(LMK, in.s(33));
			byte[] eiv = in.s(1).equals("1") ? bin(in.s(16)) : null;
			byte[] out = crypt(ek, '0', eiv, crypt(dk, '1', div, bin(in.s(2 * in.dec(4)))));
			in.end();
			return lenHex(out);
		}
		if ("GO".equals(cmd) || "GQ".equals(cmd)) { // RSA with a public key (DER) or the private key under the LMK
			char pad = in.s(1).charAt(0);
			java.security.Key key;
			if ("GO".equals(cmd)) {
				key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bin(in.s(2 * in.dec(4)))));
			} else {
				in.s(2);
				key = privateKey(in.s(2 * in.dec(4)));
			}
			byte[] out = rsa(pad, "GO".equals(cmd) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, bin(in.s(2 * in.dec(4))));
			in.end();
			return lenHex(out);
		}
		if ("JA".equals(cmd) || "BA".equals(cmd)) { // random PIN, or the clear PIN given, under the LMK
			String pin;
			if ("JA".equals(cmd)) {
				in.s(12);
				pin = digits(in.dec(2));
			} else {
				pin = in.s(7).replaceAll("F+$", "");
				in.s(12);
			}
			in.zero();
			new Token(in);
			in.end();
			return lmkPin(pin);
		}
		if ("JG".equals(cmd)) { // PIN under the LMK to a PIN block under the node's PIK
			boolean ibm = in.peek() != 0;
			if (!ibm) {
				in.zero();
			}
			byte[] pik = new Token(in).key();
			in.s(2);
			String rest = in.rest();
			String acc = ibm || rest.length() >= 17 ? rest.substring(0, 12) : "";
			return pinBlock(pik, clearPin(rest.substring(acc.length())), acc);
		}
		if ("XC".equals(cmd)) { // PIN block from one node's PIK and format to another's
			in.zero();
			byte[] k1 = new Token(in).key();
			in.zero();
			byte[] k2 = new Token(in).key();
			in.s(2);
			String block = in.s(16);
			String ifmt = in.s(2), ofmt = in.s(2);
			String iacc = in.s(accLen(ifmt, 10)), oacc = in.s(accLen(ofmt, 12));
			in.end();
			String pin = pinOf(k1, block, iacc);
			return String.format("%02d", pin.length()) + pinBlock(k2, pin, oacc);
		}
		if ("Z8".equals(cmd)) { // the PIN of a block under key 1 against the stored block under key 2
			String db = in.s(16);
			in.zero();
			byte[] k1 = new Token(in).key();
			in.zero();
			byte[] k2 = new Token(in).key();
			in.s(2);
			String block = in.s(16);
			String fmt = in.s(2);
			in.s(2);
			String iacc = fmt.charAt(1) == '1' ? in.s(12) : "";
			String dacc = in.s(12);
			in.end();
			if (!pinOf(k1, block, iacc).equals(pinOf(k2, db, dacc))) {
				throw new Fail(VERIFY);
			}
			return "";
		}
		if ("CW".equals(cmd) || "CY".equals(cmd)) { // Visa CVV with the node's CVK: generate, or verify
			byte[] cvk = new Token(in).key();
			String given = "CY".equals(cmd) ? in.s(3) : null;
			String rest = in.rest();
			int semi = rest.indexOf(';');
			if (semi < 0 || rest.length() != semi + 9) {
				throw new Fail(BAD);
			}
			String cvv = cvv(cvk, rest.substring(0, semi) + rest.substring(semi + 1, semi + 8));
			if (given == null) {
				return cvv;
			}
			if (!cvv.equals(given)) {
				throw new Fail(VERIFY);
			}
			return "";
		}
		if ("JE".equals(cmd)) { // PIN block under the PIK to the PIN under the LMK
			byte[] pik = new Token(in).key();
			in.s(2);
			String acc = in.s(12);
			String block = in.s(16);
			in.end();
			return lmkPin(pinOf(pik, block, acc));
		}
		if ("DE".equals(cmd) || "EE".equals(cmd)) { // IBM 3624: offset of a PIN, or the PIN of an offset
			byte[] pvk = new Token(in).key();
			String pin = "DE".equals(cmd) ? clearPin(in.s(7)) : null;
			String offset = pin == null ? in.s(12) : null;
			int n = in.dec(2);
			String nat = natural(pvk, in.s(12), in);
			in.end();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				int d = nat.charAt(i) - '0';
				sb.append(pin != null ? (pin.charAt(i) - '0' - d + 10) % 10 : (d + offset.charAt(i) - '0') % 10);
			}
			return pin != null ? (sb + "FFFFFFFFFFFF").substring(0, 12) : lmkPin(sb.toString());
		}
		if ("EA".equals(cmd)) { // IBM 3624: the PIN of a block against the offset
			byte[] pvk = new Token(in).key();
			new Token(in);
			in.s(2);
			String block = in.s(16);
			in.s(2);
			String acc = in.s(12);
			String pin = pinOf(pvk, block, acc);
			String nat = natural(pvk, acc, in);
			String offset = in.s(12);
			in.end();
			for (int i = 0; i < pin.length(); i++) {
				if ((nat.charAt(i) - '0' + offset.charAt(i) - '0') % 10 != pin.charAt(i) - '0') {
					throw new Fail(VERIFY);
				}
			}
			return "";
		}
		if ("JI".equals(cmd)) { // hash of the PIN of a block: MD5 ('1') or SHA-1 ('2')
			in.zero();
			byte[] pik = new Token(in).key();
			String block = in.s(16);
			in.s(2);
			char flag = in.s(1).charAt(0);
			String acc = in.rest();
			String pin = pinOf(pik, block, acc.substring(Math.max(0, acc.length() - 12)));
			if (flag != '1' && flag != '2') {
				throw new Fail(BAD);
			}
			return hex(MessageDigest.getInstance(flag == '1' ? "MD5" : "SHA-1").digest(pin.getBytes(StandardCharsets.ISO_8859_1)));
		}
		if ("BG".equals(cmd) || "BI".equals(cmd) || "BK".equals(cmd) || "BM".equals(cmd)) { // long PINs under the node's PIK
			in.zero();
			byte[] pik = new Token(in).key();
			String r;
			if ("BG".equals(cmd) && in.s(1).equals("0")) { // clear PIN in
				r = longBlock(pik, in.rest());
			} else if ("BG".equals(cmd)) { // the block's 24 binary bytes, then 24 that carry nothing
				String pin = longPin(pik, in.s(24).getBytes(StandardCharsets.ISO_8859_1));
				in.s(24);
				r = String.format("%02d", pin.length()) + pin;
			} else if ("BI".equals(cmd)) { // to another node's PIK
				in.zero();
				byte[] pik2 = new Token(in).key();
				r = longBlock(pik2, longPin(pik, bin(in.s(48))));
			} else if ("BK".equals(cmd)) { // random PIN of the asked length
				r = longBlock(pik, digits(in.dec(2)));
			} else { // hash of the PIN
				String pin = longPin(pik, bin(in.s(48)));
				r = hex(digest(in.s(2).charAt(1), pin));
			}
			in.end();
			return r;
		}
		if ("GM".equals(cmd)) { // hash of a clear PIN, binary
			char type = in.s(2).charAt(1);
			String pin = in.s(in.dec(5));
			in.end();
			return latin(digest(type, pin));
		}
		if ("VE".equals(cmd) || "VM".equals(cmd) || "VG".equals(cmd) || "VI".equals(cmd) || "VK".equals(cmd)) { // EMV
			char type = "VI".equals(cmd) ? in.s(1).charAt(0) : 0;
			in.s(1);
			char mode = "VM".equals(cmd) || "VI".equals(cmd) ? in.s(1).charAt(0) : 0;
			in.s(3);
			in.zero();
			byte[] mk = new Token(in).key();
			String r = in.rest();
			if ("VI".equals(cmd)) { // card factor, session factor, length, IV (mode '1'), data: encrypt with the session key
				int k = lenAt(r, 16, mode == '1' ? 16 : 0);
				byte[] sk = sessionKey(mk, r.substring(0, 16), r.substring(16, k));
				byte[] iv = mode == '1' ? bin(r.substring(k + 4, k + 20)) : null;
				byte[] data = bin(r.substring(k + 4 + (iv == null ? 0 : 16)));
				byte[] out = crypt(sk, '0', iv, data.length % 8 == 0 ? data : Arrays.copyOf(cat(data, new byte[] { (byte) 0x80 }), (data.length + 8) / 8 * 8));
				return lenHex(out);
			}
			if ("VK".equals(cmd)) { // card factor, session factor, length, data: MAC with the session key
				int k = lenAt(r, 16, 0);
				return emvMac(sessionKey(mk, r.substring(0, 16), r.substring(16, k)), r.substring(k + 4));
			}
			// card factor, session factor, ARQC, then length and data (VE; VM mode '0', '1'), then ARC (VG; VM mode '1', '2')
			boolean verify = "VE".equals(cmd) || mode == '0' || mode == '1';
			int arc = "VG".equals(cmd) || mode == '1' || mode == '2' ? 4 : 0;
			int k = verify ? lenAt(r, 32, arc) : r.length() - arc;
			byte[] sk = sessionKey(mk, r.substring(0, 16), r.substring(16, k - 16));
			String arqc = r.substring(k - 16, k);
			if (verify && !emvMac(sk, r.substring(k + 4, r.length() - arc)).equalsIgnoreCase(arqc)) {
				throw new Fail(VERIFY);
			}
			if (arc == 0) {
				return "";
			}
			return hex(ede(sk, xor(bin(arqc), Arrays.copyOf(bin(r.substring(r.length() - 4)), 8)), true, null));
		}
		if ("VW".equals(cmd)) { // PIN block under the PIK to the card's PIN block under the ENC session key
			in.zero();
			byte[] pik = new Token(in).key();
			in.zero();
			byte[] mk = new Token(in).key();
			in.s(3);
			String r = in.rest(); // card factor, session factor, PIN block, format, account
			String pin = pinOf(pik, r.substring(r.length() - 30, r.length() - 14), r.substring(r.length() - 12));
			String card = "08" + ("2" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16) + "80000000000000";
			return hex(ede(sessionKey(mk, r.substring(0, 16), r.substring(16, r.length() - 30)), bin(card), true, null));
		}
		if ("XU".equals(cmd)) { // hash of the PIN of a block: net-bank hash ('3') or hash with a salt ('1', '2')
			in.zero();
			byte[] pik = new Token(in).key();
			String fmt = in.s(2);
			String pin;
			if (fmt.equals("09")) {
				pin = longPin(pik, bin(in.s(48)));
			} else {
				String block = in.s(16);
				pin = pinOf(pik, block, in.s(fmt.charAt(1) == '1' || fmt.charAt(1) == '4' ? 12 : 0));
			}
			byte[] h;
			if (in.peek() == '3') { // plain equivalent of the vendor's net-bank hash: SHA-1 of the PIN and the random factor
				in.s(1);
				if (pin.length() > in.dec(2)) {
					throw new Fail(BAD);
				}
				in.s(4);
				h = digest('1', pin + in.s(6));
			} else {
				char alg = in.s(1).charAt(0);
				h = digest(alg, in.s(in.dec(4)) + pin);
			}
			in.end();
			return String.format("%02d", h.length) + hex(h);
		}
		throw new Fail(UNKNOWN);
	}

	/** SHA-1 ('1') or MD5 ('2') */
	static byte[] digest(char type, String text) throws Exception {
		if (type != '1' && type != '2') {
			throw new Fail(BAD);
		}
		return MessageDigest.getInstance(type == '1' ? "SHA-1" : "MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** long PIN block, a plain equivalent of the vendor's: 2 length digits, the PIN, 'F' to 48 nibbles, under the PIK (CBC, zero IV) */
	static String longBlock(byte[] pik, String pin) {
		if (!pin.matches("\\d{6,20}")) {
			throw new Fail(BAD);
		}
		return hex(ede(pik, bin((String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").substring(0, 48)), true, new byte[8]));
	}

	static String longPin(byte[] pik, byte[] block) {
		String f = hex(ede(pik, block, false, new byte[8]));
		int n = f.substring(0, 2).matches("\\d\\d") ? Integer.parseInt(f.substring(0, 2)) : 0;
		if (n < 6 || n > 20 || !f.substring(2).matches("\\d{" + n + "}F*")) {
			throw new Fail(BAD_PIN);
		}
		return f.substring(2, 2 + n);
	}

	/** where "dec4 n, then 2n characters (and extra ones)" starts in r, from position from on */
	static int lenAt(String r, int from, int extra) {
		for (int k = from; k + 4 <= r.length(); k++) {
			String d = r.substring(k, k + 4);
			if (d.matches("\\d{4}") && r.length() - k - 4 - extra == 2 * Integer.parseInt(d)) {
				return k;
			}
		}
		throw new Fail(BAD);
	}

	/**
	 * EMV session key: the card key from the master key and the card factor (8 bytes and their complement under the master
	 * key), then the session factor with F0 and 0F in its third byte under the card key
	 */
	static byte[] sessionKey(byte[] mk, String cardFactor, String sessionFactor) {
		byte[] d = Arrays.copyOf(bin(cardFactor), 8);
		byte[] card = cat(ede(mk, d, true, null), ede(mk, xor(d, bin("FFFFFFFFFFFFFFFF")), true, null));
		byte[] a = Arrays.copyOf(bin(sessionFactor), 8), b = a.clone();
		a[2] = (byte) 0xF0;
		b[2] = 0x0F;
		return cat(ede(card, a, true, null), ede(card, b, true, null));
	}

	/** ARQC and EMV MAC: the data with 80 and zeros to 8 bytes, CBC from a zero IV under the session key */
	static String emvMac(byte[] sk, String data) {
		return mac(sk, "0000000000000000", cat(bin(data), new byte[] { (byte) 0x80 }), '0');
	}

	/** digits added to a PIN under the LMK, from the LMK's encryption of a fixed block */
	static final byte[] PIN_PAD = ede(LMK, "PIN UNDR".getBytes(StandardCharsets.ISO_8859_1), true, null);

	/** a PIN under the LMK: its length in one hex digit, then each digit shifted by the pad */
	static String lmkPin(String pin) {
		if (!pin.matches("\\d{4,12}")) {
			throw new Fail(BAD);
		}
		StringBuilder sb = new StringBuilder(Integer.toHexString(pin.length()).toUpperCase());
		for (int i = 0; i < pin.length(); i++) {
			sb.append((pin.charAt(i) - '0' + (PIN_PAD[i % 8] & 0xFF)) % 10);
		}
		return sb.toString();
	}

	static String clearPin(String text) {
		int n = Character.digit(text.charAt(0), 16);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append((text.charAt(1 + i) - '0' + 10 * 26 - (PIN_PAD[i % 8] & 0xFF)) % 10);
		}
		return sb.toString();
	}

	/** ISO 9564 format 0 (every format code is read so) with the account digits the request carries, '0'-padded to 12 */
	static String pinBlock(byte[] pik, String pin, String acc) {
		String field = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		return hex(ede(pik, xor(bin(field), pan(acc)), true, null));
	}

	static String pinOf(byte[] pik, String block, String acc) {
		String field = hex(xor(ede(pik, bin(block), false, null), pan(acc)));
		int n = Character.digit(field.charAt(1), 16);
		if (field.charAt(0) != '0' || n < 4 || n > 12 || !field.substring(2).matches("\\d{" + n + "}F*")) {
			throw new Fail(BAD_PIN);
		}
		return field.substring(2, 2 + n);
	}

	static byte[] pan(String acc) {
		return bin(("0000" + acc + "000000000000").substring(0, 16));
	}

	static byte[] xor(byte[] a, byte[] b) {
		byte[] r = a.clone();
		for (int i = 0; i < r.length; i++) {
			r[i] ^= b[i];
		}
		return r;
	}

	/** account characters carried for a PIN block format: none, 12, or (format 2) as the layout gives */
	static int accLen(String fmt, int two) {
		char f = fmt.charAt(1);
		return f == '1' || f == '4' || f == '5' ? 12 : f == '2' ? two : 0;
	}

	/** Visa CVV: account, expiry and service code padded to 32 digits, under key A, XOR, under A-B, decimalised */
	static String cvv(byte[] cvk, String data) {
		byte[] d = bin((data + "00000000000000000000000000000000").substring(0, 32));
		byte[] r = ede(cvk, xor(ede(Arrays.copyOf(cvk, 8), Arrays.copyOf(d, 8), true, null), Arrays.copyOfRange(d, 8, 16)), true, null);
		String h = hex(r);
		return (h.replaceAll("[A-F]", "") + h.replaceAll("[0-9]", "").replace('A', '0').replace('B', '1').replace('C', '2')
				.replace('D', '3').replace('E', '4').replace('F', '5')).substring(0, 3);
	}

	/**
	 * IBM 3624 natural PIN from the account and the request: decimalisation table (16 digits, or 'K' + 3 naming a stored
	 * table: the default one), validation data (12; with the last 4 account digits, non-hex characters read as 'F')
	 * under the PIN key, decimalised
	 */
	static String natural(byte[] pvk, String acc, In in) {
		String table = in.s(in.peek() == 'K' ? 4 : 16);
		String valid = (in.s(12) + acc.substring(8)).replaceAll("[^0-9A-F]", "F");
		if (table.charAt(0) == 'K') {
			table = "0123456789012345";
		}
		if (!table.matches("\\d{16}")) {
			throw new Fail(BAD);
		}
		String h = hex(ede(pvk, bin(valid), true, null));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(table.charAt(Character.digit(h.charAt(i), 16)));
		}
		return sb.toString();
	}

	/** MS, MU and Z6 after the command: two characters, mode, '1', the key (stored or given), IV, length, data */
	static String macOf(In in, int radix) {
		in.s(2);
		char mode = in.s(1).charAt(0);
		in.s(1);
		byte[] key = null;
		if (in.peek() == 0) {
			in.zero();
			key = new Token(in).key();
		} else {
			key = unwrap(LMK, in.key());
		}
		String iv = in.s(16);
		byte[] data = bin(in.s(2 * Integer.parseInt(in.s(4), radix)));
		if (in.p < in.b.length()) { // a key given is followed by a token that is not used
			in.zero();
			new Token(in);
		}
		in.end();
		return mac(key, iv, data, mode);
	}

	/** MAC of the data padded with zeros to 8 bytes: CBC from the IV ('0'), or all blocks XORed with the IV, then encrypted ('1') */
	static String mac(byte[] key, String iv, byte[] data, char mode) {
		if (mode != '0' && mode != '1') {
			throw new Fail(BAD);
		}
		byte[] x = bin(iv);
		byte[] d = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		for (int i = 0; i < d.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				x[j] ^= d[i + j];
			}
			if (mode == '0') {
				x = ede(key, x, true, null);
			}
		}
		return hex(mode == '0' ? x : ede(key, x, true, null));
	}

	/** encrypt ('0') or decrypt ('1') */
	static byte[] crypt(byte[] key, char op, byte[] iv, byte[] data) {
		if (op != '0' && op != '1') {
			throw new Fail(BAD);
		}
		return ede(key, data, op == '0', iv);
	}

	/** a derived or translated key in the 33-character form, then its check value; a single key is doubled */
	static String x33(byte[] kek, byte[] key, In in) {
		if (in != null) {
			in.s(1); // output key scheme 'X'
			in.end();
		}
		if (key.length == 8) {
			key = cat(key, key);
		}
		if (key.length != 16) {
			throw new Fail(BAD);
		}
		return wrap(kek, key) + check(key);
	}

	/** RSA without padding ('0') or with PKCS#1 v1.5 padding ('1') */
	static byte[] rsa(char pad, int mode, java.security.Key key, byte[] data) throws Exception {
		if (pad != '0' && pad != '1') {
			throw new Fail(BAD);
		}
		Cipher c = Cipher.getInstance(pad == '0' ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
		c.init(mode, key);
		return c.doFinal(data);
	}

	/** the private key that EI gave out under the LMK */
	static PrivateKey privateKey(String text) throws Exception {
		byte[] blob = ede(LMK, bin(text), false, null);
		int n = (blob[0] & 0xFF) << 8 | blob[1] & 0xFF;
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Arrays.copyOfRange(blob, 2, 2 + n)));
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String latin(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** reads the fields of a request body in order */
	static class In {
		final String b;
		int p;

		In(String b, int p) {
			this.b = b;
			this.p = p;
		}

		String s(int n) {
			String r = b.substring(p, p + n);
			p += n;
			return r;
		}

		String rest() {
			return s(b.length() - p);
		}

		char peek() {
			return b.charAt(p);
		}

		/** n decimal digits */
		int dec(int n) {
			String d = s(n);
			if (!d.matches("\\d+")) {
				throw new Fail(BAD);
			}
			return Integer.parseInt(d);
		}

		void zero() {
			if (s(1).charAt(0) != 0) {
				throw new Fail(BAD);
			}
		}

		/** a key text with its scheme: 'X' + 32, 'Y' + 48, 'Z' + 16 or 16 hex */
		String key() {
			char c = peek();
			return s(c == 'X' ? 33 : c == 'Y' ? 49 : c == 'Z' ? 17 : 16);
		}

		void end() {
			if (p != b.length()) {
				throw new Fail(BAD);
			}
		}
	}

	/** a key token of 224 hex characters: kind 0x01 reads the store, 0x02 and 0x03 carry a key to keep */
	static class Token {
		final byte[] t;
		final String id;

		Token(In in) {
			t = bin(in.s(224));
			id = new String(t, 1, 28, StandardCharsets.ISO_8859_1);
		}

		/** the stored key, made at random on first read */
		byte[] key() {
			byte[] k = STORE.get(id);
			if (k == null) {
				STORE.putIfAbsent(id, random(16));
				k = STORE.get(id);
			}
			return k;
		}

		/** the key text (under the LMK) and check value that a saving token carries */
		String text(int from, int len) {
			return new String(t, from, len, StandardCharsets.ISO_8859_1).replace("\0", "");
		}
	}

	/** 3DES with a single, double or triple length key; ECB without an IV, else CBC */
	static byte[] ede(byte[] key, byte[] data, boolean encrypt, byte[] iv) {
		if (key.length != 8 && key.length != 16 && key.length != 24) {
			throw new Fail(BAD);
		}
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) {
			k[i] = key[key.length == 16 ? i % 16 : i % key.length];
		}
		try {
			Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
			SecretKeySpec ks = new SecretKeySpec(k, "DESede");
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (iv == null) {
				c.init(mode, ks);
			} else {
				c.init(mode, ks, new IvParameterSpec(iv));
			}
			return c.doFinal(data);
		} catch (java.security.GeneralSecurityException e) {
			throw new Fail(BAD);
		}
	}

	/** key check value: the key's encryption of eight zero bytes */
	static String check(byte[] key) {
		return hex(ede(key, new byte[8], true, null));
	}

	/** a key in text form under another key: 16 hex, 'X' + 32 or 'Y' + 48 */
	static String wrap(byte[] kek, byte[] key) {
		String h = hex(ede(kek, key, true, null));
		return (key.length == 16 ? "X" : key.length == 24 ? "Y" : "") + h;
	}

	/** the clear key of a key text under kek; a leading 'X', 'Y' or 'Z' is dropped */
	static byte[] unwrap(byte[] kek, String text) {
		String h = text.length() % 2 == 1 && "XYZxyz".indexOf(text.charAt(0)) >= 0 ? text.substring(1) : text;
		if (h.length() != 16 && h.length() != 32 && h.length() != 48) {
			throw new Fail(BAD);
		}
		return ede(kek, bin(h), false, null);
	}

	static byte[] random(int n) {
		byte[] r = new byte[n];
		RND.nextBytes(r);
		return r;
	}

	/** n random decimal digits */
	static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(RND.nextInt(10));
		}
		return sb.toString();
	}

	/** output length in bytes (dec4), then the data in hex */
	static String lenHex(byte[] b) {
		return String.format("%04d", b.length) + hex(b);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	static byte[] bin(String h) {
		if (h.length() % 2 != 0 || !h.matches("[0-9A-Fa-f]*")) {
			throw new Fail(BAD);
		}
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
