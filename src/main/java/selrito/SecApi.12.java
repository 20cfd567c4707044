package selrito;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SecApi {
	static Logger logger = Logger.getLogger(SecApi.class.getName());

	public int zxDecryptFile(byte[] bNodeApp,
		byte[] bNodeID,
		byte bKeyType,
		byte bCryptoMode,
		byte bAlgoMode,
		byte[] bIV,
		byte[] bInFileName,
		byte[] bOutFileName) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];

		int offset = 0;
		int ret = -1;

		int i = 0;
		int j = 0;
		byte[] bInBlockBuf = new byte[1024];
		byte[] bOutBlockBuf = new byte[2048];

		int iBlockNum = 0;
		int iMod = 0;
		int iLeftBytes = 0;
		byte tradeType = 0;
		byte[] keytoken = new byte[112];
		byte[] strkeytoken = new byte[224];
		byte[] bBufLen = new byte[5];
		byte[] bTmpKeyType = new byte[4];
		byte[] bTmpOutFileName = new byte[256];

		File inFile = null;
		File outFile = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		long lFileLen = 0;

		String str_bNodeApp = getStrInPara(bNodeApp);
		String str_bNodeID = getStrInPara(bNodeID);
		String str_bIV = getStrInPara(bIV);
		String str_bInFileName = getStrInPara(bInFileName);
		String str_bOutFileName = getStrInPara(bOutFileName);
		String func = "zxDecryptFile() ";
		String inputPara = "bNodeApp = [" + str_bNodeApp + "], " +
				"bNodeID = [" + str_bNodeID + "], " +
				"bKeyType = [" + bKeyType + "], " +
				"bCryptoMode = [" + bCryptoMode + "], " +
				"bAlgoMode = [" + bAlgoMode + "], " +
				"bIV = [" + str_bIV + "], " +
				"bInFileName = [" + str_bInFileName + "], " +
				"bOutFileName = [" + str_bOutFileName + "]";
		logger.info(func + "start!\n" + inputPara);

		/***********************************************************
		 入口参数检查
		 ***********************************************************/
		if (bOutFileName == null) {
			logger.error(func + "failed! bOutFileName cannot be NULL!\n"
				+ inputPara);
			return 2321;
		} else if (bCryptoMode != '0' && bCryptoMode != '1') {
			logger.error(func + "failed! bCryptoMode is wrong!\n"
				+ inputPara);
			return 2404;
		} else if (bAlgoMode != '0' && bAlgoMode != '1') {
			logger.error(func + "failed! bAlgoMode is wrong!\n"
				+ inputPara);
			return 2404;
		} else if ((ret = CheckAscii(bIV, 16, 16)) != 0) {
			logger.error(func + "failed! bIV is wrong!\n"
				+ inputPara);
			return ret;
		}

		/***********************************************************
		 生成输出文件名
		 ***********************************************************/
		if (bOutFileName.length == 0) {
			String sTmpOutFile = new String(bInFileName);
			if (bCryptoMode == '0')
				sTmpOutFile = sTmpOutFile.concat(".dec");
			else
				sTmpOutFile = sTmpOutFile.concat(".enc");

			System.arraycopy(sTmpOutFile.getBytes(), 0, bTmpOutFileName, 0, sTmpOutFile.getBytes().length);
		} else {
			System.arraycopy(bOutFileName, 0, bTmpOutFileName, 0, bOutFileName.length);
		}

		/***********************************************************
		 获取待加解密文件大小
		 ***********************************************************/
		inFile = new File(new String(bInFileName));
		if (!inFile.exists() || !inFile.canRead()) {
			return 2402;
		}

		lFileLen = inFile.length();
		iBlockNum = (int) (lFileLen / 1024);
		iMod = (int) (lFileLen % 1024);

		/***********************************************************
		 建立读文件和写文件的流通道
		 ***********************************************************/
		try {
			inStream = new FileInputStream(inFile);
			// the name buffer is zero-padded; drop the padding
			outFile = new File(new String(bTmpOutFileName).trim());
			outStream = new FileOutputStream(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		SecSocket ss = new SecSocket();
		ss.connect();

		/***********************************************************
		 通过密卡进行加解密
		 1. 检查文件大小是否超过密卡允许最大数据块，
		 如果超过则按最大数据块长度循环处理，直到加解密最后一块数据
		 ***********************************************************/
		for (i = 0; i < iBlockNum; i++) {
			iLeftBytes = inStream.available();
			if (iLeftBytes < 1024) {
				return 2402;
			} else {
				try {
					int bytesRead = 0;
					bytesRead = inStream.read(bInBlockBuf, 0, 1024);
					if (bytesRead != 1024)
						return 2402;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/***********************************************************
			 2.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;

			secbufin[offset++] = 0x42;//'B';
			secbufin[offset++] = 0x38;//'8';

			switch (bKeyType) {
				case '2': //2 - ZPK
					System.arraycopy("000".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '3': //3 - TMK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '4': //4 - TPK
					System.arraycopy("001".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '7': //7 - ZEK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '8': //8 - TEK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '9': //9 - ZAK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				default:
					logger.error(func + "failed! bKeyType is wrong!\n"
						+ inputPara);
					return 2372;
			}

			System.arraycopy(bTmpKeyType, 0, secbufin, offset, 3);
			offset += 3;

			if (bCryptoMode == 0x31) {
				tradeType = 1;
			} else {
				tradeType = 2;
			}

			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return 2326;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;

			secbufin[offset++] = bCryptoMode;
			secbufin[offset++] = bAlgoMode;
			if (bAlgoMode == 0x31) {
				System.arraycopy(bIV, 0, secbufin, offset, 16);
				offset += 16;
			}

			int2DecByte(1024, bBufLen);
			System.arraycopy(bBufLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, 1024, bOutBlockBuf);
			if (ret != 0) {
				return 2326;
			}
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, 2048);
			offset += 2048;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'

			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到输出文件中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bBufLen, 0, 4);
			int outbuflen = (bBufLen[0] - 48) * 1000
				+ (bBufLen[1] - 48) * 100
				+ (bBufLen[2] - 48) * 10
				+ (bBufLen[3] - 48);
			if (outbuflen < 0 || 2 * outbuflen > bOutBlockBuf.length
				|| 2 + ShareVar.HsmConf.headlen + 4 + 4 + 2 * outbuflen > secbufout.length) {
				return 2326;
			}
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + 4, bOutBlockBuf, 0, 2 * outbuflen);
			ret = DataConvert.str2Hex(bOutBlockBuf, 2 * outbuflen, bInBlockBuf);
			if (ret != 0) {
				return 2326;
			}
			try {
				outStream.write(bInBlockBuf, 0, outbuflen);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/***********************************************************
		 继续处理余数据
		 ***********************************************************/
		if (iMod > 0) {
			/***********************************************************
			 1.  从文件中读取数据块
			 ***********************************************************/
			iLeftBytes = inStream.available();
			if (iLeftBytes < iMod) {
				return 2402;
			} else {
				try {
					int bytesRead = 0;
					bytesRead = inStream.read(bInBlockBuf, 0, iMod);
					if (bytesRead != iMod)
						return 2402;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/***********************************************************
			 2. 检查余数是否是8的倍数，如果不是，扩展成8的倍数
			 ***********************************************************/
			if (iMod % 8 > 0)
				iMod = iMod + 8 - (iMod % 8);

			/***********************************************************
			 3.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;
			secbufin[offset++] = 0x42;//'B';
			secbufin[offset++] = 0x38;//'8';

			switch (bKeyType) {
				case '2': //2 - ZPK
					System.arraycopy("000".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '3': //3 - TMK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '4': //4 - TPK
					System.arraycopy("001".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '7': //7 - ZEK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '8': //8 - TEK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '9': //9 - ZAK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				default:
					logger.error(func + "failed! bKeyType is wrong!\n"
						+ inputPara);
					return 2372;
			}
			System.arraycopy(bTmpKeyType, 0, secbufin, offset, 3);
			offset += 3;

			if (bCryptoMode == 0x31) {
				tradeType = 1;
			} else {
				tradeType = 2;
			}

			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return 2326;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;

			secbufin[offset++] = bCryptoMode;
			secbufin[offset++] = bAlgoMode;
			if (bAlgoMode == 0x31) {
				System.arraycopy(bIV, 0, secbufin, offset, 16);
				offset += 16;
			}

			int2DecByte(iMod, bBufLen);
			System.arraycopy(bBufLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, iMod, bOutBlockBuf);
			if (ret != 0) {
				return 2326;
			}
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, iMod * 2);
			offset += iMod * 2;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'
			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写加密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误代码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到输出文件中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bBufLen, 0, 4);
			int outbuflen = (bBufLen[0] - 48) * 1000
				+ (bBufLen[1] - 48) * 100
				+ (bBufLen[2] - 48) * 10
				+ (bBufLen[3] - 48);
			if (outbuflen < 0 || 2 * outbuflen > bOutBlockBuf.length
				|| 2 + ShareVar.HsmConf.headlen + 4 + 4 + 2 * outbuflen > secbufout.length) {
				return 2326;
			}
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + 4, bOutBlockBuf, 0, 2 * outbuflen);
			ret = DataConvert.str2Hex(bOutBlockBuf, 2 * outbuflen, bInBlockBuf);
			if (ret != 0) {
				return 2326;
			}
			try {
				outStream.write(bInBlockBuf, 0, outbuflen);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// closes the streams and the socket
		try {
			inStream.close();
			outStream.close();
			ss.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.info(func + "Succeed End!");
		return 0;
	}

    public int zxUMSGenMac(byte[] bNodeApp,
		byte[] bNodeID,
		byte bKeyType,
		byte bMode,
		byte[] bIV,
		int iMACDataLen,
		byte[] bMACData,
		byte[] bMAC) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];

		int offset = 0;
		int ret = -1;

		int i = 0;
		int j = 0;
		byte[] bInBlockBuf = new byte[1024];
		byte[] bOutBlockBuf = new byte[2048];

		int iBlockNum = 0;
		int iMod = 0;
		byte tradeType = 0;
		byte[] keytoken = new byte[112];
		byte[] strkeytoken = new byte[224];
		byte[] bMACDataLen = new byte[5];
		byte[] bTmpMAC = new byte[17];
		byte[] bTmpIV = new byte[17];

		String str_bNodeApp = getStrInPara(bNodeApp);
		String str_bNodeID = getStrInPara(bNodeID);
		String str_bIV = getStrInPara(bIV);
		String str_bMACData = getStrInPara(bMACData);
		String func = "zxUMSGenMac() ";
		String inputPara = "bNodeApp = [" + str_bNodeApp + "], " +
				"bNodeID = [" + str_bNodeID + "], " +
				"bKeyType = [" + bKeyType + "], " +
				"bMode = [" + bMode + "], " +
				"bIV = [" + str_bIV + "], " +
				"iMACDataLen = [" + iMACDataLen + "], " +
				"bMACData = [" + str_bMACData + "]";
		logger.info(func + "start!\n" + inputPara);

		/***********************************************************
		 入口参数检查
		 ***********************************************************/
		if (bMAC == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
				+ inputPara);
			return 2321;
		} else if (bMode != '1' && bMode != '2') {
			logger.error(func + "failed! bMode is wrong!\n"
				+ inputPara);
			return 2353;
		} else if ((ret = CheckAscii(bIV, 16, 16)) != 0) {
			logger.error(func + "failed! bIV is wrong!\n"
				+ inputPara);
			return ret;
		} else if (iMACDataLen < 0) {
			logger.error(func + "failed! iMACDataLen is wrong!\n"
				+ inputPara);
			return 2402;
		}

		iBlockNum = iMACDataLen / 1024;
		iMod = iMACDataLen % 1024;

		System.arraycopy(bIV, 0, bTmpIV, 0, 16);

		SecSocket ss = new SecSocket();
		ss.connect();

		/***********************************************************
		 通过密卡产生MAC
		 1. 检查iMACDataLen的大小是否超过密卡允许最大数据块，
		 如果超过则按最大数据块长度循环处理，直到计算最后一块数据的MAC
		 ***********************************************************/
		for (i = 0; i < iBlockNum; i++) {
			/***********************************************************
			 *  2. 从BUF中读取数据块
			 ***********************************************************/
			System.arraycopy(bMACData, i * 1024, bInBlockBuf, 0, 1024);

			/***********************************************************
			 3.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;
			secbufin[offset++] = 0x4D;//'M';
			secbufin[offset++] = 0x53;//'S';
			secbufin[offset++] = 0x33;//'3';
			secbufin[offset++] = 0x31;//'1';
			if (bMode == '1')
				secbufin[offset++] = 0x30;//'0';
			else
				secbufin[offset++] = 0x31;//'1';
			secbufin[offset++] = 0x31;//'1';

			tradeType = 49;
			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return 2326;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, strkeytoken.length);
			offset += 224;

			System.arraycopy(bTmpIV, 0, secbufin, offset, 16);
			offset += 16;

			int2HexByte(1024, bMACDataLen);
			System.arraycopy(bMACDataLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, 1024, bOutBlockBuf);
			if (ret != 0) {
				return 2326;
			}
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, 2048);
			offset += 2048;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'
			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收加密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误代码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到MAC中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bTmpMAC, 0, 16);
			bTmpMAC[16] = 0;
			System.arraycopy(bTmpMAC, 0, bTmpIV, 0, 16);
			bTmpIV[16] = 0;
		}

		/***********************************************************
		 继续处理余数据
		 1.  从BUF中读取数据块
		 ***********************************************************/
		if (iMod > 0) {
			System.arraycopy(bMACData, i * 1024, bInBlockBuf, 0, iMod);

			/***********************************************************
			 2. 检查余数是否是8的倍数，如果不是，扩展成8的倍数
			 ***********************************************************/
			if (iMod % 8 > 0)
				iMod = iMod + 8 - (iMod % 8); //入参长度必须是8字节的倍数

			/***********************************************************
			 3.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;
			secbufin[offset++] = 0x4D;//'M';
			secbufin[offset++] = 0x53;//'S';
			secbufin[offset++] = 0x33;//'3';
			secbufin[offset++] = 0x31;//'1';
			if (bMode == '1')
				secbufin[offset++] = 0x30;//'0';
			else
				secbufin[offset++] = 0x31;//'1';
			secbufin[offset++] = 0x31;//'1';

			tradeType = 49;
			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return 2326;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;

			System.arraycopy(bTmpIV, 0, secbufin, offset, 16);
			offset += 16;

			int2HexByte(iMod, bMACDataLen);
			System.arraycopy(bMACDataLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, iMod, bOutBlockBuf);
			if (ret != 0) {
				return 2326;
			}

			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, iMod * 2);
			offset += iMod * 2;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'
			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误代码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到MAC中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bTmpMAC, 0, 16);
			bTmpMAC[16] = 0;
		}

		System.arraycopy(bTmpMAC, 0, bMAC, 0, 16);

		ss.close();
		logger.info(func + "Succeed End!");
		return 0;
	}

}
