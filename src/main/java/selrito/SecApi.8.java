package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
    static Logger logger = Logger.getLogger(SecApi.class.getName());

    public int verifyCVN(byte[] appid, byte[] nodeid, byte[] accNo, byte[] srvCode, byte[] vldPeriod, byte[] cvv) throws IOException {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;

        int sndLen = 0;

        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_accNo = getStrInPara(accNo);
        String str_srvCode = getStrInPara(srvCode);
        String str_vldPeriod = getStrInPara(vldPeriod);
        String func = "verifyCVN() ";
        String inputPara = new StringBuilder().append("appid = [").append(str_appid).append("], ").append("nodeid = [").append(str_nodeid).append("], ").append("accNo = [").append(str_accNo).append("], ").append("srvCode = [").append(str_srvCode).append("], ").append("vldPeriod = [").append(str_vldPeriod).append("], ").append("cvv = [***]").toString();
        logger.info(new StringBuilder().append(func).append("start!\n").append(inputPara).toString());

        // month part of the validity period must be 01..12
        sndLen = (vldPeriod[2] - 48) * 10 + (vldPeriod[3] - 48);
        if ((sndLen < 1) || (sndLen > 12)) {
            logger.error(new StringBuilder().append(func).append("failed! vldPeriod = [").append(new String(vldPeriod)).append("[, vldPeriod is wrong!\n").append(inputPara).toString());
            return 2308;
        }

        secbufin[(offset++)] = 67;
        secbufin[(offset++)] = 89;
        byte tradetype = 50;
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, (byte) 53, tradetype, keytoken);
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

        System.arraycopy(cvv, 0, secbufin, offset, 3);
        offset += 3;

        System.arraycopy(accNo, 0, secbufin, offset, accNo.length);
        offset += accNo.length;
        secbufin[(offset++)] = 59;

        System.arraycopy(vldPeriod, 0, secbufin, offset, 4);
        offset += 4;

        System.arraycopy(srvCode, 0, secbufin, offset, 3);
        offset += 4;

        logger.debug(new StringBuilder().append("secbufin [str] = ").append(new String(secbufin).trim()).toString());

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(new StringBuilder().append(func).append("failed! ErrorCode = [").append(-outlen).append("]\n").append(inputPara).toString());
            return -outlen;
        }

        logger.debug(new StringBuilder().append("secbufout [str] = ").append(new String(secbufout).trim()).toString());

        byte err1 = secbufout[(2 + ShareVar.HsmConf.headlen + 2)];
        byte err2 = secbufout[(2 + ShareVar.HsmConf.headlen + 2 + 1)];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(new StringBuilder().append(func).append("failed! hsm ErrorCode = [").append(err).append("]\n").append(inputPara).toString());
            return err;
        }

        logger.info(new StringBuilder().append(func).append("Succeed End!").toString());
        return outlen;
    }

    public int generateIBMOffset(byte[] appid, byte[] nodeid, byte[] pinBlock, byte[] accNo, byte[] pinFmt, byte[] pinLen, byte[] decTable, byte[] pinValid, byte[] Offset) {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int offset1 = ShareVar.HsmConf.headlen + 2;

        int plen = 0;

        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_pinBlock = getStrInPara(pinBlock);
        String str_accNo = getStrInPara(accNo);
        String str_pinFmt = getStrInPara(pinFmt);
        String str_pinLen = getStrInPara(pinLen);
        String str_decTable = getStrInPara(decTable);
        String str_pinValid = getStrInPara(pinValid);
        String func = "generateIBMOffset() ";
        String inputPara = new StringBuilder().append("appid = [").append(str_appid).append("], ").append("nodeid = [").append(str_nodeid).append("], ").append("pinBlock = [").append(str_pinBlock).append("], ").append("accNo = [").append(str_accNo).append("], ").append("pinFmt = [").append(str_pinFmt).append("], ").append("pinLen = [").append(str_pinLen).append("], ").append("decTable = [").append(str_decTable).append("], ").append("pinValid = [").append(str_pinValid).append("]").toString();
        logger.info(new StringBuilder().append(func).append("start!\n").append(inputPara).toString());

        if (pinFmt != new String("06").getBytes()) {
            if ((accNo.length < 13) || (accNo.length > 19)) {
                logger.error(new StringBuilder().append(func).append("failed! accNo.length is wrong!\n").append(inputPara).toString());
                return -1;
            }

        } else {
            System.arraycopy(new String("0000000000000000000").getBytes(), 0, accNo, 0, 13);
            System.arraycopy(new String("01").getBytes(), 0, pinFmt, 0, 2);
        }

        if (pinBlock == null) {
            logger.error(new StringBuilder().append(func).append("failed! pinBlock is wrong!\n").append(inputPara).toString());
            return 2321;
        }

        secbufin[(offset++)] = 74;
        secbufin[(offset++)] = 69;
        byte keytype = 51;
        byte tradetype = 98;
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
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

        System.arraycopy(pinFmt, 0, secbufin, offset, 2);
        offset += 2;

        plen = accNo.length;
        System.arraycopy(accNo, plen - 13, secbufin, offset, 12);
        offset += 12;

        System.arraycopy(pinBlock, 0, secbufin, offset, 16);
        offset += 16;

        logger.debug(new StringBuilder().append("secbufin [str] = ").append(new String(secbufin).trim()).toString());

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(new StringBuilder().append(func).append("failed! ErrorCode = [").append(-outlen).append("]\n").append(inputPara).toString());
            return -outlen;
        }

        logger.debug(new StringBuilder().append("secbufout [str] = ").append(new String(secbufout).trim()).toString());

        secbufin[(offset1++)] = 68;
        secbufin[(offset1++)] = 69;
        byte[] keytoken1 = new byte[112];
        int nRet1 = readKeyToken(appid, nodeid, keytype, tradetype, keytoken1);
        if (nRet1 != 0) {
            return nRet1;
        }
        byte[] tmp1 = new byte[224];
        nRet = DataConvert.hex2Str(keytoken1, 112, tmp1);
        if (nRet != 0) {
            return 2326;
        }
        System.arraycopy(tmp1, 0, secbufin, offset1, tmp1.length);
        offset1 += 224;

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, secbufin, offset1, 7);
        offset1 += 7;

        System.arraycopy(pinLen, 0, secbufin, offset1, 2);
        offset1 += 2;

        plen = accNo.length;
        System.arraycopy(accNo, plen - 13, secbufin, offset1, 12);
        offset1 += 12;

        if (decTable[0] == 75) {
            System.arraycopy(decTable, 0, secbufin, offset1, 4);
            offset1 += 4;
        } else {
            System.arraycopy(decTable, 0, secbufin, offset1, 16);
            offset1 += 16;
        }
        System.arraycopy(pinValid, 0, secbufin, offset1, 12);
        offset1 += 12;

        logger.debug(new StringBuilder().append("secbufin [str] = ").append(new String(secbufin).trim()).toString());

        int outlen1 = hsmLink(secbufin, offset1, secbufout);
        if (outlen1 < 0) {
            logger.error(new StringBuilder().append(func).append("failed! ErrorCode = ").append(-outlen1).toString());
            return -outlen1;
        }

        logger.debug(new StringBuilder().append("secbufout [str] = ").append(new String(secbufout).trim()).toString());

        byte err1 = secbufout[(2 + ShareVar.HsmConf.headlen + 2)];
        byte err2 = secbufout[(2 + ShareVar.HsmConf.headlen + 2 + 1)];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(new StringBuilder().append(func).append("failed! hsm ErrorCode = [").append(err).append("]\n").append(inputPara).toString());
            return err;
        }

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, Offset, 0, 12);
        Offset[12] = 0;
        logger.info(new StringBuilder().append("Offset = [").append(new String(Offset).trim()).append("]").toString());

        logger.info(new StringBuilder().append(func).append("Succeed End!").toString());
        return 0;
    }

    public int generateIBMPin(byte[] appid, byte[] nodeid, byte[] Offset, byte[] accNo, byte[] pinFmt, byte[] pinLen,
                              byte[] decTable, byte[] pinValid, byte[] pinBlock) {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int offset1 = ShareVar.HsmConf.headlen + 2;

        int plen = 0;
        byte[] pin = new byte[7];

        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_Offset = getStrInPara(Offset);
        String str_accNo = getStrInPara(accNo);
        String str_pinFmt = getStrInPara(pinFmt);
        String str_pinLen = getStrInPara(pinLen);
        String str_decTable = getStrInPara(decTable);
        String str_pinValid = getStrInPara(pinValid);
        String func = "generateIBMPin() ";
        String inputPara = new StringBuilder().append("appid = [").append(str_appid).append("], ").append("nodeid = [").append(str_nodeid).append("], ").append("Offset = [").append(str_Offset).append("], ").append("accNo = [").append(str_accNo).append("], ").append("pinFmt = [").append(str_pinFmt).append("], ").append("pinLen = [").append(str_pinLen).append("], ").append("decTable = [").append(str_decTable).append("], ").append("pinValid = [").append(str_pinValid).append("]").toString();
        logger.info(new StringBuilder().append(func).append("start!\n").append(inputPara).toString());

        if (pinFmt != new String("06").getBytes()) {
            if ((accNo.length < 13) || (accNo.length > 19)) {
                logger.error(new StringBuilder().append(func).append("failed! accNo.length is wrong!\n").append(inputPara).toString());
                return -1;
            }
        } else {
            System.arraycopy(new String("0000000000000000000").getBytes(), 0, accNo, 0, 13);
            System.arraycopy(new String("01").getBytes(), 0, pinFmt, 0, 2);
        }

        if (pinBlock == null) {
            logger.error(new StringBuilder().append(func).append("failed! pinBlock is wrong!\n").append(inputPara).toString());
            return 2321;
        }

        secbufin[(offset++)] = 69;
        secbufin[(offset++)] = 69;
        byte keytype = 52;
        byte tradetype = 99;
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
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

        System.arraycopy(Offset, 0, secbufin, offset, 12);
        offset += 12;

        System.arraycopy(pinLen, 0, secbufin, offset, 2);
        offset += 2;

        plen = accNo.length;

        System.arraycopy(accNo, plen - 13, secbufin, offset, 12);
        offset += 12;
        if (decTable[0] == 75) {
            System.arraycopy(decTable, 0, secbufin, offset, 4);
            offset += 4;
        } else {
            System.arraycopy(decTable, 0, secbufin, offset, 16);
            offset += 16;
        }
        System.arraycopy(pinValid, 0, secbufin, offset, 12);
        offset += 12;

        logger.debug(new StringBuilder().append("secbufin [str] = ").append(new String(secbufin).trim()).toString());

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(new StringBuilder().append(func).append("failed! ErrorCode = [").append(-outlen).append("]\n").append(inputPara).toString());
            return -outlen;
        }

        logger.debug(new StringBuilder().append("secbufout [str] = ").append(new String(secbufout).trim()).toString());

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, pin, 0, 7);
        logger.info(new StringBuilder().append("pin = [").append(new String(pin).trim()).append("]").toString());

        secbufin[(offset1++)] = 74;
        secbufin[(offset1++)] = 71;
        byte[] keytoken1 = new byte[112];
        int nRet1 = readKeyToken(appid, nodeid, keytype, tradetype, keytoken1);
        if (nRet1 != 0) {
            return nRet1;
        }
        byte[] tmp1 = new byte[224];
        nRet = DataConvert.hex2Str(keytoken1, 112, tmp1);
        if (nRet != 0) {
            return 2326;
        }
        System.arraycopy(tmp1, 0, secbufin, offset1, tmp1.length);
        offset1 += 224;

        System.arraycopy(pinFmt, 0, secbufin, offset1, 2);
        offset1 += 2;

        System.arraycopy(accNo, plen - 13, secbufin, offset1, 12);
        offset1 += 12;

        System.arraycopy(pin, 0, secbufin, offset1, 7);
        offset1 += 7;

        logger.debug(new StringBuilder().append("secbufin [str] = ").append(new String(secbufin).trim()).toString());

        int outlen1 = hsmLink(secbufin, offset1, secbufout);
        if (outlen1 < 0) {
            logger.error(new StringBuilder().append(func).append("failed! ErrorCode = ").append(-outlen1).toString());
            return -outlen1;
        }

        logger.debug(new StringBuilder().append("secbufout [str] = ").append(new String(secbufout).trim()).toString());

        byte err1 = secbufout[(2 + ShareVar.HsmConf.headlen + 2)];
        byte err2 = secbufout[(2 + ShareVar.HsmConf.headlen + 2 + 1)];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(new StringBuilder().append(func).append("failed! hsm ErrorCode = [").append(err).append("]\n").append(inputPara).toString());
            return err;
        }

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, pinBlock, 0, 16);
        pinBlock[16] = 0;
        logger.info(new StringBuilder().append("pinBlock = [").append(new String(pinBlock).trim()).append("]").toString());

        logger.info(new StringBuilder().append(func).append("Succeed End!").toString());
        return 0;
    }

    public int verifyIBMPin(byte[] appid, byte[] nodeid, byte[] Offset, byte[] accNo, byte[] pinFmt,
                            byte[] decTable, byte[] pinValid, byte[] pinBlock) {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int plen = 0;

        String pinMaxLen = "12";
        String pinMinLen = "04";

        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_Offset = getStrInPara(Offset);
        String str_accNo = getStrInPara(accNo);
        String str_pinFmt = getStrInPara(pinFmt);
        String str_decTable = getStrInPara(decTable);
        String str_pinValid = getStrInPara(pinValid);
        String str_pinBlock = getStrInPara(pinBlock);
        String func = "verifyIBMPin() ";
        String inputPara = new StringBuilder().append("appid = [").append(str_appid).append("], ").append("nodeid = [").append(str_nodeid).append("], ").append("Offset = [").append(str_Offset).append("], ").append("accNo = [").append(str_accNo).append("], ").append("pinFmt = [").append(str_pinFmt).append("], ").append("decTable = [").append(str_decTable).append("], ").append("pinValid = [").append(str_pinValid).append("], ").append("pinBlock = [").append(str_pinBlock).append("]").toString();
        logger.info(new StringBuilder().append(func).append("start!\n").append(inputPara).toString());

        if (pinFmt != new String("06").getBytes()) {
            if ((accNo.length < 13) || (accNo.length > 19)) {
                logger.error(new StringBuilder().append(func).append("failed! accNo.length is wrong!\n").append(inputPara).toString());
                return -1;
            }
        } else {
            System.arraycopy(new String("0000000000000000000").getBytes(), 0, accNo, 0, 13);
            System.arraycopy(new String("01").getBytes(), 0, pinFmt, 0, 2);
        }

        if (pinBlock == null) {
            logger.error(new StringBuilder().append(func).append("failed! pinBlock is wrong!\n").append(inputPara).toString());
            return 2321;
        }

        secbufin[(offset++)] = 69;
        secbufin[(offset++)] = 65;
        byte keytype = 52;
        byte tradetype = 100;
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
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

        byte[] keytoken1 = new byte[112];
        nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken1);
        if (nRet != 0) {
            return nRet;
        }
        byte[] tmp1 = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp1);
        if (nRet != 0) {
            return 2326;
        }
        System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
        offset += 224;

        System.arraycopy(pinMaxLen.getBytes(), 0, secbufin, offset, 2);
        offset += 2;

        System.arraycopy(pinBlock, 0, secbufin, offset, 16);
        offset += 16;

        System.arraycopy(pinMinLen.getBytes(), 0, secbufin, offset, 2);
        offset += 2;

        plen = accNo.length;
        System.arraycopy(accNo, plen - 13, secbufin, offset, 12);
        offset += 12;

        if (decTable[0] == 75) {
            System.arraycopy(decTable, 0, secbufin, offset, 4);
            offset += 4;
        } else {
            System.arraycopy(decTable, 0, secbufin, offset, 16);
            offset += 16;
        }
        System.arraycopy(pinValid, 0, secbufin, offset, 12);
        offset += 12;

        System.arraycopy(Offset, 0, secbufin, offset, 12);
        offset += 12;

        logger.debug(new StringBuilder().append("secbufin [str] = ").append(new String(secbufin).trim()).toString());

        int outlen1 = hsmLink(secbufin, offset, secbufout);
        if (outlen1 < 0) {
            logger.error(new StringBuilder().append(func).append("failed! ErrorCode = ").append(-outlen1).toString());
            return -outlen1;
        }

        logger.debug(new StringBuilder().append("secbufout [str] = ").append(new String(secbufout).trim()).toString());

        byte err1 = secbufout[(2 + ShareVar.HsmConf.headlen + 2)];
        byte err2 = secbufout[(2 + ShareVar.HsmConf.headlen + 2 + 1)];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(new StringBuilder().append(func).append("failed! hsm ErrorCode = [").append(err).append("]\n").append(inputPara).toString());
            return err;
        }

        logger.info(new StringBuilder().append(func).append("Succeed End!").toString());
        return 0;
    }

}
