package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {

	static Logger logger = Logger.getLogger(SecApi.class.getName());

	// MAC计算
	public int generateMAC(byte[] appid, byte[] nodeid, byte keytype,
			byte mode, byte[] iv, byte[] macLen, byte[] macData, byte[] mac)
			throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int datalen = 0;
		int ret = -1;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macLen = getStrInPara(macLen);
		String str_macData = getStrInPara(macData);

		String func = "generateMAC() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "mode = [" + mode + "], " + "iv = [" + str_iv + "], "
				+ "macLen = [" + str_macLen + "], " + "macData = ["
				+ str_macData + "]";
		logger.info(func + "() start!\n" + inputPara);

		/*
		 * iv参数校验
		 */
		ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}
		/*
		 * macLen参数校验
		 */
		ret = CheckDigit(macLen, 4, 4);
		if (ret != 0) {
			logger.error(func + "failed! macLen is wrong!\n" + inputPara);
			return (ret);
		}
		/*
		 * mode参数校验
		 */
		if (mode != '1' && mode != '2') {
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return (2353);
		}
		/*
		 * mac不能为NULL
		 */
		if (mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return (2321);
		}

		secbufin[offset++] = (byte) 'M';
		secbufin[offset++] = (byte) 'S';
		secbufin[offset++] = (byte) '3';
		secbufin[offset++] = (byte) '1';
		if (mode == '1') {
			secbufin[offset++] = (byte) '0';
		} else if (mode == '2') {
			secbufin[offset++] = (byte) '1';
		}
		secbufin[offset++] = (byte) '1';

		// 获取秘钥令牌
		byte tradetype = '1';
		byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		// 秘钥方案标识默认0
		secbufin[offset++] = 0;

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return 2326; // 数据转换错误
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/*
		 * 初始化向量16为ASCII可转，无需转换
		 */
		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		/*
		 * macdata长度4位16进制，转为ASCII
		 */
		datalen = ((macLen[0] - '0') * 1000 + (macLen[1] - '0') * 100
				+ (macLen[2] - '0') * 10 + (macLen[3] - '0'));
		secbufin[offset++] = (byte) (((datalen >> 12) & 0x0F) + '0');
		secbufin[offset++] = (byte) (((datalen >> 8) & 0x0F) + '0');
		secbufin[offset++] = (byte) (((datalen >> 4) & 0x0F) + '0');
		secbufin[offset++] = (byte) ((datalen & 0x0F) + '0');

		/* 被运算数据转为ASCII */
		byte[] tmp1 = new byte[datalen * 2];
		nRet = DataConvert.hex2Str(macData, datalen, tmp1);
		if (nRet != 0) {
			return 2326; // 数据转换错误
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, mac, 0,
				16);
		mac[16] = (byte) 0x00;
		logger.info("mac = [" + (new String(mac)).trim() + "]");
		logger.info(func + "Succeed End!");
		return 0;
	}

	// 按块计算MAC
	public int generateMAC(byte[] appid, byte[] nodeid, byte blockID,
			byte keytype, byte mode, byte[] iv, int macLen, byte[] macData,
			byte[] mac) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int ret = -1;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macData = getStrInPara(macData);

		String func = "generateMAC() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "blockID = [" + blockID + "], "
				+ "keytype = [" + keytype + "], " + "mode = [" + mode + "], "
				+ "iv = [" + str_iv + "], " + "macLen = [" + macLen + "], "
				+ "macData = [" + str_macData + "]";
		logger.info(func + "() start!\n" + inputPara);
		/*
		 * 输入输出参数不能为NULL
		 */
		if (appid == null || nodeid == null || iv == null || macData == null
				|| mac == null) {
			logger.error(func + "failed! input parament cannot be NULL!\n"
					+ inputPara);
			return (2321);
		}

		secbufin[offset++] = (byte) 'M';
		secbufin[offset++] = (byte) 'U';
		if (blockID == '1' || blockID == '2') {
			secbufin[offset++] = blockID;
		} else {
			logger.error(func + "failed! blockID is wrong!\n" + inputPara);
			return (2403);
		}
		secbufin[offset++] = (byte) '1';
		switch (mode) {
		case '1':
			secbufin[offset++] = (byte) '0';
			break;
		case '2':
			secbufin[offset++] = (byte) '1';
			break;
		default:
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return (2353);
		}
		secbufin[offset++] = (byte) '1';

		// 获取秘钥令牌
		byte tradetype = '1';
		byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}
		// 秘钥方案标识默认0
		secbufin[offset++] = 0;

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return 2326; // 数据转换错误
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/*
		 * 初始化向量16为ASCII可转，无需转换
		 */
		ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}
		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		/*
		 * macdata长度4位
		 */
		byte[] strlen = Integer.toString(macData.length).getBytes();
		System.arraycopy("0000".getBytes(), 0, secbufin, offset, 4);
		System.arraycopy(strlen, 0, secbufin, offset + 4 - strlen.length,
				strlen.length);
		offset += 4;

		/* 被运算数据转为ASCII */
		byte[] tmp1 = new byte[macLen * 2];
		nRet = DataConvert.hex2Str(macData, macLen, tmp1);
		if (nRet != 0) {
			return 2326; // 数据转换错误
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, mac, 0,
				16);
		logger.info("mac = [" + (new String(mac)).trim() + "]");
		return 0;
	}

	public int generateMAC_new(byte[] appid, byte[] nodeid, byte keytype,
			byte mode, byte[] iv, int macLen, byte[] macData, byte[] mac)
			throws IOException {

		int iRet = -1;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macData = getStrInPara(macData);

		String func = "generateMAC_new() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "mode = [" + mode + "], " + "iv = [" + str_iv + "], "
				+ "macLen = [" + macLen + "], " + "macData = [" + str_macData
				+ "]";
		logger.info(func + "() start!\n" + inputPara);

		if (appid == null || nodeid == null || iv == null || macData == null
				|| mac == null) {
			logger.error(func + "failed! input parament cannot be NULL!\n"
					+ inputPara);
			return (2321);
		}

		/* 初始化变量 */
		int iBlockLen = 1024;

		int iTimes = macData.length / iBlockLen;
		int iNum = macData.length % iBlockLen;

		if (iNum == 0) {
			iTimes--;
			iNum = iBlockLen;
		}

		byte[] tmpMacData = new byte[iBlockLen];
		byte[] tmpMac = new byte[16];

		for (int i = 0; i < iTimes; i++) {

			System.arraycopy(macData, i * iBlockLen, tmpMacData, 0, iBlockLen);

			iRet = generateMAC(appid, nodeid, (byte) '1', keytype, mode, iv,
					tmpMacData.length, tmpMacData, tmpMac);

			if (iRet != 0) {
				logger.error(func + "failed! hsm ErrorCode = [" + iRet + "]\n"
						+ inputPara);
				return iRet;
			}

			// 新的iv是当次循环的mac
			System.arraycopy(tmpMac, 0, iv, 0, 16);
		}

		// 最后一块计算mac
		tmpMacData = new byte[iNum];
		System.arraycopy(macData, iTimes * iBlockLen, tmpMacData, 0, iNum);

		iRet = generateMAC(appid, nodeid, (byte) '2', keytype, mode, iv,
				tmpMacData.length, tmpMacData, mac);

		if (iRet != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + iRet + "]\n"
					+ inputPara);
			return iRet;
		}

		return 0;
	}

	public int verifyMAC(byte[] appid, byte[] nodeid, byte keytype, byte mode,
			byte[] iv, byte[] macLen, byte[] macData, byte[] mac)
			throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int datalen = 0;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macLen = getStrInPara(macLen);
		String str_macData = getStrInPara(macData);
		String str_mac = getStrInPara(mac);

		String func = "verifyMAC() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "mode = [" + mode + "], " + "iv = [" + str_iv + "], "
				+ "macLen = [" + str_macLen + "], " + "macData = ["
				+ str_macData + "], " + "mac = [" + str_mac + "]";
		logger.info(func + "start!\n" + inputPara);
		int ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}

		ret = CheckDigit(macLen, 4, 4);
		if (ret != 0) {
			logger.error(func + "failed! macLen is wrong!\n" + inputPara);
			return ret;
		}

		if (mode != '1' && mode != '2') {
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return (2353);
		}

		if (mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return (2321);
		}

		secbufin[offset++] = (byte) 'Z';
		secbufin[offset++] = (byte) '6';

		System.arraycopy(mac, 0, secbufin, offset, 8);
		offset += 8;

		secbufin[offset++] = (byte) '3';
		secbufin[offset++] = (byte) '1';
		if (mode == '1') {
			secbufin[offset++] = (byte) '0';
		} else if (mode == '2') {
			secbufin[offset++] = (byte) '1';
		}
		secbufin[offset++] = (byte) '1';

		byte tradetype = '2';
		byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		secbufin[offset++] = 0;

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/* 初始化向量 */
		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		/* macdata长度4位 */
		datalen = ((macLen[0] - '0') * 1000 + (macLen[1] - '0') * 100
				+ (macLen[2] - '0') * 10 + (macLen[3] - '0'));
		secbufin[offset++] = (byte) (((datalen >> 12) & 0x0F) + '0');
		secbufin[offset++] = (byte) (((datalen >> 8) & 0x0F) + '0');
		secbufin[offset++] = (byte) (((datalen >> 4) & 0x0F) + '0');
		secbufin[offset++] = (byte) ((datalen & 0x0F) + '0');
		/* 被运算数据转为ASCII */
		byte[] tmp1 = new byte[datalen * 2];
		nRet = DataConvert.hex2Str(macData, datalen, tmp1);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		System.arraycopy(secbufin, 0, secbufin, 0, offset);
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}

		logger.info(func + "Succeed End!");
		return 0;
	}

	// CVN生成
	public int generateCVN(byte[] appid, byte[] nodeid, byte[] accNo,
			byte[] srvCode, byte[] vldPeriod, byte[] cvv) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int sndLen = 0;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_accNo = getStrInPara(accNo);
		String str_srvCode = getStrInPara(srvCode);
		String str_vldPeriod = getStrInPara(vldPeriod);

		String func = "generateCVN() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "accNo = [" + str_accNo + "], "
				+ "srvCode = [" + str_srvCode + "], " + "vldPeriod = ["
				+ str_vldPeriod + "]";
		logger.info(func + "start!\n" + inputPara);

		sndLen = ((vldPeriod[2] - '0') * 10 + (vldPeriod[3] - '0'));
		if (sndLen < 1 || sndLen > 12) {
			logger.error(func + "failed! vldPeriod = [" + new String(vldPeriod)
					+ "[, vldPeriod is wrong!\n" + inputPara);
			return (2308);
		}

		if (cvv == null) {
			logger.error(func + "failed! vldPeriod = [" + new String(vldPeriod)
					+ "[, vldPeriod is wrong!\n" + inputPara);
			return (2321);
		}

		secbufin[offset++] = (byte) 'C';
		secbufin[offset++] = (byte) 'W';

		byte tradetype = '2';
		byte[] keytoken = new byte[112];
		/* 秘钥类型 固定为 '5' */
		int nRet = readKeyToken(appid, nodeid, (byte) '5', tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/* 账号 */
		System.arraycopy(accNo, 0, secbufin, offset, accNo.length);
		offset += accNo.length;

		secbufin[offset++] = ';';
		/* 失效日期 */
		System.arraycopy(vldPeriod, 0, secbufin, offset, 4);
		offset += 4;
		/* 服务代码 */
		System.arraycopy(srvCode, 0, secbufin, offset, 3);
		offset += 4;

		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, cvv, 0, 3);
		cvv[3] = 0x00;
		// CVN属敏感数据，日志中不输出明文
		logger.info("cvv = [***]");
		logger.info(func + "Succeed End!");
		return 0;
	}

}
