/*
 * Converts between ASCII hex text and raw bytes, two characters per byte with the high nibble
 * first; the array routines build on the single-character helpers and return -1 on bad input, 0 on
 * success.
 */
package selrito;

public class DataConvert {

	/**
	 * Accepts 0-9, A-F or a-f; for example 'b' (0x62) gives 0x62 - 0x61 + 10 = 11.
	 */
	public static int char2Hex(byte indata) {
		byte outdata;
		if ((indata >= 0x30) && (indata <= 0x39))
			outdata = (byte) (indata - (byte) 0x30);
		else if ((indata >= 0x41) && (indata <= 0x46))
			outdata = (byte) (indata - (byte) 0x41 + 10);
		else if ((indata >= 0x61) && (indata <= 0x66))
			outdata = (byte) (indata - (byte) 0x61 + 10);
		else
			return -1;
		return (outdata & (byte) 0x0f);
	}

	public static int hex2Char(byte indata) {
		byte outdata;
		if (indata < 0x0a)
			outdata = (byte) (indata + (byte) 0x30);
		else if (indata < 0x11)
			outdata = (byte) (indata + (byte) 0x37);
		else
			return -1;
		return (outdata & (byte) 0xff);
	}

	/**
	 * An odd inlen is rejected, and outdata needs inlen/2 bytes; for example "3F" gives 0x3F.
	 */
	public static int str2Hex(byte[] indata, int inlen, byte[] outdata) {
		if ((inlen & (byte) 0x01) == 1)
			return -1;
		int tmp1, tmp2, n = 0;
		for (int i = 0; i < inlen / 2; i++) {
			tmp1 = char2Hex(indata[i * 2]);
			if (tmp1 < 0)
				return -1;
			tmp2 = char2Hex(indata[i * 2 + 1]);
			if (tmp2 < 0)
				return -1;
			outdata[n++] = (byte) (((tmp1 << 4) & (byte) 0xf0) + (tmp2 & (byte) 0x0f));
		}
		return 0;
	}

	/**
	 * Writes uppercase digits, so outdata needs 2*inlen bytes; for example 0xA5 gives 'A' (10 +
	 * 0x37) then '5'.
	 */
	public static int hex2Str(byte[] indata, int inlen, byte[] outdata) {
		int tmp1, tmp2;
		for (int i = 0; i < inlen; i++) {
			tmp1 = hex2Char((byte) ((indata[i] >> 4) & (byte) 0x0f));
			if (tmp1 < 0)
				return -1;
			tmp2 = hex2Char((byte) (indata[i] & (byte) 0x0f));
			if (tmp2 < 0)
				return -1;
			outdata[i * 2] = (byte) tmp1;
			outdata[i * 2 + 1] = (byte) tmp2;
		}
		return 0;
	}

}
