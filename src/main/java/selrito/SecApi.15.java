package selrito;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {

    static Logger logger = Logger.getLogger(SecApi.class.getName());

    public int SMAPICalcARPC(byte[] nodeApp, byte[] nodeID,
                             byte keytype, byte iccType,
                             byte[] pbCardFactor, byte[] pbSessionFactor,
                             byte[] pbARQC, byte[] pbARC, byte[] pbARPC) throws IOException {

        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int iRet = 0;
        int err;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_pbCardFactor = getStrInPara(pbCardFactor);
        String str_pbSessionFactor = getStrInPara(pbSessionFactor);
        String str_pbARQC = getStrInPara(pbARQC);
        String str_pbARC = getStrInPara(pbARC);

        String func = "SMAPICalcARPC() ";
        String inputPara = "nodeApp = [" + str_nodeApp + "], " +
                "nodeID = [" + str_nodeID + "], " +
                "keytype = [" + keytype + "], " +
                "iccType = [" + iccType + "], " +
                "pbCardFactor[" + str_pbCardFactor + "], " +
                "pbSessionFactor = [" + str_pbSessionFactor + "], " +
                "pbARQC = [" + str_pbARQC + "], " +
                "pbARC = [" + str_pbARC + "]";
        logger.info(func + "start!\n" + inputPara);

        if (nodeApp == null || nodeID == null ||
                pbCardFactor == null || pbSessionFactor == null ||
                pbARQC == null || pbARC == null ||
                pbARPC == null) {
            logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
            return 2321;
        }

        secbufin[offset++] = 'V';
        secbufin[offset++] = 'G';
        secbufin[offset++] = iccType;

        // HSM key type code for the requested key type
        switch (keytype) {
            case 50:
                System.arraycopy("000".getBytes(), 0, secbufin, offset, 3);
                break;
            case 51:
                System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
                break;
            case 52:
                System.arraycopy("001".getBytes(), 0, secbufin, offset, 3);
                break;
            case 55:
                System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
                break;
            case 56:
                System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
                break;
            case 57:
                System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
                break;
            case 65:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            case 66:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            case 67:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            default:
                logger.error(func + "failed! keytype is wrong!\n" + inputPara);
                return 2372;

        }

        offset += 3;
        secbufin[offset++] = 0;

        byte tradeType = 1;
        byte[] keytoken = new byte[112];
        iRet = readKeyToken(nodeApp, nodeID, keytype, tradeType, keytoken);
        if (iRet != 0) {
            return iRet;
        }

        byte[] strkeytoken = new byte[224];
        iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
        if (iRet != 0) {
            return 2326;
        }

        System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
        offset += 224;

        System.arraycopy(pbCardFactor, 0, secbufin, offset, pbCardFactor.length);
        offset += pbCardFactor.length;

        System.arraycopy(pbSessionFactor, 0, secbufin, offset, pbSessionFactor.length);
        offset += pbSessionFactor.length;

        System.arraycopy(pbARQC, 0, secbufin, offset, pbARQC.length);
        offset += pbARQC.length;

        System.arraycopy(pbARC, 0, secbufin, offset, pbARC.length);
        offset += pbARC.length;

        logger.debug("secbufin length = " + offset);

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout length = " + outlen);

        byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
        err = ((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert.char2Hex(err2) & 0xf);
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, pbARPC, 0, 16);
        logger.info("pbARPC length = [16]");

        logger.info(func + "Succeed End!");

        return 0;
    }

    public int SMAPIEncryptWithDerivedKey(byte[] nodeApp, byte[] nodeID,
                                          byte keytype, byte nType,
                                          byte iccType, byte nMode,
                                          byte[] pbCardFactor, byte[] pbSessionFactor,
                                          byte[] pbIV,
                                          byte[] pbInData, int nInLen,
                                          byte[] pbOutData,
                                          byte[] pnOutLen) throws IOException {

        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int iRet = 0;
        int err;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_pbCardFactor = getStrInPara(pbCardFactor);
        String str_pbSessionFactor = getStrInPara(pbSessionFactor);
        String str_pbIV = getStrInPara(pbIV);
        String str_pbInData = getStrInPara(pbInData);

        String func = "SMAPIEncryptWithDerivedKey() ";
        String inputPara = "nodeApp = [" + str_nodeApp + "], " +
                "nodeID = [" + str_nodeID + "], " +
                "keytype = [" + keytype + "], " +
                "nType = [" + nType + "], " +
                "iccType = [" + iccType + "], " +
                "nMode = [" + nMode + "], " +
                "pbCardFactor[" + str_pbCardFactor + "], " +
                "pbSessionFactor = [" + str_pbSessionFactor + "], " +
                "pbIV = [" + str_pbIV + "], " +
                "pbInData = [" + str_pbInData + "], " +
                "nInLen = [" + nInLen + "]";
        logger.info(func + "start!\n" + inputPara);

        if (nodeApp == null || nodeID == null ||
                pbCardFactor == null || pbSessionFactor == null ||
                pbInData == null || pbOutData == null ||
                pnOutLen == null) {

            logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
            return 2321;
        }

        secbufin[offset++] = 'V';
        secbufin[offset++] = 'I';

        secbufin[offset++] = nType;
        secbufin[offset++] = iccType;
        secbufin[offset++] = nMode;

        // HSM key type code for the requested key type
        switch (keytype) {
            case 50:
                System.arraycopy("000".getBytes(), 0, secbufin, offset, 3);
                break;
            case 51:
                System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
                break;
            case 52:
                System.arraycopy("001".getBytes(), 0, secbufin, offset, 3);
                break;
            case 55:
                System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
                break;
            case 56:
                System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
                break;
            case 57:
                System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
                break;
            case 65:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            case 66:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            case 67:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            default:
                logger.error(func + "failed! keytype is wrong!\n" + inputPara);
                return 2372;

        }

        offset += 3;

        secbufin[offset++] = 0;

        byte tradeType = 1;
        byte[] keytoken = new byte[112];
        iRet = readKeyToken(nodeApp, nodeID, keytype, tradeType, keytoken);
        if (iRet != 0) {
            return iRet;
        }

        byte[] strkeytoken = new byte[224];
        iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
        if (iRet != 0) {
            return 2326;
        }

        System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
        offset += 224;

        System.arraycopy(pbCardFactor, 0, secbufin, offset, pbCardFactor.length);
        offset += pbCardFactor.length;

        System.arraycopy(pbSessionFactor, 0, secbufin, offset, pbSessionFactor.length);
        offset += pbSessionFactor.length;

        // data length as four decimal digits
        secbufin[offset] = (byte) (nInLen / 1000 % 10 + '0');
        secbufin[offset + 1] = (byte) (nInLen / 100 % 10 + '0');
        secbufin[offset + 2] = (byte) (nInLen / 10 % 10 + '0');
        secbufin[offset + 3] = (byte) (nInLen % 10 + '0');

        offset += 4;

        if (nMode == '1') {
            if (pbIV == null) {
                logger.error(func + "failed! pbIV cannot be NULL!\n" + inputPara);
                return 2321;
            }

            if (pbIV.length < 16) {
                logger.error(func + "failed! pbIV.length cannot be NULL!\n" + inputPara);
                return 2402;
            }

            System.arraycopy(pbIV, 0, secbufin, offset, 16);
            offset += 16;
        }

        if (pbInData.length < nInLen * 2) {
            logger.error(func + "failed! pbInData.length is wrong!\n" + inputPara);
            return 2402;
        }
        System.arraycopy(pbInData, 0, secbufin, offset, nInLen * 2);
        offset += nInLen * 2;

        logger.debug("secbufin length = " + offset);

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout length = " + outlen);

        byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
        err = ((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert.char2Hex(err2) & 0xf);
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        int nDataLen;
        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, pnOutLen, 0, 4);
        nDataLen = (pnOutLen[0] - '0') * 1000 + (pnOutLen[1] - '0') * 100 + (pnOutLen[2] - '0') * 10 + pnOutLen[3] - '0';

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + 4, pbOutData, 0, nDataLen * 2);
        logger.info("pnOutLen = [" + new String(pnOutLen).trim() + "]");


        logger.info(func + "Succeed End!");

        return 0;
    }

    public int SMAPICalcMacWithDerivedKey(byte[] nodeApp, byte[] nodeID,
                                          byte keytype, byte iccType,
                                          byte[] pbCardFactor, byte[] pbSessionFactor,
                                          byte[] pbData, int nDataLen,
                                          byte[] pbMac) throws IOException {

        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int iRet = 0;
        int err;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_pbCardFactor = getStrInPara(pbCardFactor);
        String str_pbSessionFactor = getStrInPara(pbSessionFactor);
        String str_pbData = getStrInPara(pbData);

        String func = "SMAPICalcMacWithDerivedKey() ";
        String inputPara = "nodeApp = [" + str_nodeApp + "], " +
                "nodeID = [" + str_nodeID + "], " +
                "keytype = [" + keytype + "], " +
                "iccType = [" + iccType + "], " +
                "pbCardFactor[" + str_pbCardFactor + "], " +
                "pbSessionFactor = [" + str_pbSessionFactor + "], " +
                "pbData = [" + str_pbData + "], " +
                "nDataLen = [" + nDataLen + "]";

        logger.info(func + "start!\n" + inputPara);

        if (nodeApp == null || nodeID == null ||
                pbCardFactor == null || pbSessionFactor == null ||
                pbData == null || pbMac == null) {

            logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
            return 2321;
        }

        secbufin[offset++] = 'V';
        secbufin[offset++] = 'K';

        secbufin[offset++] = iccType;

        // HSM key type code for the requested key type
        switch (keytype) {
            case 50:
                System.arraycopy("000".getBytes(), 0, secbufin, offset, 3);
                break;
            case 51:
                System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
                break;
            case 52:
                System.arraycopy("001".getBytes(), 0, secbufin, offset, 3);
                break;
            case 55:
                System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
                break;
            case 56:
                System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
                break;
            case 57:
                System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
                break;
            case 65:
                System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
                break;
            case 66:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            case 67:
                System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
                break;
            case 68:
                System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
                break;
            default:
                logger.error(func + "failed! keytype is wrong!\n" + inputPara);
                return 2372;

        }

        offset += 3;

        secbufin[offset++] = 0;

        byte tradeType = 1;
        byte[] keytoken = new byte[112];

        iRet = readKeyToken(nodeApp, nodeID, keytype, tradeType, keytoken);
        if (iRet != 0) {
            return iRet;
        }

        byte[] strkeytoken = new byte[224];
        iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
        if (iRet != 0) {
            return 2326;
        }

        System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
        offset += 224;

        System.arraycopy(pbCardFactor, 0, secbufin, offset, pbCardFactor.length);
        offset += pbCardFactor.length;

        System.arraycopy(pbSessionFactor, 0, secbufin, offset, pbSessionFactor.length);
        offset += pbSessionFactor.length;

        // data length as four decimal digits
        secbufin[offset] = (byte) (nDataLen / 1000 % 10 + '0');
        secbufin[offset + 1] = (byte) (nDataLen / 100 % 10 + '0');
        secbufin[offset + 2] = (byte) (nDataLen / 10 % 10 + '0');
        secbufin[offset + 3] = (byte) (nDataLen % 10 + '0');
        offset += 4;

        if (pbData.length < nDataLen * 2) {
            logger.error(func + "failed! pbData.length is wrong!\n" + inputPara);
            return 2402;
        }
        System.arraycopy(pbData, 0, secbufin, offset, nDataLen * 2);
        offset += nDataLen * 2;

        logger.debug("secbufin length = " + offset);

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout length = " + outlen);

        byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
        err = ((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert.char2Hex(err2) & 0xf);
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, pbMac, 0, 16);
        logger.info("pbMac length = [16]");


        logger.info(func + "Succeed End!");

        return 0;
    }

}
