package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
	// 定义日志处理组件对象
	static Logger logger = Logger.getLogger(SecApi.class.getName());

	// 日志中只保留末尾visible位，其余以*代替
	private static String maskPara(String s, int visible) {
		if (s == null) {
			return null;
		}
		int hidden = s.length() > visible ? s.length() - visible : s.length();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < hidden; i++) {
			sb.append('*');
		}
		sb.append(s.substring(hidden));
		return sb.toString();
	}

	/// PIN转换
	public int convertPIN(byte appid1[], byte nodeid1[], byte inPinBlock[],
			byte inAccNo1[], byte inPinFmt[], byte appid2[], byte nodeid2[],
			byte outAccNo1[], byte outPinFmt[], byte outPinBlock[])
			throws IOException {
		// 1.定义变量/////////////////////////////////////////////////////////////////
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2; // 请求数据从消息头之后开始
		/////////////////////////////////////////////////////////////////////////////
		int plen = 0;

		byte ifmt = 0, ofmt = 0;
		byte keytype, tradetype; // 密钥类型和交易类型
		byte keytoken1[], keytoken2[];

		/////// 加密解密打印日志使用的变量///////////////////////////////////////////
		String str_appid1 = getStrInPara(appid1);
		String str_nodeid1 = getStrInPara(nodeid1);
		String str_inPinBlock = maskPara(getStrInPara(inPinBlock), 0);
		String str_inAccNo1 = maskPara(getStrInPara(inAccNo1), 4);
		String str_inPinFmt = getStrInPara(inPinFmt);
		String str_appid2 = getStrInPara(appid2);
		String str_nodeid2 = getStrInPara(nodeid2);
		String str_outAccNo1 = maskPara(getStrInPara(outAccNo1), 4);
		String str_outPinFmt = getStrInPara(outPinFmt);

		String func = "convertPIN() "; // 函数名
		String inputPara = "appid1 = [" + str_appid1 + "], " + "nodeid1 = ["
				+ str_nodeid1 + "], " + "inP inBlock = [" + str_inPinBlock
				+ "], " + "inAccNo1 = [" + str_inAccNo1 + "], " + "inPinFmt = ["
				+ str_inPinFmt + "], " + "appid2 = [" + str_appid2 + "], "
				+ "nodeid2 = [" + str_nodeid2 + "], " + "outAccNo1 = ["
				+ str_outAccNo1 + "], " + "outPinFmt = [" + str_outPinFmt + "]";
		logger.info(func + "start!" + "\n" + inputPara);
		/// 2.检查参数
		// 2.1. inPingFmt必须是2位数字
		int ret;
		ret = CheckDigit(inPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! inPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.2. outPingFmt必须是2位数字
		ret = CheckDigit(outPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! outPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.3. 如果inPinFmt第二位为6，则账号置零并改用01格式，否则输入的inAccNo1必须是13到19位的数字
		ifmt = inPinFmt[1];
		if (ifmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, inAccNo1, 0,
					inAccNo1.length);
			System.arraycopy("01".getBytes(), 0, inPinFmt, 0, 2);
		} else {
			ret = CheckDigit(inAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! inAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}

		// 2.4. 如果outPinFmt第二位为6，则账号置零并改用01格式，否则输入的outAccNo1必须是13到19位的数字
		ofmt = outPinFmt[1];
		if (ofmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, outAccNo1, 0,
					outAccNo1.length);
			System.arraycopy("01".getBytes(), 0, outPinFmt, 0, 2);
		} else {
			ret = CheckDigit(outAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! outAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}

		if (outPinBlock == null) {
			logger.error(func + "failed! pinBlock cannot be NULL!\n"
					+ inputPara);
			return 2321; // SEC_ERR_PARAM
		}

		// 3.构造加密机请求数据
		// 3.1 加密机功能标识符
		secbufin[offset++] = 'X';
		secbufin[offset++] = 'C';
		// 3.2 源PIN密钥1的密钥令牌，转成十六进制字符串
		keytype = 0x34;
		tradetype = 0x23;
		keytoken1 = new byte[112];
		int nRet = readKeyToken(appid1, nodeid1, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp1 = new byte[keytoken1.length * 2];
		nRet = DataConvert.hex2Str(keytoken1, keytoken1.length, tmp1);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += 224;
		// 3.3 目的PIN密钥2的密钥令牌，转成十六进制字符串
		keytype = 0x34;
		tradetype = 0x23;
		keytoken2 = new byte[112];
		int nRet1 = readKeyToken(appid2, nodeid2, keytype, tradetype, keytoken2);
		if (nRet1 != 0) {
			return nRet1;
		}
		secbufin[offset++] = 0;
		byte[] tmp2 = new byte[keytoken1.length * 2];
		nRet1 = DataConvert.hex2Str(keytoken2, keytoken2.length, tmp2);
		if (nRet1 != 0) {
			return 2326;
		}
		System.arraycopy(tmp2, 0, secbufin, offset, tmp2.length);
		offset += 224;

		// 3.4 源PIN密钥1的格式标签，对纯密钥，必须为12
		System.arraycopy("12".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.5 源PIN密钥1加密PIN信息
		System.arraycopy(inPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.6 inPinFmt[2]
		System.arraycopy(inPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.7 outPinFmt[2]
		System.arraycopy(outPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.8. 根据inPinFmt第二位拷贝相应的主账号给加密机
		switch (ifmt) {
		case '1':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
			break;
		case '2':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 10);
			offset += 10;
			break;
		case '4':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		case '5':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		default:
			break;
		}
		// 3.9. 根据outPinFmt第二位拷贝相应的主账号给加密机
		switch (ofmt) {
		case '1':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
			break;
		case '2':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
			break;
		case '4':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		case '5':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		default:
			break;
		}
		logger.debug("secbufin [len] = " + offset);

		// 4.与加密机通讯
		int outlen;
		outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [len] = " + outlen);

		// 5.分析加密机返回值
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		int err;
		err = (((DataConvert.char2Hex(err1) << 4) & 0xf0)
				| (DataConvert.char2Hex(err2) & 0x0f));
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 6,
				outPinBlock, 0, 16);
		outPinBlock[16] = 0;
		logger.info("outPinBlock = [" + maskPara((new String(outPinBlock)).trim(), 0) + "]");
		logger.info(func + "Succeed End!");
		return 0;
	}
	/// 校验密码
	/// 输入：appid1，nodeid1，加密的PIN，inAccNo1，inPinFmt，appid2，nodeid2，dbAccNo1，dbPinBlock
	/// 输出：成功返回0，失败非0
	public int verifyPIN(byte appid1[], byte nodeid1[],
			byte inPinBlock[], byte inAccNo1[], byte inPinFmt[], byte appid2[],
			byte nodeid2[], byte dbAccNo1[], byte dbPinBlock[])
			throws IOException {
		// 1.定义变量/////////////////////////////////////////////////////////////////
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2; // 请求数据从消息头之后开始
		/////////////////////////////////////////////////////////////////////////////
		int plen = 0;
		int err;
		byte ifmt = 0;
		byte keytype, tradetype;
		byte keytoken[], keytoken1[];

		/////// 加密解密打印日志使用的变量///////////////////////////////////////////
		String str_appid1 = getStrInPara(appid1);
		String str_nodeid1 = getStrInPara(nodeid1);
		String str_inPinBlock = maskPara(getStrInPara(inPinBlock), 0);
		String str_inAccNo1 = maskPara(getStrInPara(inAccNo1), 4);
		String str_inPinFmt = getStrInPara(inPinFmt);
		String str_appid2 = getStrInPara(appid2);
		String str_nodeid2 = getStrInPara(nodeid2);
		String str_dbAccNo1 = maskPara(getStrInPara(dbAccNo1), 4);
		String str_dbPinBlock = maskPara(getStrInPara(dbPinBlock), 0);

		String func = "verifyPIN() "; // 函数名
		String inputPara = "appid1 = [" + str_appid1 + "], " + "nodeid1 = ["
				+ str_nodeid1 + "], " + "inP inBlock = [" + str_inPinBlock
				+ "], " + "inAccNo1 = [" + str_inAccNo1 + "], " + "inPinFmt = ["
				+ str_inPinFmt + "], " + "appid2 = [" + str_appid2 + "], "
				+ "nodeid2 = [" + str_nodeid2 + "], " + "dbAccNo1 = ["
				+ str_dbAccNo1 + "], " + "dbPinBlock = [" + str_dbPinBlock
				+ "]";
		logger.info(func + "start!" + "\n" + inputPara);
		/// 2.检查参数
		// 2.1. inPingFmt[]必须是2位数字
		int ret;
		ret = CheckDigit(inPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! inPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.2. inPingBlock[]必须是16位ASCII字符
		ret = CheckAscii(inPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! inPinBlock is wrong!\n" + inputPara);
			return ret;
		}

		// 2.3. 如果inPinFmt第二位为6，则账号置零并改用01格式，否则输入的inAccNo1必须是13到19位的数字
		ifmt = inPinFmt[1];
		if (ifmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, inAccNo1, 0,
					inAccNo1.length);
			System.arraycopy("01".getBytes(), 0, inPinFmt, 0, 2);
		} else {
			ret = CheckDigit(inAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! inAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}
		// 2.4. 输入的dbAccNo必须是13到19位的数字
		ret = CheckDigit(dbAccNo1, 13, 19);
		if (ret != 0) {
			logger.error(func + "failed! dbAccNo1 is wrong!\n" + inputPara);
			return ret;
		}
		// 2.5. dbPinBlock[]必须是16位ASCII字符
		ret = CheckAscii(dbPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! dbPinBlock is wrong!\n" + inputPara);
			return ret;
		}
		if (dbPinBlock == null && inPinBlock == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
					+ inputPara);
			return 2321; // SEC_ERR_PARAM
		}
		// 3.构造加密机请求数据
		// 3.1 加密机功能标识符
		secbufin[offset++] = 'Z';
		secbufin[offset++] = '8';
		// 3.2 库中的加密PIN，长度为16
		System.arraycopy(dbPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.3 PIN密钥1的密钥令牌，转成十六进制字符串
		keytype = 0x34; 
		tradetype = 0x24;
		keytoken = new byte[112];
		int nRet = readKeyToken(appid1, nodeid1, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp = new byte[keytoken.length * 2];
		nRet = DataConvert.hex2Str(keytoken, keytoken.length, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		// 3.4 PIN密钥2的密钥令牌，转成十六进制字符串
		keytoken1 = new byte[112];
		nRet = readKeyToken(appid2, nodeid2, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp1 = new byte[keytoken1.length * 2];
		nRet = DataConvert.hex2Str(keytoken1, keytoken1.length, tmp1);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += 224;
		// 3.8 源PIN密钥1的格式标签，纯密钥
		System.arraycopy("12".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.9 源PIN密钥1加密PIN信息
		System.arraycopy(inPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.10 源PIN密钥1加密PIN块的格式标签
		System.arraycopy(inPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.11 固定值01
		System.arraycopy("01".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.12 如果inPinFmt第二位为1，则拷贝12位主账号给加密机
		if (inPinFmt[1] == '1') {
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
		}
		// 3.13 拷贝12位dbAccNo给加密机
		plen = dbAccNo1.length;
		System.arraycopy(dbAccNo1, plen - 12, secbufin, offset, 12);
		offset += 12;

		logger.debug("secbufin [len] = " + offset);

		// 4.与加密机通讯
		int outlen;
		outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [len] = " + outlen);

		// 5.分析加密机返回值
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}

	/// 校验密码
	/// 输入：appid1，nodeid1，加密的PIN，inAccNo1，inPinFmt，appid2，nodeid2，dbAccNo1，dbPinBlock
	/// 输出：成功返回0，失败非0
	public int verPIN(byte appid1[], byte nodeid1[], byte inPinBlock[],
			byte inAccNo1[], byte inPinFmt[], 
			byte appid2[], byte nodeid2[],
			byte dbAccNo1[], byte dbPinBlock[]) throws IOException {
		// 1.定义变量/////////////////////////////////////////////////////////////////
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2; // 请求数据从消息头之后开始
		/////////////////////////////////////////////////////////////////////////////
		int plen = 0;
		int err;
		byte ifmt = 0;
		byte keytoken[], keytoken1[];
		byte keytype, tradetype;

		/////// 加密解密打印日志使用的变量///////////////////////////////////////////
		String str_appid1 = getStrInPara(appid1);
		String str_nodeid1 = getStrInPara(nodeid1);
		String str_inPinBlock = maskPara(getStrInPara(inPinBlock), 0);
		String str_inAccNo1 = maskPara(getStrInPara(inAccNo1), 4);
		String str_inPinFmt = getStrInPara(inPinFmt);
		String str_appid2 = getStrInPara(appid2);
		String str_nodeid2 = getStrInPara(nodeid2);
		String str_dbAccNo1 = maskPara(getStrInPara(dbAccNo1), 4);
		String str_dbPinBlock = maskPara(getStrInPara(dbPinBlock), 0);

		String func = "verPIN() "; // 函数名
		String inputPara = "appid1 = [" + str_appid1 + "], " + "nodeid1 = ["
				+ str_nodeid1 + "], " + "inP inBlock = [" + str_inPinBlock
				+ "], " + "inAccNo1 = [" + str_inAccNo1 + "], " + "inPinFmt = ["
				+ str_inPinFmt + "], " + "appid2 = [" + str_appid2 + "], "
				+ "nodeid2 = [" + str_nodeid2 + "], " + "dbAccNo1 = ["
				+ str_dbAccNo1 + "], " + "dbPinBlock = [" + str_dbPinBlock
				+ "]";
		logger.info(func + "start!" + "\n" + inputPara);
		/// 2.检查参数
		// 2.1. inPingFmt[]必须是2位数字
		int ret;
		ret = CheckDigit(inPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! inPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.2. inPingBlock[]必须是16位ASCII字符
		ret = CheckAscii(inPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! inPinBlock is wrong!\n" + inputPara);
			return ret;
		}
		// 2.3. 如果inPinFmt第二位为6，则账号置零并改用01格式，否则输入的inAccNo1必须是13到19位的数字
		ifmt = inPinFmt[1];
		if (ifmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, inAccNo1, 0,
					inAccNo1.length);
			System.arraycopy("01".getBytes(), 0, inPinFmt, 0, 2);
		} else {
			ret = CheckDigit(inAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! inAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}
		// 2.4. 输入的dbAccNo必须是13到19位的数字
		ret = CheckDigit(dbAccNo1, 13, 19);
		if (ret != 0) {
			logger.error(func + "failed! dbAccNo1 is wrong!\n" + inputPara);
			return ret;
		}
		// 2.5. dbPinBlock[]必须是16位ASCII字符
		ret = CheckAscii(dbPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! dbPinBlock is wrong!\n" + inputPara);
			return ret;
		}
		if (dbPinBlock == null && inPinBlock == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
					+ inputPara);
			return 2321; // SEC_ERR_PARAM
		}
		if (dbPinBlock == null && inPinBlock == null)
			return 2321;

		// 3.构造加密机请求数据
		// 3.1 加密机功能标识符
		secbufin[offset++] = 'Z';
		secbufin[offset++] = '8';

		// 3.2 库中的加密PIN，长度为16
		System.arraycopy(dbPinBlock, 0, secbufin, offset, 16);
		offset += 16;

		// 3.3 PIN密钥1的密钥令牌，转成十六进制字符串
		keytype = 0x34; 
		tradetype = 0x24;
		keytoken = new byte[112];
		int nRet = readKeyToken(appid1, nodeid1, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp = new byte[keytoken.length * 2];
		nRet = DataConvert.hex2Str(keytoken, keytoken.length, tmp);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;

		// 3.4 PIN密钥2的密钥令牌，转成十六进制字符串
		keytoken1 = new byte[112];
		nRet = readKeyToken(appid2, nodeid2, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp1 = new byte[keytoken1.length * 2];
		nRet = DataConvert.hex2Str(keytoken1, keytoken1.length, tmp1);
		if (nRet != 0) {
			return 2326;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += 224;

		// 3.8 源PIN密钥1的格式标签，纯密钥
		System.arraycopy("12".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.9 源PIN密钥1加密PIN信息
		System.arraycopy(inPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.10 源PIN密钥1加密PIN块的格式标签
		System.arraycopy(inPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.11 固定值01
		System.arraycopy("01".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.12 如果inPinFmt第二位为1，则拷贝12位主账号给加密机
		if (inPinFmt[1] == '1') {
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
		}
		// 3.13 拷贝12位dbAccNo给加密机
		plen = dbAccNo1.length;
		System.arraycopy(dbAccNo1, plen - 12, secbufin, offset, 12);
		offset += 12;

		logger.debug("secbufin [len] = " + offset);

		// 4.与加密机通讯
		int outlen;
		outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [len] = " + outlen);

		// 5.分析加密机返回值
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}
	
}
