package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {

    // 声明日志类
    static Logger logger = Logger.getLogger(SecApi.class.getName());

    /**
     * PIN转加密
     * 
     * @param nodeApp
     *            Node-Application
     * @param nodeID
     *            Node-ID
     * @param nodeApp1
     *            Node-Application1
     * @param nodeID1
     *            Node-ID1
     * @param pbCardFactor
     *            卡片因素
     * @param pbSessionFactor
     *            会话因素
     * @param inPinBlock
     *            密码密文
     * @param inPinFmt
     *            源密码格式
     * @param cPan
     *            账号
     * @param outPinBlock
     *            转加密后的密码
     * @return 错误代码，0表示成功
     * @throws IOException
     * 
     */
    public int SMAPITransPIN(final byte[] nodeApp,
                             final byte[] nodeID,
                             final byte[] nodeApp1,
                             final byte[] nodeID1,
                             final byte[] pbCardFactor,
                             final byte[] pbSessionFactor,
                             final byte[] inPinBlock,
                             final byte[] inPinFmt,
                             final byte[] cPan,
                             final byte[] outPinBlock)
                    throws IOException {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;
        int iRet = 0;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_nodeApp1 = getStrInPara(nodeApp1);
        String str_nodeID1 = getStrInPara(nodeID1);
        String str_pbCardFactor = getStrInPara(pbCardFactor);
        String str_pbSessionFactor = getStrInPara(pbSessionFactor);
        String str_inPinBlock = getStrInPara(inPinBlock);
        String str_inPinFmt = getStrInPara(inPinFmt);
        String str_cPan = getStrInPara(cPan);

        String func = "SMAPITransPIN() ", // 函数描述
               inputPara = "nodeApp = [" + str_nodeApp + "], nodeID = ["
                           + str_nodeID + "], nodeApp1 = [" + str_nodeApp1
                           + "], nodeID1 = [" + str_nodeID1 + "], pbCardFactor["
                           + str_pbCardFactor + "], pbSessionFactor = ["
                           + str_pbSessionFactor + "], inPinBlock = ["
                           + str_inPinBlock + "], inPinFmt = [" + str_inPinFmt
                           + "], cPan = [" + str_cPan + "]"; // 输入参数描述

        logger.info(func + "start!\n" + inputPara);

        // 判断参数的合法性
        if (nodeApp == null || nodeID == null || nodeApp1 == null
            || nodeID1 == null || pbCardFactor == null || pbSessionFactor == null
            || inPinBlock == null || inPinFmt == null) {
            logger.error(func + "failed! input para cannot be NULL!" + inputPara);
            return 2321;
        }

        // 1.拼包
        secbufin[offset++] = 'V';
        secbufin[offset++] = 'W';
        // 当前密码加密密钥密文
        byte tradeType = 35;
        byte keytype = '4';
        byte[] keytoken = new byte[112];
        iRet = readKeyToken(nodeApp, nodeID, keytype, tradeType, keytoken);
        if (iRet != 0) {
            return iRet;
        }
        byte[] strkeytoken = new byte[112 * 2];
        secbufin[offset++] = 0;
        iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
        if (iRet != 0) {
            return 2326;
        }
        System.arraycopy(strkeytoken, 0, secbufin, offset, 112 * 2);
        offset += 112 * 2;
        // 目标密码加密密钥密文
        tradeType = 35;
        keytype = 'C';
        iRet = readKeyToken(nodeApp1, nodeID1, keytype, tradeType, keytoken);
        if (iRet != 0) {
            return iRet;
        }
        secbufin[offset++] = 0;
        iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
        if (iRet != 0) {
            return 2326;
        }
        System.arraycopy(strkeytoken, 0, secbufin, offset, 112 * 2);
        offset += 112 * 2;
        // 当前密码算法标识
        System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
        offset += 3;
        // 卡片因素
        System.arraycopy(pbCardFactor, 0, secbufin, offset, pbCardFactor.length);
        offset += pbCardFactor.length;
        // 会话因素
        System.arraycopy(pbSessionFactor, 0, secbufin, offset, pbSessionFactor.length);
        offset += pbSessionFactor.length;
        // 密码密文
        System.arraycopy(inPinBlock, 0, secbufin, offset, inPinBlock.length);
        offset += inPinBlock.length;
        // 源密码格式
        System.arraycopy(inPinFmt, 0, secbufin, offset, inPinFmt.length);
        offset += inPinFmt.length;
        // PIN块信息
        System.arraycopy(cPan, cPan.length - 13, secbufin, offset, 12);
        offset += 12;
        logger.debug("secbufin [str] = " + (new String(secbufin)).trim());

        // 2.发送报文并获取响应
        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }
        logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

        // 3.判断返回值
        byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
        byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
        int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
                  | DataConvert.char2Hex(err2) & 0x0F;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }
        System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 4, outPinBlock, 0, 32);

        logger.info("outPinBlock = [" + (new String(outPinBlock)).trim() + "]");
        logger.info(func + "Succeed End!");
        return 0;
    }

    /**
     * 产生随机数
     * 
     * @param randomLength
     *            生成随机数的长度(范围：[0, 256])
     * @param randomNumber
     *            随机数
     * @return 错误代码，0表示成功
     * @throws IOException
     */
    public int generateRandomNumber(final int randomLength,
                                    final byte[] randomNumber)
                    throws IOException {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = 2 + ShareVar.HsmConf.headlen, ret = 0;
        final int iCmdStart = offset;

        String func = "generateRandomNumber() ",
               inputPara = "randomLength = [" + randomLength + "]";

        logger.info(func + "start! " + inputPara);

        // 1.拼包
        // 0.指令代码
        secbufin[offset++] = 'X';
        secbufin[offset++] = 'S';
        // 1.生成随机数的长度
        if (randomLength < 0 || randomLength > 256) {
            logger.error(func + "failed! pbData.length is wrong!\n" + inputPara);
            return 2402;
        }
        secbufin[offset] = (byte) (randomLength / 100 + '0');
        secbufin[offset + 1] = (byte) (randomLength / 10 % 10 + '0');
        secbufin[offset + 2] = (byte) (randomLength % 10 + '0');
        offset += 3;
        logger.debug("secbufin = ["
                     + (new String(secbufin)).substring(iCmdStart).trim() + "]");

        // 2.发送报文并获取响应
        ret = hsmLink(secbufin, offset, secbufout);
        if (ret < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-ret) + "]\n" + inputPara);
            return -ret;
        }
        logger.debug("secbufout = ["
                     + (new String(secbufout)).substring(iCmdStart).trim() + "]");

        // 3.判断返回值
        // 密码运算返回状态（1A）
        byte err1 = secbufout[iCmdStart + 2];
        byte err2 = secbufout[iCmdStart + 2 + 1];
        int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
                  | DataConvert.char2Hex(err2) & 0x0F;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        // 4.解释返回值、返回值赋值
        if (randomNumber == null) {
            logger.error(func + "failed! out para cannot be NULL!\n" + inputPara);
            return 2321;
        }
        System.arraycopy(secbufout, iCmdStart + 4, randomNumber, 0, randomLength * 2);
        logger.info("randomNumber = [" + (new String(randomNumber)).trim() + "]");
        logger.info(func + "Succeed End!");

        return 0;
    }

    /**
     * 网银散列转换
     * 
     * @return 错误代码，0表示成功
     * @throws IOException
     */
    public int convertIntoNetbankHash(final byte[] nodeApp,
                                      final byte[] nodeID,
                                      final byte[] pinblock,
                                      final byte[] accountNumber,
                                      byte[] pinblockFormat,
                                      final int maxPwdLength,
                                      final byte[] randomNumber,
                                      final byte[] hashValue)
                    throws IOException {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = 2 + ShareVar.HsmConf.headlen;
        int iRet = -1;
        final int iCmdStart = offset;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_pinblock = getStrInPara(pinblock);
        String str_accountNumber = getStrInPara(accountNumber);
        String str_pinblockFormat = getStrInPara(pinblockFormat);
        String str_randomNumber = getStrInPara(randomNumber);

        String func = "convertIntoNetbankHash() ", // 函数描述
               inputPara = "nodeApp = [" + str_nodeApp + "], nodeID = ["
                           + str_nodeID + "], pinblock = [" + str_pinblock
                           + "], accountNumber = [" + str_accountNumber
                           + "], pinblockFormat = [" + str_pinblockFormat
                           + "], maxPwdLength = [" + maxPwdLength
                           + "], randomNumber = [" + str_randomNumber + "]"; // 输入参数描述

        logger.info(func + "start! " + inputPara);

        // 判断参数的合法性
        if (nodeApp == null || nodeID == null || pinblock == null
            || randomNumber == null || hashValue == null) {
            logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
            return 2321;
        }

        // 1.拼包

        // 1.1当前PIN块加密密钥
        secbufin[offset++] = 'X';
        secbufin[offset++] = 'U';
        secbufin[offset++] = 0;
        byte tradeType = 35;
        byte[] keytoken = new byte[112];
        iRet = readKeyToken(nodeApp, nodeID, (byte) '4', tradeType, keytoken);
        if (iRet != 0) {
            return iRet;
        }
        byte[] strkeytoken = new byte[112 * 2];
        iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
        if (iRet != 0) {
            return 2326;
        }
        System.arraycopy(strkeytoken, 0, secbufin, offset, 112 * 2);
        offset += 112 * 2;

        // 1.2PIN块加密算法
        if (16 == pinblock.length) {
            // 输入pinblockFormat
            if (pinblockFormat == null) {
                logger.error(func + "failed! pinblockFormat cannot be NULL!\n" + inputPara);
                return 2321;
            }
            System.arraycopy(pinblockFormat, 0, secbufin, offset, 2);
            offset += 2;
        }
        else if (48 == pinblock.length) {
            // 不输入pinblockFormat。 此时块格式认为是09
            pinblockFormat = "09".getBytes();
            System.arraycopy(pinblockFormat, 0, secbufin, offset, 2);
            offset += 2;
        }
        else {
            // 参数错误
            logger.error(func + "failed! pinblock.length = [" + pinblock.length
                         + "] is wrong!\n" + inputPara);
            return 2402;
        }

        // 1.3PIN块
        System.arraycopy(pinblock, 0, secbufin, offset, pinblock.length);
        offset += pinblock.length;

        // 1.4PIN块信息
        switch (pinblockFormat[1]) {
            case '1':
                // 输入accountNumber
                if (accountNumber == null) {
                    logger.error(func + "failed! accountNumber = 1, accountNumber cannot be NULL!\n" + inputPara);
                    return 2321;
                }

                if (12 == accountNumber.length) {
                    System.arraycopy(accountNumber, 0, secbufin, offset, 12);
                    offset += 12;
                }
                else if (accountNumber.length >= 13 && accountNumber.length <= 19) {
                    System.arraycopy(accountNumber, accountNumber.length - 13, secbufin, offset, 12);
                    offset += 12;
                }
                else {
                    // 参数错误
                    logger.error(func + "failed! accountNumber.length = [" + accountNumber.length + "] is wrong!\n"
                                 + inputPara);
                    return 2338;
                }
                break;
            case '4':
                // 输入accountNumber
                if (accountNumber == null) {
                    logger.error(func + "failed! accountNumber = 4, accountNumber cannot be NULL!\n" + inputPara);
                    return 2321;
                }

                if (12 == accountNumber.length) {
                    System.arraycopy(accountNumber, 0, secbufin, offset, 12);
                    offset += 12;
                }
                else {
                    // 参数错误
                    logger.error(func + "failed! accountNumber.length = [" + accountNumber.length + "] is wrong!\n"
                                 + inputPara);
                    return 2338;
                }
                break;
        }

        // 1.5数字类型
        secbufin[offset] = '3';
        offset += 1;

        // 1.6PIN块位数
        if (10 != maxPwdLength && 20 != maxPwdLength) {
            // 参数错误
            logger.error(func + "failed! maxPwdLength = [" + maxPwdLength + "] is wrong!\n" + inputPara);
            return 2403;
        }
        secbufin[offset] = (byte) (maxPwdLength / 10 + '0');
        secbufin[offset + 1] = (byte) (maxPwdLength % 10 + '0');
        offset += 2;

        // 1.7单次计算次数
        System.arraycopy("0006".getBytes(), 0, secbufin, offset, 4);
        offset += 4;

        // 1.8随机因子
        if (6 != randomNumber.length) {
            // 参数错误
            logger.error(func + "failed! randomNumber.length = [" + randomNumber.length + "] is wrong!\n" + inputPara);
            return 2402;
        }
        System.arraycopy(randomNumber, 0, secbufin, offset, 6);
        offset += 6;

        logger.debug("secbufin = [" + (new String(secbufin)).substring(iCmdStart).trim() + "]");
        // 2.发送报文并获取响应
        iRet = hsmLink(secbufin, offset, secbufout);
        if (iRet < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara);
            return -iRet;
        }
        logger.debug("secbufout = [" + (new String(secbufout)).substring(iCmdStart).trim() + "]");

        // 3.判断返回值
        // 密码运算返回状态（1A）
        byte err1 = secbufout[iCmdStart + 2];
        byte err2 = secbufout[iCmdStart + 2 + 1];
        int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
                  | DataConvert.char2Hex(err2) & 0x0F;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        // 4.解释返回值、返回值赋值
        offset = iCmdStart + 4;
        int iDigestLen = (secbufout[offset] - '0') * 10 + (secbufout[offset + 1] - '0');
        offset += 2;
        // PIN块摘要值(str)
        System.arraycopy(secbufout, offset, hashValue, 0, iDigestLen * 2);
        offset += iDigestLen * 2;
        logger.info("hashValue = [" + (new String(hashValue)).trim() + "]");
        logger.info(func + "Succeed End!");

        return 0;
    }

    /**
     * 转换为Hash
     * 
     * @return 错误代码，0表示成功
     * @throws IOException
     */
    public int convertIntoHash(final byte[] nodeApp,
                               final byte[] nodeID,
                               final byte[] pinblock,
                               final byte[] accountNumber,
                               byte[] pinblockFormat,
                               final byte[] hashAlgorithm,
                               final byte[] salt,
                               final byte[] hashValue)
                    throws IOException {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = 2 + ShareVar.HsmConf.headlen;
        int iRet = -1;
        final int iCmdStart = offset;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_pinblock = getStrInPara(pinblock);
        String str_accountNumber = getStrInPara(accountNumber);
        String str_pinblockFormat = getStrInPara(pinblockFormat);
        String str_hashAlgorithm = getStrInPara(hashAlgorithm);
        String str_salt = getStrInPara(salt);

        String func = "convertIntoHash() ", // 函数描述
               inputPara = "nodeApp = [" + str_nodeApp + "], nodeID = ["
                           + str_nodeID + "], pinblock = [" + str_pinblock
                           + "], accountNumber = [" + str_accountNumber
                           + "], pinblockFormat = [" + str_pinblockFormat
                           + "], hashAlgorithm = [" + str_hashAlgorithm
                           + "], salt = [" + str_salt + "]"; // 输入参数描述

        logger.info(func + "start! " + inputPara);

        // 判断参数的合法性
        if (nodeApp == null || nodeID == null || pinblock == null
            || hashAlgorithm == null || salt == null) {
            logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
            return 2321;
        }

        // 1.拼包

        // 1.1当前PIN块加密密钥
        secbufin[offset++] = 'X';
        secbufin[offset++] = 'U';
        secbufin[offset++] = 0;
        byte tradeType = 35;
        byte[] keytoken = new byte[112];
        iRet = readKeyToken(nodeApp, nodeID, (byte) '4', tradeType, keytoken);
        if (iRet != 0) {
            return iRet;
        }
        byte[] strkeytoken = new byte[112 * 2];
        iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
        if (iRet != 0) {
            return 2326;
        }
        System.arraycopy(strkeytoken, 0, secbufin, offset, 112 * 2);
        offset += 112 * 2;

        // 1.2PIN块加密算法
        if (pinblock.length == 16) {
            // 输入pinblockFormat
            if (pinblockFormat == null) {
                logger.error(func + "failed! pinblockFormat cannot be NULL!\n" + inputPara);
                return 2321;
            }
            System.arraycopy(pinblockFormat, 0, secbufin, offset, 2);
            offset += 2;
        }
        else if (pinblock.length == 48) {
            // 不输入pinblockFormat。 此时块格式认为是09
            pinblockFormat = "09".getBytes();
            System.arraycopy(pinblockFormat, 0, secbufin, offset, 2);
            offset += 2;
        }
        else {
            // 参数错误
            logger.error(func + "failed! pinblock.length = [" + pinblock.length + "] is wrong!\n" + inputPara);
            return 2402;
        }

        // 1.3PIN块
        System.arraycopy(pinblock, 0, secbufin, offset, pinblock.length);
        offset += pinblock.length;

        // 1.4PIN块信息
        switch (pinblockFormat[1]) {
            case '1':
                // 输入accountNumber
                if (accountNumber == null) {
                    logger.error(func + "failed! accountNumber = 1, accountNumber cannot be NULL!\n" + inputPara);
                    return 2321;
                }

                if (12 == accountNumber.length) {
                    System.arraycopy(accountNumber, 0, secbufin, offset, 12);
                    offset += 12;
                }
                else if (accountNumber.length >= 13 && accountNumber.length <= 19) {
                    System.arraycopy(accountNumber, accountNumber.length - 13, secbufin, offset, 12);
                    offset += 12;
                }
                else {
                    // 参数错误
                    logger.error(func + "failed! accountNumber.length = [" + accountNumber.length + "] is wrong!\n"
                                 + inputPara);
                    return 2338;
                }
                break;
            case '4':
                // 输入accountNumber
                if (accountNumber == null) {
                    logger.error(func + "failed! accountNumber = 4, accountNumber cannot be NULL!\n" + inputPara);
                    return 2321;
                }

                if (12 == accountNumber.length) {
                    System.arraycopy(accountNumber, 0, secbufin, offset, 12);
                    offset += 12;
                }
                else {
                    // 参数错误
                    logger.error(func + "failed! accountNumber.length = [" + accountNumber.length + "] is wrong!\n"
                                 + inputPara);
                    return 2338;
                }
                break;
        }

        // 1.5HASH算法
        if (hashAlgorithm[0] != '1' && hashAlgorithm[0] != '2') {
            // 参数错误
            logger.error(func + "failed! hashAlgorithm = [" + str_hashAlgorithm + "] is wrong!\n" + inputPara);
            return 2403;
        }
        secbufin[offset] = hashAlgorithm[0];
        offset += 1;

        // 1.6salt
        int iRandomLen = salt.length;
        if (iRandomLen <= 0 || iRandomLen > 256 || iRandomLen % 2 != 0) {
            // 参数错误
            logger.error(func + "failed! salt.length is wrong!\n" + inputPara);
            return 2402;
        }
        iRandomLen = iRandomLen / 2;
        secbufin[offset] = (byte) (iRandomLen / 1000 + '0');
        secbufin[offset + 1] = (byte) (iRandomLen / 100 % 10 + '0');
        secbufin[offset + 2] = (byte) (iRandomLen / 10 % 10 + '0');
        secbufin[offset + 3] = (byte) (iRandomLen % 10 + '0');
        offset += 4;
        final byte[] tmp = new byte[256];
        DataConvert.str2Hex(salt, iRandomLen * 2, tmp);
        System.arraycopy(tmp, 0, secbufin, offset, iRandomLen);
        offset += iRandomLen;

        logger.debug("secbufin = [" + (new String(secbufin)).substring(iCmdStart).trim() + "]");
        // 2.发送报文并获取响应
        iRet = hsmLink(secbufin, offset, secbufout);
        if (iRet < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara);
            return -iRet;
        }
        logger.debug("secbufout = [" + (new String(secbufout)).substring(iCmdStart).trim() + "]");

        // 3.判断返回值
        // 密码运算返回状态（1A）
        byte err1 = secbufout[iCmdStart + 2];
        byte err2 = secbufout[iCmdStart + 2 + 1];
        int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
                  | DataConvert.char2Hex(err2) & 0x0F;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        // 4.解释返回值、返回值赋值
        offset = iCmdStart + 4;
        int iDigestLen = (secbufout[offset] - '0') * 10 + (secbufout[offset + 1] - '0');
        offset += 2;
        // PIN块摘要值(str)
        System.arraycopy(secbufout, offset, hashValue, 0, iDigestLen * 2);
        offset += iDigestLen * 2;
        logger.info("hashValue = [" + (new String(hashValue)).trim() + "]");
        logger.info(func + "Succeed End!");

        return 0;
    }

} // END:class
