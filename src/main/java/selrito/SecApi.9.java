package selrito;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
	static Logger logger = Logger.getLogger(SecApi.class.getName());

	/**
	 * @Description 测试PIN加密、转加密和验证流程
	 * @param appid1(6)
	 * @param nodeid1(16)
	 * @param keylen
	 * @param inAccNo1
	 * @param inPinFmt
	 * @param appid2(6)
	 * @param nodeid2(16)
	 * @param outAccNo1
	 * @param outPinFmt
	 * @param dbAccNo1
	 * @return int
	 * @throws IOException
	 */
	public int TestPinProcess(byte[] appid1, byte[] nodeid1, byte keylen,
			byte[] inAccNo1, byte[] inPinFmt, byte[] appid2, byte[] nodeid2,
			byte[] outAccNo1, byte[] outPinFmt, byte[] dbAccNo1)
			throws IOException {
		SecApi test = new SecApi();
		int nRet = -1;
		byte winopt = 1;
		byte[] elmkey = new byte[50];
		byte[] ezmkey = new byte[50];
		byte[] keycheck = new byte[17];
		byte[] pinLen = new byte[3];
		byte[] pinBlock = new byte[17];
		byte[] pinFmt = new byte[3];
		byte[] inPinBlock = new byte[17];
		byte[] pin = new byte[17];
		byte[] outPinBlock = new byte[17];
		byte[] dbPinBlock = new byte[17];
		String Pin = "927891";
		String PinLen = "06";
		String PinFmt = "01";

		// 生成逻辑保存的密钥 PIK
		byte keytype = '4';
		nRet = test.generateRanWKey(appid1, nodeid1, keytype, keylen, winopt,
				elmkey, ezmkey, keycheck);
		keylen++;
		if (0 != nRet) {
			return nRet;
		}

		// 获取加密后的 PIN BLOCK
		pinLen = PinLen.getBytes();
		pin = Pin.getBytes();
		pinFmt = PinFmt.getBytes();
		nRet = test.encryptPIN(appid1, nodeid1, pin, pinLen, inAccNo1, pinFmt,
				pinBlock);
		if (0 != nRet) {
			return nRet;
		}
		inPinBlock = pinBlock;

		// 转加密 PIN BLOCK
		nRet = test.convertPIN(appid1, nodeid1, inPinBlock, inAccNo1, inPinFmt,
				appid2, nodeid2, outAccNo1, outPinFmt, outPinBlock);
		if (0 != nRet) {
			return nRet;
		}
		dbPinBlock = outPinBlock;

		nRet = test.verifyPIN(appid1, nodeid1, inPinBlock, inAccNo1, inPinFmt,
				appid2, nodeid2, dbAccNo1, dbPinBlock);

		if (0 != nRet) {
			return nRet;
		}

		return 0;
	}

	/*
	 * function:用于测试受保护的MAK实现MAC运算和MAC验证
	 * 此示例中，MAK由generateRanWKey生成
	 */
	public int TestMacProcess(byte[] appid, byte[] nodeid, byte mode,
			byte keylen, byte[] iv, byte[] macLen, byte[] macData)
			throws IOException {
		SecApi test = new SecApi();
		int nRet = -1;
		byte winopt = 1;
		byte[] elmkey = new byte[50];
		byte[] ezmkey = new byte[50];
		byte[] keycheck = new byte[17];
		byte[] mac = new byte[17];
		byte[] vermac = new byte[17];

		// 生成逻辑保存的密钥 MAK
		byte keytype = '3';
		nRet = test.generateRanWKey(appid, nodeid, keytype, keylen, winopt,
				elmkey, ezmkey, keycheck);
		keylen++;
		if (0 != nRet) {
			return nRet;
		}

		// 生成MAC
		nRet = test.generateMAC(appid, nodeid, keytype, mode, iv, macLen,
				macData, mac);

		if (0 != nRet) {
			return nRet;
		}

		// 验证MAC
		vermac = mac;
		nRet = test.verifyMAC(appid, nodeid, keytype, mode, iv, macLen,
				macData, vermac);
		if (0 != nRet) {
			return nRet;
		}

		return 0;
	}

	/*
	 * @Description: 与加密机通讯接口
	 * 
	 * @param secbufin[in]
	 * 
	 * @param len[in]
	 * 
	 * @param secbufout[out]
	 * 
	 * @return int>=0 成功，响应长度;<0 失败，通讯错误码取负
	 */
	private int hsmLink(byte[] secbufin, int len, byte[] secbufout) {
		byte[] tmp1 = new byte[16000];
		byte[] tmp2 = new byte[16000];
		byte[] outbuf = new byte[16000];

		for (int i = 0; i < ShareVar.HsmConf.headlen; i++)
			secbufin[2 + i] = 0x41;
		for (int i = 0; i < ShareVar.HsmConf.taillen; i++)
			secbufin[len + i] = 0x42;

		len += ShareVar.HsmConf.taillen;
		secbufin[0] = (byte) ((len - 2) >> 8 & 0xff);
		secbufin[1] = (byte) ((len - 2) & 0xff);

		SecSocket ss = new SecSocket();

		int nRet = 0;
		try {
			ss.connect();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ss.connect() fail! e.getgetMessage() = ["
					+ e.getMessage() + "]");
			return -2449;
		}

		try {
			nRet = ss.write(secbufin, 0, len);
		} catch (IOException e1) {
			e1.printStackTrace();
			logger.error("ss.write() fail! e.getgetMessage() = ["
					+ e1.getMessage() + "]");
			return -2450;
		}

		if (nRet == -1) {
			logger.error("ss.write() failed! nRet = " + nRet);
			return -2450;
		}

		int i = 0;
		int trylen = 0;

		try {
			nRet = ss.read(outbuf, 0, outbuf.length);
			if (nRet < 0) {
				try {
					ss.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("ss.close() fail! e.getgetMessage() = ["
							+ e.getMessage() + "]");
					return -2452;
				}

				logger.error("ss.read() failed! nRet = " + nRet);

				return -2451;
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ss.read fail! e.getgetMessage() = ["
					+ e.getMessage() + "]");
			return -2451;
		}

		// 响应达到1460字节时再读一次剩余数据
		if (nRet == 1460) {
			trylen += nRet;

			System.arraycopy(outbuf, 0, tmp1, 0, 1460);

			try {
				i = ss.read(outbuf, 0, outbuf.length);
				if (i < 0) {
					try {
						ss.close();
					} catch (IOException e) {
						e.printStackTrace();
						logger.error("ss.close() fail! e.getgetMessage() = ["
								+ e.getMessage() + "]");
						return -2452;
					}
					logger.error("ss.read() fail! i = [" + i + "]");
					System.out.println();

					return -2451;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				logger.error("ss.read() fail! e.getgetMessage() = ["
						+ e1.getMessage() + "]");
				return -2451;
			}

			System.arraycopy(outbuf, 0, tmp2, 0, i);

			nRet += i;

			System.arraycopy(tmp1, 0, secbufout, 0, 1460);
			System.arraycopy(tmp2, 0, secbufout, 1460, nRet - 1460);

		} else {
			System.arraycopy(outbuf, 0, secbufout, 0, nRet);
		}

		try {
			ss.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ss.close() fail! e.getgetMessage() = ["
					+ e.getMessage() + "]");
			return -2452;
		}

		return nRet;
	}

	/*
	 * @Description: 判断输入字符串是否只含数字和大写字母
	 * 
	 * @param digit
	 * 
	 * @param minlen
	 * 
	 * @param maxlen
	 * 
	 * @return int 错误2321：数据为空 错误2322：数据过长 错误2323：数据长度不合法
	 * 错误2325：数据不合法 0 正确结果
	 */
	private int CheckAscii(byte[] digit, int minlen, int maxlen) {
		int i = 0;
		int len = 0;

		if (digit == null) {
			return 2321;
		}

		if (minlen == maxlen) {
			len = minlen;
		} else {
			len = digit.length;
		}

		if ((minlen == 0) && (maxlen == 0) && (len >= 4096)) {
			return 2322;
		}

		if (minlen > len || maxlen < len) {
			return 2323;
		}

		for (i = 0; i < len; i++) {
			// 0-9 48-57;A-Z 65-90
			if ((digit[i] > '9' || digit[i] < '0')
					&& (digit[i] > 'Z' || digit[i] < 'A')) {
				return 2325;
			}
		}

		return 0;

	}

	/*
	 * @Description: 判断输入字符串是否为数字
	 * 
	 * @param digit
	 * 
	 * @param minlen
	 * 
	 * @param maxlen
	 * 
	 * @return int 错误2321：数据为空 错误2322：数据过长 错误2323：数据长度不合法
	 * 错误2324：数据不合法 0 正确结果
	 */
	private int CheckDigit(byte[] digit, int minlen, int maxlen) {
		int i = 0;
		int len = 0;

		if (digit == null) {
			return 2321;
		}

		if (minlen == maxlen) {
			len = minlen;
		} else {
			len = digit.length;
		}

		if ((minlen == 0) && (maxlen == 0) && (len >= 65536)) {
			return 2322;
		}

		if (minlen > len || maxlen < len) {
			return 2323;
		}

		for (i = 0; i < len; i++) {
			// 0-9 48-57;
			if (digit[i] > '9' || digit[i] < '0') {
				return 2324;
			}
		}

		return 0;
	}

	/*
	 * @Description: 判断PIN是否属于弱PIN
	 * 
	 * @param bPIN
	 * 
	 * @param bPINLen
	 * 
	 * @return int 错误2321：数据为空 错误2337：PIN长度不合法 错误2324：PIN不合法
	 * 错误2339：弱PIN 0 正确结果
	 */
	private int CheckWeakPIN(byte[] bPIN, byte[] bPINLen) {
		int ret = -1;
		int i = 0;
		int pinlen = 0;
		int hasDiffDigit = 0;// 是否存在不同的数字;
		int isArithProgression = 0;// 是否为等差数列;
		int firstDigit = 0; // 第一个数字;
		int firstDifference = 0; // 两个数字之间的差;

		if (bPIN == null || bPINLen == null) {
			return 2321;
		}
		ret = CheckDigit(bPINLen, 1, 2);
		if (ret != 0) {
			return 2337;
		}

		pinlen = (bPINLen[0] - '0') * 10 + (bPINLen[1] - '0');
		ret = CheckDigit(bPIN, pinlen, pinlen);
		if (ret != 0) {
			return 2324;
		}

		firstDigit = bPIN[0];
		hasDiffDigit = 0;
		for (i = 1; i < pinlen; i++) {
			if (firstDigit != bPIN[i]) {
				hasDiffDigit = 1;
				break;
			}
		}

		firstDifference = bPIN[1] - bPIN[0];
		isArithProgression = 1;
		for (i = 1; i < pinlen - 1; i++) {
			// 说明不是等差数列;
			if ((bPIN[i + 1] - bPIN[i]) != firstDifference) {
				isArithProgression = 0;
				break;
			}
		}

		// PIN中存在不同数字，并且PIN不是等差数列
		if (hasDiffDigit == 1 && isArithProgression == 0) {
			return 0;
		}

		return 2339;
	}

	// int转4位十进制字符
	public void int2DecByte(int iValue, byte[] bOutByte) {
		String sResult = "";
		String sTemp = "";

		String sValue = Integer.toString(iValue);

		for (int i = 0; i < 4 - sValue.length(); i++) {
			sTemp = sTemp + "0";
		}

		sResult = sTemp.concat(sValue);

		System.arraycopy(sResult.getBytes(), 0, bOutByte, 0, 4);

	}

	// int转4位16进制字符
	public void int2HexByte(int iValue, byte[] bOutByte) {
		String sResult = "";
		String sTemp = "";

		String sValue = Integer.toHexString(iValue).toUpperCase();

		for (int i = 0; i < 4 - sValue.length(); i++) {
			sTemp = sTemp + "0";
		}

		sResult = sTemp.concat(sValue);

		System.arraycopy(sResult.getBytes(), 0, bOutByte, 0, 4);

	}

	/*
	 * @Description: 判断输入字符串是否为大写十六进制字符
	 * 
	 * @param digit
	 * 
	 * @param minlen
	 * 
	 * @param maxlen
	 * 
	 * @return int 错误2321：数据为空 错误2322：数据过长 错误2323：数据长度不合法
	 * 错误2327：数据不合法 0 正确结果
	 */
	private int CheckHexAscii(byte[] digit, int minlen, int maxlen) {
		int i = 0;
		int len = 0;

		if (digit == null) {
			return 2321;
		}

		if (minlen == maxlen) {
			len = minlen;
		} else {
			len = digit.length;
		}

		if ((minlen == 0) && (maxlen == 0) && (len >= 4096)) {
			return 2322;
		}

		if (minlen > len || maxlen < len) {
			return 2323;
		}

		for (i = 0; i < len; i++) {
			// 0-9 48-57;A-F 65-70
			if ((digit[i] > '9' || digit[i] < '0')
					&& (digit[i] > 'F' || digit[i] < 'A')) {
				return 2327;
			}
		}

		return 0;
	}

	/**
	 * 根据加密机密钥类型转换响应名称
	 * 
	 * @param keytype
	 * @param keytypestr
	 */
	private int getKeyTypeStr(byte keytype, byte[] keytypestr) {
		switch (keytype) {
		case 0:
			System.arraycopy("NULL".getBytes(), 0, keytypestr, 0, "NULL"
					.length());
			break;
		case '2':
			System.arraycopy("ZMK".getBytes(), 0, keytypestr, 0, "ZMK"
					.length());
			break;
		case '3':
			System.arraycopy("MAK".getBytes(), 0, keytypestr, 0, "MAK"
					.length());
			break;
		case '4':
			System.arraycopy("PIK".getBytes(), 0, keytypestr, 0, "PIK"
					.length());
			break;
		case '5':
			System.arraycopy("CVK".getBytes(), 0, keytypestr, 0, "CVK"
					.length());
			break;
		case '6':
			System.arraycopy("PVK".getBytes(), 0, keytypestr, 0, "PVK"
					.length());
			break;
		case '7':
			System.arraycopy("VIPK".getBytes(), 0, keytypestr, 0, "VIPK"
					.length());
			break;
		case '8':
			System.arraycopy("DPMAK".getBytes(), 0, keytypestr, 0, "DPMAK"
					.length());
			break;
		case '9':
			System.arraycopy("WWK".getBytes(), 0, keytypestr, 0, "WWK"
					.length());
			break;
		case 'A':
			System.arraycopy("ZEK".getBytes(), 0, keytypestr, 0, "WWK"
					.length());
			break;
		case 'B':
			System.arraycopy("MDKAC".getBytes(), 0, keytypestr, 0, "MDKAC"
					.length());
			break;
		case 'C':
			System.arraycopy("MKENC".getBytes(), 0, keytypestr, 0, "MKENC"
					.length());
			break;
		case 'D':
			System.arraycopy("MKMAC".getBytes(), 0, keytypestr, 0, "MKMAC"
					.length());
			break;
		case 'E':
			System.arraycopy("KMC".getBytes(), 0, keytypestr, 0, "KMC"
					.length());
			break;
		default:
			return 2372;
		}
		return 0;
	}

	/**
	 * 生成读取密钥用的密钥结构
	 * 
	 * @param appid
	 *            密钥应用代码
	 * @param nodeid
	 *            节点代码
	 * @param keytype
	 *            密钥类型
	 * @param tradetype
	 *            交易类型
	 * @param token
	 *            16进制密钥结构
	 * @return 0：成功；其他：密钥类型错误
	 */
	private int readKeyToken(byte[] appid, byte[] nodeid, byte keytype,
			byte tradetype, byte[] token) {
		int offset = 0;

		token[offset++] = 0x01;
		System.arraycopy(nodeid, 0, token, offset, nodeid.length);
		offset += 16;
		System.arraycopy(appid, 0, token, offset, appid.length);
		offset += 6;
		byte[] tmp = new byte[5];
		int nRet = getKeyTypeStr(keytype, tmp);
		if (nRet != 0) {
			return nRet;
		}
		System.arraycopy(tmp, 0, token, offset, tmp.length);
		offset += 6;
		offset += 4; // Current key_len_type
		offset += 4; // Current key_len_data
		offset += 50; // Key data
		offset += 17; // Current key_chksum
		token[offset++] = 2;// key_status
		token[offset++] = '1';// version_num
		offset++;
		token[offset++] = tradetype; // trade_type
		return 0;
	}

	/**
	 * 保存密钥
	 * 
	 * @param appid
	 *            应用代码
	 * @param nodeid
	 *            节点代码
	 * @param keytype
	 *            密钥标识
	 * @param keylen
	 *            密钥长度
	 * @param key
	 *            密钥内容
	 * @param keycheck
	 *            密钥校验值
	 * @param winopt
	 *            写选项
	 * @param tradetype
	 *            交易唯一码
	 * @return int
	 */
	private int saveKey(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte winopt,
			byte tradetype) {
		byte[] secbufin = new byte[16000]; // 上送加密机buf
		byte[] secbufout = new byte[16000]; // 加密机响应buf
		int offset = 2 + ShareVar.HsmConf.headlen;
		int iCmdStart = offset;
		
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		
		String func = "saveKey() ";
		String inputPara = "appid = [" + str_appid + "], "
				+ "nodeid = [" + str_nodeid + "], " + "keytype = [" + keytype
				+ "], " + "keylen = [" + keylen + "], " + "winopt = ["
				+ winopt + "], " + "tradetype = [" + tradetype + "]";

		logger.info(func + "start! " + inputPara);
		
		byte keystatus;
		if (winopt == '1') {
			keystatus = '2';
		} else {
			keystatus = '1';
		}
		// 生成报文
		// 生成命令字
		secbufin[offset++] = 0; // 版本号

		// 密钥结构转16进制
		byte[] token = new byte[112];
		int nRet = saveKeyToken(appid, nodeid, keytype, keylen, key, keycheck,
				keystatus, tradetype, token);
		if (nRet != 0) {
			return nRet;
		}

		// 16进制密钥结构转字符串
		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(token, 112, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		logger.debug("secbufin length = [" + (offset - iCmdStart) + "]");

		// 发送数据到加密机
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);

			return -outlen;
		}
		logger.debug("secbufout = ["
				+ new String(secbufout).substring(iCmdStart).trim() + "]");
		// 获取加密机错误代码
		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0)
				| (DataConvert.char2Hex(err2) & 0x0F);
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		return 0;
	}

	/*
	 * @Description: 保存密钥结构
	 * 
	 * @param appid
	 * 
	 * @param nodeid
	 * 
	 * @param keytype
	 * 
	 * @param keylen
	 * 
	 * @param key
	 * 
	 * @param keycheck
	 * 
	 * @param keystatus
	 * 
	 * @param token
	 * 
	 * @return int 0：成功 其他：错误码
	 */
	private int saveKeyToken(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte keystatus,
			byte tradetype, byte[] token) {
		String[] skeylen = { "064", "128", "192" };
		int klen = 0;
		// 密钥属性结构
		int offset = 0;

		token[offset++] = 0x02;
		System.arraycopy(nodeid, 0, token, offset, nodeid.length);
		offset += 16;
		System.arraycopy(appid, 0, token, offset, appid.length);
		offset += 6;
		byte[] tmp = new byte[5];
		int nRet = getKeyTypeStr(keytype, tmp);
		if (nRet != 0) {
			return nRet;
		}
		System.arraycopy(tmp, 0, token, offset, tmp.length);
		offset += 6;
		offset += 4; // Current key_len_type
		switch (keylen) {
		case '1':
			System.arraycopy(skeylen[0].getBytes(), 0, token, offset, skeylen[0]
					.length());
			klen = 16;
			break;
		case '2':
			System.arraycopy(skeylen[1].getBytes(), 0, token, offset, skeylen[1]
					.length());
			klen = 32;
			break;
		case '3':
			System.arraycopy(skeylen[2].getBytes(), 0, token, offset, skeylen[2]
					.length());
			klen = 48;
			break;
		default:
			return 2373;
		}
		offset += 4; // Current key_len_data
		// 带方案标识的密钥多一个字节
		switch (key[0]) {
		case 'X':
		case 'Y':
		case 'x':
		case 'y':
			klen++;
			break;
		default:
			break;
		}
		System.arraycopy(key, 0, token, offset, klen);
		offset += 50; // Key data
		if (keycheck != null) {
			System.arraycopy(keycheck, 0, token, offset, keycheck.length);
		}
		offset += 17; // Current key_chksum
		token[offset++] = 0x02;// key_status
		token[offset++] = '1';// version_num
		offset++;
		token[offset++] = tradetype; // trade_type
		return 0;
	}

	/**
	 * <p>
	 * 把密钥结构保真数据存入服务器密钥缓冲区
	 * </p>
	 * 
	 * @param appid
	 *            密钥应用代码
	 * @param nodeid
	 *            密钥所属的节点代码
	 * @param keytype
	 *            密钥类型
	 * @param keylen
	 *            密钥长度标识:1-单倍长（8byte）密钥;2-双倍长（16byte）密钥;3-三倍长（24byte）密钥
	 * @param key
	 *            密钥内容
	 * @param keycheck
	 *            密钥校验值
	 * @param winopt
	 *            写选项
	 * @param tradetype
	 *            交易类型
	 * @return 0-存入成功;其余值-错误
	 */
	private int saveKey_2(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte winopt,
			byte tradetype) {
		byte[] secbufin = new byte[16000]; // 上送加密机buf
		byte[] secbufout = new byte[16000]; // 加密机响应buf
		int offset = 2 + ShareVar.HsmConf.headlen;
		int iCmdStart = offset;
		
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		
		String func = "saveKey_2() ";
		String inputPara = "appid = [" + str_appid + "], "
				+ "nodeid = [" + str_nodeid + "], " + "keytype = [" + keytype
				+ "], " + "keylen = [" + keylen + "], " + "winopt = ["
				+ winopt + "], " + "tradetype = [" + tradetype + "]";

		logger.info(func + "start! " + inputPara);
		
		byte keystatus;
		if (winopt == '1') {
			keystatus = '2';
		} else {
			keystatus = '1';
		}
		// 密钥结构转16进制
		byte[] token = new byte[112];
		int nRet = saveKeyToken_2(appid, nodeid, keytype, keylen, key, keycheck,
				keystatus, tradetype, token);
		if (nRet != 0) {
			return nRet;
		}

		// 16进制密钥结构转字符串
		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(token, 112, tmp);
		if (nRet != 0) {
			return 2326;
		}

		// 生成报文
		// 生成命令字
		// 保存密钥结构
		System.arraycopy("WK".getBytes(), 0, secbufin, offset, 2); // 操作码
		offset += 2;
		secbufin[offset++] = 0; // 版本号
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;

		logger.debug("secbufin length = [" + (offset - iCmdStart) + "]");
		// 发送数据到加密机
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);

			return -outlen;
		}
		logger.debug("secbufout = ["
				+ new String(secbufout).substring(iCmdStart).trim() + "]");
		// 获取加密机错误代码
		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0)
				| (DataConvert.char2Hex(err2) & 0x0F);
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		return 0;
	}

	private int saveKeyToken_2(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte keystatus,
			byte tradetype, byte[] token) {
		String[] skeylen = { "064", "128", "192" };
		int klen = 0;
		// 密钥属性结构
		int offset = 0;

		token[offset++] = 0x03;
		System.arraycopy(nodeid, 0, token, offset, nodeid.length);
		offset += 16;
		System.arraycopy(appid, 0, token, offset, appid.length);
		offset += 6;
		byte[] tmp = new byte[5];
		int nRet = getKeyTypeStr(keytype, tmp);
		if (nRet != 0) {
			return nRet;
		}
		System.arraycopy(tmp, 0, token, offset, tmp.length);
		offset += 6;
		offset += 4; // Current key_len_type
		switch (keylen) {
		case '1':
			System.arraycopy(skeylen[0].getBytes(), 0, token, offset, skeylen[0]
					.length());
			klen = 16;
			break;
		case '2':
			System.arraycopy(skeylen[1].getBytes(), 0, token, offset, skeylen[1]
					.length());
			klen = 32;
			break;
		case '3':
			System.arraycopy(skeylen[2].getBytes(), 0, token, offset, skeylen[2]
					.length());
			klen = 48;
			break;
		default:
			return 2373;
		}
		offset += 4; // Current key_len_data
		// 带方案标识的密钥多一个字节
		switch (key[0]) {
		case 'X':
		case 'Y':
		case 'x':
		case 'y':
			klen++;
			break;
		default:
			break;
		}
		System.arraycopy(key, 0, token, offset, klen);
		offset += 50; // Key data
		if (keycheck != null) {
			System.arraycopy(keycheck, 0, token, offset, keycheck.length);
		}
		offset += 17; // Current key_chksum
		token[offset++] = 0x02;// key_status
		token[offset++] = '1';// version_num
		offset++;
		token[offset++] = tradetype; // trade_type
		return 0;
	}
}
