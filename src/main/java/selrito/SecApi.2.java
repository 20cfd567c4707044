package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
	static Logger logger = Logger.getLogger(SecApi.class.getName());

	/**
	 * 导出密钥
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keytype
	 *            密钥类型:000-TAK,008-TPK,001-TMK,006-TDK,00A-TAWK
	 * @param keylen
	 *            密钥长度
	 * @param keyValue
	 *            密钥值
	 * @param keyCheck
	 *            密钥校验值
	 * @return 0:操作成功， 其他:操作不成功
	 */
	public int exportDesKey(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] keyValue, byte[] keyCheck) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		byte[] keytable = new byte[4];
		int offset = ShareVar.HsmConf.headlen + 2;
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String func = "exportDesKey() ";
		// 日志输出
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "]";

		logger.info(func + "start!\n" + inputPara);

		secbufin[offset++] = 0x41;
		secbufin[offset++] = 0x38;
		/* 密钥类型 */
		switch (keytype) {
		case 0x32:
			System.arraycopy("000".getBytes(), 0, keytable, 0, 3); // TAK
			keytable[3] = 0x00;
			break;
		case 0x33:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3); // TPK
			keytable[3] = 0x00;
			break;
		case 0x34:
			System.arraycopy("001".getBytes(), 0, keytable, 0, 3); // TMK
			keytable[3] = 0x00;
			break;
		case 0x37:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3); // 传输数据加密密钥
			keytable[3] = 0x00;
			break;
		case 0x38:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3); // TPK
			keytable[3] = 0x00;
			break;
		case 0x39:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3); // TDK
			keytable[3] = 0x00;
			break;
		case 0x41:
			System.arraycopy("00A".getBytes(), 0, keytable, 0, 3); // TAWK
			keytable[3] = 0x00;
			break;
		default:
			logger.error(func + "failed! keytype is wrong!\n" + inputPara);
			return 2372;
		}
		System.arraycopy(keytable, 0, secbufin, offset, 3);
		offset += 3;

		/* 需要的是HSM中的KEK密钥 */
		byte tradetype = 0x00;
		switch (keytype) {
		case 0x33: // TPK
		case 0x38: // TPK
			tradetype = (byte) 0x82;
			break;
		case 0x34: // TMK
			tradetype = (byte) 0x81;
			break;
		default:
			break;
		}

		byte keytoken[] = new byte[112];
		int nRet = readKeyToken(appid, nodeid, (byte) 0x32, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		/* 以密文形式传送根密钥 */
		secbufin[offset++] = 0x00;
		byte tmp[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		/* 要导出的密钥 */
		byte keytoken1[] = new byte[112];
		nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}

		switch (keytype) {
		case 0x33: // TPK
		case 0x38: // TPK
			tradetype = (byte) 0x82;
			break;
		case 0x34: // TMK
			tradetype = (byte) 0x81;
			break;
		default:
			break;
		}
		/* 以密文形式传送要导出的密钥 */
		secbufin[offset++] = 0x00;

		byte tmp1[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken1, 112, tmp1);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		/* 导出变X密钥长度标识 */
		secbufin[offset++] = '1';
		logger.debug("secbufin length = [" + offset + "]");

		int outlen = hsmLink(secbufin, offset, secbufout);

		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout length = [" + outlen + "]");

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) { // 有返回码
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		/* 根据密钥长度标识确定密钥密文长度 */
		int buflen = 0;
		if (secbufout[2 + ShareVar.HsmConf.headlen + 4] == 'X') {
			buflen = 32 + 1;
		} else if (secbufout[2 + ShareVar.HsmConf.headlen + 4] == 'Y') {
			buflen = 48 + 1;
		} else {
			buflen = 16;
		}

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, keyValue,
				0, buflen);
		keyValue[buflen] = '\0';

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + buflen,
				keyCheck, 0, 16);
		keyCheck[16] = '\0';
		keylen = (byte) (buflen - 1);
		logger.info("keylen = [" + keylen + "]");

		logger.info(func + "Succeed End!");
		return 0;
	}

	/**
	 * 转加密PIN密钥
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keyLen
	 *            PIN密钥长度
	 * @param keyValue
	 *            旧PIN密钥密文
	 * @param keyCheck
	 *            旧PIN密钥校验值
	 * @param macMode
	 *            旧MAC方式
	 * @param iv
	 *            比特向量
	 * @param macLen
	 *            MAC数据长度
	 * @param macData
	 *            要求作MAC的数据
	 * @param mac
	 *            mac值
	 * @param newiv
	 *            新数据比特向量
	 * @param newMacLen
	 *            新MAC数据长度
	 * @param newMacData
	 *            要求作MAC的新数据
	 * @param winOpt
	 *            窗口操作码
	 * @param outKey
	 *            输出密钥密文
	 * @param newMac
	 *            新mac值
	 * @param retCode
	 *            返回代码
	 */
	public int resetPIKey(byte[] appid, byte[] nodeid, byte keyLen,
			byte[] keyValue, byte[] keyCheck, byte macMode, byte[] iv,
			byte[] macLen, byte[] macData, byte[] mac, byte[] newiv,
			byte[] newMacLen, byte[] newMacData, byte winOpt, byte[] outKey,
			byte[] newMac, byte[] retCode) {
		return 0;
	}

	/**
	 * 
	 * 转加密MAK密钥
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keyLen
	 *            MAK密钥长度
	 * @param keyValue
	 *            旧MAK密钥密文
	 * @param keyCheck
	 *            旧MAK密钥校验值
	 * @param Mode
	 *            MAC密文使用的模式
	 * @param iv
	 *            比特向量
	 * @param macLen
	 *            MAC数据长度
	 * @param macData
	 *            要求作MAC的明文数据
	 * @param mac
	 *            mac值
	 * @param winOpt
	 *            窗口操作码
	 * @param outKey
	 *            输出密钥密文
	 */
	public int resetMAKey(byte[] appid, byte[] nodeid, byte keyLen,
			byte[] keyValue, byte[] keyCheck, byte Mode, byte[] iv,
			byte[] macLen, byte[] macData, byte[] mac, byte winOpt,
			byte[] outKey) {
		return 0;
	}

	/**
	 * 获取密钥值
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keytype
	 *            密钥类型
	 * @param keylen
	 *            密钥长度
	 * @param keyValue
	 *            旧密钥密文
	 * @param keyCheck
	 *            旧密钥校验值
	 * @param keyValue1
	 *            新密钥密文
	 * @return 0:操作成功， 其他:操作不成功
	 */
	public int importKeyNoDB(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] keyValue, byte[] keyCheck, byte[] keyValue1)
			throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int klen = 0;
		int ret = -1;
		byte[] keytable = new byte[4];
		byte[] tmpkey = new byte[50];
		int offset = ShareVar.HsmConf.headlen + 2;
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String func = "importKeyNoDB() ";
		// 日志输出
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "keylen = [" + keylen + "]";

		logger.info(func + "start!\n" + inputPara);
		/* 检测入参keylen字段合法性 */
		if (keylen != 0x31 && keylen != 0x32 && keylen != 0x33) {
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return 2373;
		}
		/* 密钥类型为0x37、0x38时不校验keyCheck */
		if ((keytype != 0x37) && (keytype != 0x38)) {
			ret = CheckAscii(keyCheck, 6, 6); // 长度检查是否为6
			if (ret != 0) {
				logger.error(func + "failed! keyCheck is wrong!\n" + inputPara);
				return ret;
			}
		}
		if (keyValue1 == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
					+ inputPara);
			return 2321;
		}
		secbufin[offset++] = 0x41;
		secbufin[offset++] = 0x36;
		/* 密钥种类 */
		switch (keytype) {
		case 0x32:
			System.arraycopy("000".getBytes(), 0, keytable, 0, 3);
			keytable[3] = 0x00;
			break;
		case 0x33:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3); // TPK
			keytable[3] = 0x00;
			break;
		case 0x34:
			System.arraycopy("001".getBytes(), 0, keytable, 0, 3); // TMK
			keytable[3] = 0x00;
			break;
		case 0x37:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3);
			keytable[3] = 0x00;
			break;
		case 0x38:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3);
			keytable[3] = 0x00;
			break;
		case 0x39:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3); // TDK
			keytable[3] = 0x00;
			break;
		default:
			logger.error(func + "failed! keyCheck is wrong!\n" + inputPara);
			return 2372;
		}

		System.arraycopy(keytable, 0, secbufin, offset, 3);
		offset += 3;

		byte tradetype = 0x00;
		switch (keytype) {
		case 0x33: // TPK
		case 0x38: // TPK
			tradetype = (byte) 0x42; // TPK-保护TPK的KEK
			break;
		case 0x34: // TMK
			tradetype = (byte) 0x41; // TMK-保护TMK的KEK
			break;
		case 0x37: // TDK
			tradetype = (byte) 0x45; // TDK-保护TDK的KEK
			break;
		default:
			break;
		}
		/* 需要的是HSM中的KEK密钥 */
		byte keytoken[] = new byte[112];
		int nRet = readKeyToken(appid, nodeid, (byte) 0x32, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		/* 内部密钥 */
		secbufin[offset++] = 0x00;
		byte tmp[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		/* 密钥长度标识，X：双倍长 Y：三倍长 */
		klen = (keylen - 0x30) * 16; // 密钥的实际长度
		switch (keylen) {
		case 0x31: // 单倍长;
			ret = CheckAscii(keyValue, klen, klen);
			if (ret != 0) {
				return ret;
			}
			System.arraycopy(keyValue, 0, tmpkey, 0, keyValue.length);
			break;
		case 0x32: // 双倍长;
			if (keyValue[0] == 'X') { // 密钥长度有标识
				klen += 1;
				System.arraycopy(keyValue, 0, tmpkey, 0, keyValue.length);
			} else {
				ret = CheckHexAscii(keyValue, klen, klen);
				if (ret != 0) {
					return ret;
				}
				tmpkey[0] = 'X';
				System.arraycopy(keyValue, 0, tmpkey, 1, keyValue.length);
				klen += 1;
			}
			break;
		case 0x33: // 三倍长
			if (keyValue[0] == 'Y') { // 密钥长度有标识
				klen += 1;
				System.arraycopy(keyValue, 0, tmpkey, 0, keyValue.length);
			} else {
				ret = CheckHexAscii(keyValue, klen, klen);
				if (ret != 0) {
					return ret;
				}
				tmpkey[0] = 'Y';
				System.arraycopy(keyValue, 0, tmpkey, 1, keyValue.length);
				klen += 1;
			}
			break;
		default:
			break;
		}

		System.arraycopy(tmpkey, 0, secbufin, offset, keyValue.length);
		offset += keyValue.length;

		int len = 0;
		switch (keylen) {
		case 0x31:
			String tmp1 = "Z;";
			System.arraycopy(tmp1.getBytes(), 0, secbufin, offset, tmp1.length());
			len = 16;
			break;
		case 0x32:
			String tmp2 = "X;";
			System.arraycopy(tmp2.getBytes(), 0, secbufin, offset, tmp2.length());
			len = 32 + 1;
			break;
		case 0x33:
			String tmp3 = "Y;";
			System.arraycopy(tmp3.getBytes(), 0, secbufin, offset, tmp3.length());
			len = 48 + 1;
			break;
		default:
			logger.error(func + "failed! keyCheck is wrong!\n" + inputPara);
			return 2373;
		}

		offset += 2;

		/* 检验和 */
		System.arraycopy(keyCheck, 0, secbufin, offset, 6);
		offset += 6;
		logger.debug("secbufin length = [" + offset + "]");
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout length = [" + outlen + "]");
		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) { // 有返回码
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, keyValue1,
				0, len);
		keyValue1[len] = '\0';

		byte[] checkvalue = new byte[17];
		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + len,
				checkvalue, 0, 16);
		checkvalue[16] = '\0';
		logger.info(func + "Succeed End!");
		return 0;
	}

	/**
	 * 用密钥密文验证MAC
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keyType
	 *            密钥类型
	 * @param keyValue
	 *            密钥密文
	 * @param mode
	 *            MAC密文使用的模式 '1' CBC方式 '2' ECB方式
	 * @param iv
	 *            比特向量，长度 16
	 * @param macLen
	 *            MAC数据长度， 长度 4
	 * @param macData
	 *            要求作MAC的明文数据,变长
	 * @param mac
	 *            mac值(取前8个字节)
	 * @return 0:操作成功， 其他:操作不成功
	 */
	public int verifyMACByKey(byte[] appid, byte[] nodeid, byte keyType,
			byte[] keyValue, byte mode, byte[] iv, byte[] macLen,
			byte[] macData, byte[] mac) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int datalen = 0;
		byte tradeType = 0;
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macLen = getStrInPara(macLen);
		String str_macData = getStrInPara(macData);
		String func = "verifyMACByKey() ";
		// 日志输出
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keyType = [" + keyType + "], "
				+ "mode = [" + mode
				+ "], " + "iv = [" + str_iv + "], " + "macLen = ["
				+ str_macLen + "], " + "macData = [" + str_macData + "]";

		logger.info(func + "start!\n" + inputPara);
		/* 判断入参iv字段合法性 */
		int ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}
		/* 判断入参macLen字段合法性 */
		ret = CheckDigit(macLen, 4, 4);
		if (ret != 0) {
			logger.error(func + "failed! macLen is wrong!\n" + inputPara);
			return ret;
		}
		/* 判断入参mode字段合法性 */
		if (mode != 0x31 && mode != 0x32) {
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return 2353;
		}
		if (mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return 2321;
		}

		secbufin[offset++] = 'Z'; // 加密计算MAC的MAC
		secbufin[offset++] = '6';

		System.arraycopy(mac, 0, secbufin, offset, 8); // mac值取前8位
		offset += 8;

		secbufin[offset++] = '3'; // mac 使用的密钥
		secbufin[offset++] = '1';

		if (mode == 0x31) {
			secbufin[offset++] = '0';
		} else if (mode == 0x32) {
			secbufin[offset++] = '1';
		}

		secbufin[offset++] = '1'; // ZPK密钥用一次

		System.arraycopy(keyValue, 0, secbufin, offset, keyValue.length);
		offset += keyValue.length;

		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		datalen = (macLen[0] - 0x30) * 1000 + (macLen[1] - 0x30) * 100
				+ (macLen[2] - 0x30) * 10 + (macLen[3] - 0x30);

		String DataLen = Integer.toHexString(datalen);
		switch (DataLen.length()) {
		case 1:
			secbufin[offset++] = '0';
			secbufin[offset++] = '0';
			secbufin[offset++] = '0';
			break;
		case 2:
			secbufin[offset++] = '0';
			secbufin[offset++] = '0';
			break;
		case 3:
			secbufin[offset++] = '0';
			break;
		default:
			break;
		}
		System.arraycopy(DataLen.getBytes(), 0, secbufin, offset,
				DataLen.length());
		offset += DataLen.length();

		byte tmp1[] = new byte[datalen * 2];
		int nRet = DataConvert.hex2Str(macData, datalen, tmp1);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;

		switch (keyType) {
		case 0x33: // ZPK
			tradeType = '1';
			break;
		case 0x34: // ZAK
			tradeType = 'C';
			break;
		default:
			break;
		}

		byte keytoken[] = new byte[112];
		nRet = readKeyToken(appid, nodeid, (byte) '\0', tradeType, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		/* 脉码区 */
		secbufin[offset++] = '\0';
		byte tmp[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		logger.debug("secbufin length = [" + offset + "]");
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}

		logger.debug("secbufout length = [" + outlen + "]");

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) { // 有返回码
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}

}
