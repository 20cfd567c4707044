package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
	static Logger logger = Logger.getLogger(SecApi.class.getName());
	
	
	
	public int cryptDataPlainKey(byte[] bKeyLen, byte[] bKey, byte bEncOpt, byte[] bDataLen, byte[] bInData,
			byte[] bOutData) {

		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int nOffset = ShareVar.HsmConf.headlen + 2;
		int nKeyLen;
		int nDataLen;
		int nNewDataLen;
		byte[] bNewDataLen;
		byte bpadChar = 0x30;
		int nPanLen = 0;
        byte[] bNewData;

		String str_bKeyLen = getStrInPara(bKeyLen);
		String str_bDataLen = getStrInPara(bDataLen);
		String str_bInData = getStrInPara(bInData);
		String func = "cryptDataPlainKey() ";
        String inputPara = "bKeyLen = [" + str_bKeyLen + "], " + "bEncOpt = [" + bEncOpt + "], "
                + "bDataLen = [" + str_bDataLen + "], " + "bInData = [" + str_bInData + "]";

        logger.info(func + "start!\n" + inputPara);
		logger.debug("bKey length = [" + bKey.length + "]");

		// 组secbufin
        // 组指令
        String strTmp = "B6";
        System.arraycopy(strTmp.getBytes(), 0, secbufin, nOffset, strTmp.length());
		nOffset += strTmp.length();

        secbufin[nOffset++] = bEncOpt;

		// 密钥长度
		System.arraycopy(bKeyLen, 0, secbufin, nOffset, 4);
		nOffset += 4;
		nKeyLen = (bKeyLen[0] - 0x30) * 1000 + (bKeyLen[1] - 0x30) * 100 + (bKeyLen[2] - 0x30) * 10 + (bKeyLen[3] - 0x30);
		if (nKeyLen * 2 != bKey.length) {
			return -1;
		}
		// 密钥
		System.arraycopy(bKey, 0, secbufin, nOffset, nKeyLen * 2);
		nOffset += nKeyLen * 2;

		// 数据长度
		nDataLen = (bDataLen[0] - 0x30) * 1000 + (bDataLen[1] - 0x30) * 100 + (bDataLen[2] - 0x30) * 10 + (bDataLen[3] - 0x30);
		// 数据转换为hex
		nDataLen = nDataLen * 2;
		// 判断数据是否需要填充
		if (nDataLen % 16 != 0) {
			nPanLen = 16 - (nDataLen % 16);
		}

		// 初始化填充后数据
		nNewDataLen = nDataLen + nPanLen;
		bNewData = new byte[nNewDataLen];

		// 填充
		System.arraycopy(bInData, 0, bNewData, 0, nDataLen);
		for (int i = nDataLen; i < nNewDataLen; i++) {
			bNewData[i] = bpadChar;
		}

		// 填充后数据长度
		bNewDataLen = new byte[4];

		nNewDataLen = nNewDataLen / 2;// 长度转换为ASC格式
		bNewDataLen[0] = (byte) ((byte) (nNewDataLen / 1000 % 10) + 0x30);
		bNewDataLen[1] = (byte) ((byte) (nNewDataLen / 100 % 10) + 0x30);
		bNewDataLen[2] = (byte) ((byte) (nNewDataLen / 10 % 10) + 0x30);
		bNewDataLen[3] = (byte) ((byte) (nNewDataLen % 10) + 0x30);

		// 数据长度
		System.arraycopy(bNewDataLen, 0, secbufin, nOffset, 4);
		nOffset += 4;
		// 数据
		System.arraycopy(bNewData, 0, secbufin, nOffset, nNewDataLen * 2);
		nOffset += nNewDataLen * 2;

		// 附加内容
		secbufin[nOffset++] = 0x30;

		logger.debug("secbufin [str] = " + new String(secbufin).trim());
		int outlen = hsmLink(secbufin, nOffset, secbufout);
		if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            logger.debug("bKey length = [" + bKey.length + "]");
			return -outlen;
		}

		logger.debug("secbufout [str] = " + new String(secbufout).trim());
		// 返回报文正确性校验
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0x000000F0 | DataConvert.char2Hex(err2) & 0x0000000F;
		if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            logger.debug("bKey length = [" + bKey.length + "]");
			return err;
		}
		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 6, bOutData, 0, nNewDataLen * 2);

        logger.info("bOutData = [" + new String(bOutData).trim() + "]");
        logger.info(func + "Succeed End!");
		return 0;
	}


	public int genDESPlainKey(byte nKeyLen, byte[] bKey) {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int nOffset = ShareVar.HsmConf.headlen + 2;
		String func = "genDESPlainKey() ";
		String inputPara = "appid = [" + nKeyLen + "]";
		logger.info(func + "start!\n" + inputPara);
        // 组指令
        String strTmp = "X000091";    
		System.arraycopy(strTmp.getBytes(), 0, secbufin, nOffset, strTmp.length());
		nOffset += strTmp.length();

		switch (nKeyLen) {
		case '1':
			nKeyLen = 8;
			break;
		case '2':
			nKeyLen = 16;
			break;
		case '3':
			nKeyLen = 24;
			break;
		default:
			return -1;
		}

		secbufin[nOffset++] = (byte) (nKeyLen / 1000 % 10 + 0x30);// 密钥长度
		secbufin[nOffset++] = (byte) (nKeyLen / 100 % 10 + 0x30);// 密钥长度
		secbufin[nOffset++] = (byte) (nKeyLen / 10 % 10 + 0x30);// 密钥长度
		secbufin[nOffset++] = (byte) (nKeyLen % 10 + 0x30);// 密钥长度

		logger.debug("secbufin [str] = " + new String(secbufin).trim());
		int outlen = hsmLink(secbufin, nOffset, secbufout);
		if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + new String(secbufout).trim());
		// 返回报文正确性校验
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0x000000F0 | DataConvert.char2Hex(err2) & 0x0000000F;
		if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
			return err;
		}
		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 7, bKey, 0, nKeyLen * 2);
		logger.info("bKey length = [" + (nKeyLen * 2) + "]");
        logger.info(func + "Succeed End!");
		return 0;
	}
	
	public int convertPINHash(byte[] bNodeApp,
			byte[] bNodeID, byte[] bInPINBlock, byte[] bInAccNo, byte[] bInPINFmt, byte bHashFlag,
            byte[] bOutPINHash) throws IOException {

		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int ret = -1;
		int panlen = 0;

	    byte infmt = 0;

        byte[] bTmpAccNo = new byte[21];

		String str_bNodeApp = getStrInPara(bNodeApp);
		String str_bNodeID = getStrInPara(bNodeID);
		String str_bInPINBlock = getStrInPara(bInPINBlock);
		String str_bInAccNo = getStrInPara(bInAccNo);
		String str_bInPINFmt = getStrInPara(bInPINFmt);
		String func = "convertPINHash() ";
        String inputPara = "bNodeApp = [" + str_bNodeApp + "], " + "bNodeID = [" + str_bNodeID + "], "
                + "bInPINBlock = [" + str_bInPINBlock + "], " + "bInAccNo = [" + str_bInAccNo + "], "
                + "bInPINFmt = [" + str_bInPINFmt + "], " + "bHashFlag = [" + bHashFlag + "]";

        logger.info(func + "start!\n" + inputPara);
        panlen = bInAccNo.length;

		if (panlen < 12 || panlen > 19) {
	        logger.error(func + "failed! panlen is wrong!\n" + inputPara);
            return 2402;
		}
	    
		System.arraycopy(bInAccNo, 0, bTmpAccNo, 0, panlen);
		ret = CheckAscii(bInPINBlock, 16, 16);
		if (ret != 0) {
	        logger.error(func + "failed! bInPINBlock is wrong!\n" + inputPara);
			return ret;
        }

		ret = CheckDigit(bInPINFmt, 2, 2);
		if (ret != 0) {
	        logger.error(func + "failed! bInPINBlock is wrong!\n" + inputPara);
			return ret;
        }

		if (bOutPINHash == null) {
	        logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
			return 2321;
		}

		infmt = bInPINFmt[1];
		if (infmt == 0x36) {
			// use an all-zero account number and format "01"
		    panlen = "0000000000000000000".length();
			System.arraycopy("0000000000000000000".getBytes(), 0, bTmpAccNo, 0, panlen);
			System.arraycopy("01".getBytes(), 0, bInPINFmt, 0, 2);
		} else {
			// check the account number digits
			ret = CheckDigit(bTmpAccNo, panlen, panlen);
			if (ret != 0) {
				return ret;
			}
		}

		if (bHashFlag != 0x31 && bHashFlag != 0x32) {
			return 2404;
		}
		secbufin[offset++] = 74;
		secbufin[offset++] = 73;

		// key type
		byte tradetype = (byte) 0x23;
		byte[] keytoken = new byte[112];
		byte keytype = 0x34;
		int nRet = readKeyToken(bNodeApp, bNodeID, keytype, tradetype, keytoken);
		if(nRet != 0){
			return nRet;
		}
		secbufin[offset++] = 0x00;
		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, keytoken.length, tmp);
		if(nRet != 0)
			return 2326;
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		System.arraycopy(bInPINBlock, 0, secbufin, offset, 16);
		offset += 16;

		System.arraycopy(bInPINFmt, 0, secbufin, offset, 2);
		offset += 2;

		secbufin[offset++] = bHashFlag;
		// Pan by format
	    System.arraycopy(bTmpAccNo, 0, secbufin, offset, panlen);
		offset += panlen;

		logger.debug("secbufin [str] = " + new String(secbufin).trim());

		// send the message to the hsm
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
		    logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
			return -outlen;
		}

		logger.debug("secbufout [str] = " + new String(secbufout).trim());
		// 返回报文正确性校验
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0x000000F0 | DataConvert.char2Hex(err2) & 0x0000000F;
		if (err != 0) {
		    logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
			return err;
		}

		if (bHashFlag == 0x31) {
			System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 4, bOutPINHash, 0, 32);
			bOutPINHash[32] = 0;
		} else {
			System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 4, bOutPINHash, 0, 40);
			bOutPINHash[40] = 0;
		}

        logger.info("bOutPINHash = [" + new String(bOutPINHash).trim() + "]");
        logger.info(func + "Succeed End!");
		return 0;
	}

    public int genRsaKey(byte[] bModuleLen, byte[] bDerMode, byte[] bPublicKeyLen, byte[] bPublicKey,
            byte[] bPrivateKeyLen, byte[] bPrivateKey)
            throws IOException {

        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int mode = 0;
        int nKeyLen = 0;
        int nRet = 0;
        byte[] bKeyLen = new byte[5];
        byte[] bKeyBuffer = new byte[16000];
        byte[] bTmpBuf = new byte[16000];
        // private key length is fixed at 1416 bytes
        String sPrivateKeyLen = "1416";

        String str_bModuleLen = getStrInPara(bModuleLen);
        String str_bDerMode = getStrInPara(bDerMode);
        String func = "genRsaKey() ";
        String inputPara = "bModuleLen = [" + str_bModuleLen + "], " + "bDerMode = [" + str_bDerMode + "]";

        logger.info(func + "start!\n" + inputPara);

        if (bPublicKeyLen == null || bPublicKey == null || bPrivateKeyLen == null || bPrivateKey == null) {
            logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
            return 2321;
        }

        secbufin[offset++] = 69;
        secbufin[offset++] = 73;
        secbufin[offset++] = 0x32;

        System.arraycopy(bModuleLen, 0, secbufin, offset, 4);
        offset += 4;
        System.arraycopy(bDerMode, 0, secbufin, offset, 2);
        offset += 2;
        logger.debug("secbufin [str] = " + new String(secbufin).trim());

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout [str] = " + new String(secbufout).trim());
        // 返回报文正确性校验
        byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
        byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
        int err = (DataConvert.char2Hex(err1) << 4) & 0x000000F0 | DataConvert.char2Hex(err2) & 0x0000000F;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        // 密钥长度（2字节或者4个字节） +公钥字节规格 +公钥 +私钥长度 +私钥
        mode = secbufout[ShareVar.HsmConf.headlen + 2 + 4 + 1] & 0xFF;

        switch (mode) {// 判断长度规格
        case 0x81:// 一个字节
            nKeyLen = secbufout[ShareVar.HsmConf.headlen + 2 + 4 + 1 + 1] & 0xFF;
            nKeyLen = nKeyLen + 3;
            int2DecByte(nKeyLen, bKeyLen);// 公钥长度
            System.arraycopy(bKeyLen, 0, bPublicKeyLen, 0, 4);

            // 公钥内容
            System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 4, bKeyBuffer, 0, nKeyLen);
            nRet = DataConvert.hex2Str(bKeyBuffer, nKeyLen, bTmpBuf);
            System.arraycopy(bTmpBuf, 0, bPublicKey, 0, nKeyLen * 2);

            System.arraycopy(sPrivateKeyLen.getBytes(), 0, bPrivateKeyLen, 0, 4);

            System.arraycopy(secbufout,
                    ShareVar.HsmConf.headlen + 2 + 4 + nKeyLen + 4, bKeyBuffer, 0, 1416);
            nRet = DataConvert.hex2Str(bKeyBuffer, 1416, bTmpBuf);
            System.arraycopy(bTmpBuf, 0, bPrivateKey, 0, 2832);
            break;
        case 0x82:// 二个字节
            nKeyLen = (secbufout[ShareVar.HsmConf.headlen + 2 + 4 + 1 + 1] << 8 & 0xFF00)
                    + (secbufout[ShareVar.HsmConf.headlen + 2 + 4 + 1 + 1 + 1] & 0xFF);
            nKeyLen = nKeyLen + 4;
            int2DecByte(nKeyLen, bKeyLen);
            System.arraycopy(bKeyLen, 0, bPublicKeyLen, 0, 4);

            // 公钥内容
            System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 4, bKeyBuffer, 0, nKeyLen);
            nRet = DataConvert.hex2Str(bKeyBuffer, nKeyLen, bTmpBuf);
            System.arraycopy(bTmpBuf, 0, bPublicKey, 0, nKeyLen * 2);

            System.arraycopy(sPrivateKeyLen.getBytes(), 0, bPrivateKeyLen, 0, 4);

            System.arraycopy(secbufout,
                    ShareVar.HsmConf.headlen + 2 + 4 + nKeyLen + 4, bKeyBuffer, 0, 1416);
            nRet = DataConvert.hex2Str(bKeyBuffer, 1416, bTmpBuf);
            System.arraycopy(bTmpBuf, 0, bPrivateKey, 0, 2832);
            break;
        default:
            nKeyLen = secbufout[ShareVar.HsmConf.headlen + 2 + 4 + 1] & 0xFF;
            nKeyLen = nKeyLen + 2;
            int2DecByte(nKeyLen, bKeyLen);// 公钥长度
            System.arraycopy(bKeyLen, 0, bPublicKeyLen, 0, 4);

            // 公钥内容
            System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 4, bKeyBuffer, 0, nKeyLen);
            nRet = DataConvert.hex2Str(bKeyBuffer, nKeyLen, bTmpBuf);
            System.arraycopy(bTmpBuf, 0, bPublicKey, 0, nKeyLen * 2);

            System.arraycopy(sPrivateKeyLen.getBytes(), 0, bPrivateKeyLen, 0, 4);// 私钥长度

            // 私钥内容
            System.arraycopy(secbufout,
                    ShareVar.HsmConf.headlen + 2 + 4 + nKeyLen + 4, bKeyBuffer, 0, 1416);
            nRet = DataConvert.hex2Str(bKeyBuffer, 1416, bTmpBuf);
            System.arraycopy(bTmpBuf, 0, bPrivateKey, 0, 2832);
            break;
        }

        logger.info("bPublicKeyLen = [" + new String(bPublicKeyLen) + "], " + "bPublicKey = ["
                + new String(bPublicKey).trim() + "]");
        logger.info("bPrivateKeyLen = [" + new String(bPrivateKeyLen) + "], " + "bPrivateKey = ["
                + new String(bPrivateKey).trim() + "]");
        logger.info(func + "Succeed End!\n");
        return 0;
    }
	
}
