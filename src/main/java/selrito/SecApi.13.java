package selrito;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class SecApi {

    static Logger logger = Logger.getLogger(SecApi.class.getName());

    /**
     * 功	    能：	生成文件的MAC
     * 调用方法：
     *        1.SecApi.CheckAscii()：检测是否为ASCII
     *        2.DataConvert.hex2Str()：把hex的字节数组转成字符串的字节数组
     *        3.DataConvert.char2Hex()：把ASCII字符转成hex数字
     * @param bNodeApp ：节点号ASCII串
     * @param bNodeID  ：节点ID ASCII串
     * @param bKeyType ：密钥类型
     * @param bMode    ：工作模式，'1' 或 '2'
     * @param bIV      ：初始化向量，16字节ASCII
     * @param bInFileName  ：数据文件名（含路径）
     * @param iStartPos    ：MAC运算起始位置
     * @param iEndPos      ：MAC运算结束位置
     * @param bMAC         ：记录16字节MAC的ASCII值
     * @return  0：成功
     *          NZ：错误代码，参照接口说明
     */
    public int zxGenFileMac(byte[] bNodeApp,byte[] bNodeID,
                          byte bKeyType,byte bMode,byte[] bIV,
                          byte[] bInFileName,int iStartPos,int iEndPos,byte[] bMAC) throws IOException {

        byte[] secbufin  = new byte[16000] ;
        byte[] secbufout = new byte[16000] ;
        int offset = 0 ;
        long lFileLen = 0 ;
        long lReadLen = 0 ;
        int ret = -1 ;
        int i = 0 ;
        int j = 0 ;
        byte[] bInBlockBuf  = new byte[1024] ;//每次读取1K
        byte[] bOutBlockBuf = new byte[2048] ;//每次编码后的1K
        int iBlockNum = 0 ;
        int iMod = 0 ;
        byte tradeType = 0 ;
        byte[] keytoken = new byte[112] ;
        byte[] strkeytoken = new byte[224] ;
        byte[] bTmpMAC = new byte[17] ;
        byte[] bTmpIV = new byte[17] ;
        byte[] bBufLen = new byte[5] ;
        File inFile = null ;
        RandomAccessFile randomFile = null;

        String str_bNodeApp = getStrInPara(bNodeApp);
        String str_bNodeID = getStrInPara(bNodeID);
        String str_bIV = getStrInPara(bIV);

        String func = "zxGenFileMac() ";
        String inputPara = "bNodeApp = ["+str_bNodeApp+"], "
                + "bNodeID = ["+str_bNodeID+"], "
                + "bKeyType = ["+ bKeyType +"], "
                + "bMode = ["+ bMode +"], "
                + "bIV = ["+ str_bIV +"], "
                + "bInFileName = ["+ bInFileName +"], "
                + "iStartPos = ["+ iStartPos +"], "
                + "iEndPos = ["+ iEndPos +"]";

        logger.info(func + "start!\n" + inputPara);

        if(null == bInFileName || null == bMAC){
            logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
            return 2321;
        }

        if(0x31 != bMode && 0x32 != bMode){
            logger.error(func + "failed! bMode is wrong!\n" + inputPara);
            return 2353;
        }

        if(0 != (ret = CheckAscii(bIV,16,16))){
            logger.error(func + "failed! bIV is wrong!\n" + inputPara);
            return ret;
        }

        if(iStartPos < 0 || iEndPos <= 0){
            logger.error(func + "failed! iStartPos or iEndPos is wrong!\n" + inputPara);
            return 2321;
        }

        if(iStartPos >= iEndPos){
            logger.error(func + "failed! iStartPos >= iEndPos !");
            return 2402;
        }
        /************************ 检查输入参数合法性 end ************************/


        /************************ 检查文件属性 start ************************/
        inFile = new File(new String(bInFileName)) ;
        if(!inFile.exists() || !inFile.canRead()){
            return 2402;
        }

        lFileLen = inFile.length() ;
        if(iStartPos >= lFileLen){
            return 2402;
        }

        //文件总长度判断
        if(iEndPos > lFileLen){
            iEndPos = (int) lFileLen ;
        }
        if(iEndPos > 0 && iEndPos <= lFileLen){
            lReadLen = iEndPos - iStartPos ;
        }

        //不足1K的数据, 用8个字节的整倍数
        iBlockNum = (int) (lReadLen / 1024) ;
        iMod = (int) (lReadLen % 1024) ;
        /************************ 检查文件属性 end ************************/

        System.arraycopy(bIV, 0, bTmpIV, 0, 16);

        try {
            //读方式
            randomFile = new RandomAccessFile(inFile, "r");
            //指针跳到起始位置
            randomFile.seek(iStartPos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        SecSocket ss = new SecSocket();
        ss.connect();

        for(i = 0;i < iBlockNum; i++){
            //每次读取1024个字节
            try {
                randomFile.read(bInBlockBuf, 0, 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
            /************************ 组织报文头 start ************************/
            offset = ShareVar.HsmConf.headlen + 2 ;
            secbufin[offset++] = 0x4d;//M
            secbufin[offset++] = 0x53;//S
            secbufin[offset++] = 0x33;//3
            secbufin[offset++] = 0x31;//1
            if(0x31 == bMode){
                secbufin[offset++] = 0x30;//0
            }else{
                secbufin[offset++] = 0x31;//1
            }
            secbufin[offset++] = 0x31;//1
            /************************ 组织报文头 end ************************/

            //报文域1：密钥 token
            tradeType = 0x31 ;
            if(0 != (ret = readKeyToken(bNodeApp,bNodeID,bKeyType,tradeType,keytoken))){
                return ret;
            }
            secbufin[offset++] = 0 ;
            ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
            if(ret != 0){
                return 2326;
            }

            System.arraycopy(strkeytoken, 0, secbufin, offset, strkeytoken.length);
            offset += 112*2 ;

            //报文域：初始化向量
            System.arraycopy(bTmpIV, 0, secbufin, offset, 16);
            offset += 16 ;

            //报文域：数据长度
            int2HexByte(1024, bBufLen);
            System.arraycopy(bBufLen, 0, secbufin, offset, bBufLen.length-1);
            offset += bBufLen.length-1 ;

            //报文域：数据
            ret = DataConvert.hex2Str(bInBlockBuf, 1024, bOutBlockBuf);
            if(ret != 0){
                return 2326;
            }

            System.arraycopy(bOutBlockBuf, 0, secbufin, offset, 1024 * 2);
            offset += 1024 * 2 ;

            //生成报文头尾
            for(j = 0;j < ShareVar.HsmConf.headlen; j++){
                secbufin[2+j] = 65 ; //A
            }
            for(j = 0;j < ShareVar.HsmConf.taillen; j++){
                secbufin[offset + j] = 66 ; //B
            }

            offset += ShareVar.HsmConf.taillen;

            secbufin[0] = (byte) ((offset - 2) >> 8 & 0xff);
            secbufin[1] = (byte) ((offset - 2) & 0xff);

            byte[] outbuf = new byte[16000];

            if(-1 == (ret= ss.write(secbufin,0, offset))){
                return ret;
            }

            if(-1 == (ret= ss.read(outbuf,0, outbuf.length))){
                return ret;
            }
            System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

            byte err1 = secbufout[2+ShareVar.HsmConf.headlen+2];
            byte err2 = secbufout[2+ShareVar.HsmConf.headlen+2+1];
            int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0) |  (DataConvert.char2Hex(err2) & 0x0F);
            if(err != 0){
                return err ;
            }

            //本块的MAC作为下一块的初始化向量
            System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bTmpMAC, 0, 16);
            bTmpMAC[16] = 0 ;
            System.arraycopy(bTmpMAC, 0, bTmpIV, 0, 16);
            bTmpIV[16] = 0 ;
        }

        /************************* 处理mod零头数据 *************************/
        //剩余不足1K的数据按8字节补齐
        if(iMod > 0){
            //读取剩余的 iMod 个字节
            try {
                randomFile.read(bInBlockBuf, 0, iMod);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(iMod % 8 > 0){
                iMod = iMod + 8 - iMod % 8;
            }

            /************************ 组织报文头 start ************************/
            offset = ShareVar.HsmConf.headlen + 2 ;
            secbufin[offset++] = 0x4d;//M
            secbufin[offset++] = 0x53;//S
            secbufin[offset++] = 0x33;//3
            secbufin[offset++] = 0x31;//1
            if(0x31 == bMode){
                secbufin[offset++] = 0x30;//0
            }else{
                secbufin[offset++] = 0x31;//1
            }
            secbufin[offset++] = 0x31;//1
            /************************ 组织报文头 end ************************/

            //报文域1：密钥 token
            tradeType = 0x31 ;
            if(0 != (ret = readKeyToken(bNodeApp,bNodeID,bKeyType,tradeType,keytoken))){
                return ret;
            }
            secbufin[offset++] = 0 ;
            ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
            if(ret != 0){
                return 2326;
            }
            System.arraycopy(strkeytoken, 0, secbufin, offset, 112*2);
            offset += 112*2 ;

            //报文域：初始化向量
            System.arraycopy(bTmpIV, 0, secbufin, offset, 16);
            offset += 16 ;

            //报文域：数据长度
            int2HexByte(iMod, bBufLen);
            System.arraycopy(bBufLen, 0, secbufin, offset, bBufLen.length - 1);
            offset += bBufLen.length - 1 ;

            //报文域：数据
            ret = DataConvert.hex2Str(bInBlockBuf, iMod, bOutBlockBuf);
            if(ret != 0){
                return 2326;
            }
            System.arraycopy(bOutBlockBuf, 0, secbufin, offset, iMod * 2);
            offset += iMod * 2 ;

            //生成报文头尾
            for(j = 0;j < ShareVar.HsmConf.headlen; j++){
                secbufin[2+j] = 65 ;//A
            }
            for(j = 0;j < ShareVar.HsmConf.taillen; j++){
                secbufin[offset + j] = 66 ;//B
            }

            offset += ShareVar.HsmConf.taillen;

            secbufin[0] = (byte) ((offset - 2) >> 8 & 0xff);
            secbufin[1] = (byte) ((offset - 2) & 0xff);

            byte[] outbuf = new byte[16000];

            if(-1 == (ret = ss.write(secbufin, 0, offset))){
                return ret;
            }

            if(-1 == (ret = ss.read(outbuf,0, outbuf.length))){
                return ret;
            }
            System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

            byte err1 = secbufout[2+ShareVar.HsmConf.headlen+2];
            byte err2 = secbufout[2+ShareVar.HsmConf.headlen+2+1];
            int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0x0F);
            if(err != 0){
                return err ;
            }

            System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bTmpMAC, 0, 16);
            bTmpMAC[16] = 0 ;
        }

        System.arraycopy(bTmpMAC, 0, bMAC, 0, 16);

        try {
            randomFile.close();
            ss.close();
        } catch (Exception e) {
            e.printStackTrace() ;
        }

        logger.info(func + "Succeed End!");
        return 0;
    }

    /**
     * 功	    能：	执行长PIN加解密操作
     * 调用方法：
     *        1.DataConvert.str2Hex()：把字符串的字节数组转成hex的字节数组
     *        2.DataConvert.hex2Str()：把hex的字节数组转成字符串的字节数组
     *        3.DataConvert.char2Hex()：把ASCII字符转成hex数字
     * @param nodeApp      ：节点号ASCII串
     * @param nodeID       ：节点ID ASCII串
     * @param cryptMode    ：PIN加解密类型,ASCII模式
     *                            '0'：明文PIN输入密文PIN输出
     *                            '1'：密文PIN输入明文PIN输出
     * @param pin          ：当cryptMode为'1'时，为48字节的十六进制字符串密文
     * @param cipherpinblock：cryptMode为'0'时存放48字节密文，为'1'时存放明文PIN
     * @return  0：成功
     *          NZ：错误代码，参照接口说明
     */
    public int cryptLongPin(byte[] nodeApp,byte nodeID[],
               byte[] cryptMode,byte[] pin,byte[] cipherpinblock) throws IOException {

        byte[] secbufin  = new byte[16000] ;
        byte[] secbufout = new byte[16000] ;
        int offset = ShareVar.HsmConf.headlen + 2 ;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_cryptMode = getStrInPara(cryptMode);

        String func = "cryptLongPin() ";
        String inputPara = "nodeApp = ["+str_nodeApp+"], "
                + "nodeID = ["+str_nodeID+"], "
                + "cryptMode = ["+ str_cryptMode+"]";

        logger.info(func + "start!\n" + inputPara);

        /************************ 检查输入参数合法性 start ************************/
        switch(cryptMode[0]){
            case 0x30: //0x30 = '0'
                if(pin.length < 6 || pin.length > 20){
                    logger.error(func + "failed! pin.length is wrong!\n" + inputPara);
                    return 2337 ;
                }
                break;
            case 0x31: //0x31 = '1'
                if(48 != pin.length){
                    logger.error(func + "failed! 48 != pin.length!");
                    return 2337 ;
                }

                int ret = DataConvert.str2Hex(pin, pin.length, pin);
                if (ret != 0) {
                    logger.error(func + "failed! convert pin from str to hex failed!");
                    return 2326;
                }
                break;
            default :
                logger.error(func + "failed! cryptMode[0] is wrong!\n" + inputPara);
                return 2404 ;
        }
        /************************ 检查输入参数合法性 end ************************/

        /************************ 组织报文头 start ************************/
        secbufin[offset++] = 'B';
        secbufin[offset++] = 'G';
        /************************ 组织报文头 end ************************/

        //报文域1：密钥token
        byte keytype = 0x34 ;
        byte tradetype = 0x22 ;
        byte[] keytoken = new byte[112] ;
        int nRet = readKeyToken(nodeApp,nodeID,keytype,tradetype,keytoken);
        if (nRet != 0) {
            return nRet;
        }
        secbufin[offset++] = 0 ;

        byte[] tmp = new byte[224] ;
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if(nRet != 0){
            return 2326;
        }

        System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
        offset += 112*2 ;

        //报文域2：加解密类型
        secbufin[offset++] = cryptMode[0] ;

        //报文域3：输入PIN
        System.arraycopy(pin, 0, secbufin, offset, pin.length);
        offset += pin.length ;

        logger.debug("secbufin len = " + offset);

        int outlen = hsmLink(secbufin,offset,secbufout);
        if(outlen < 0) {
            logger.error(func + "failed! ErrorCode = ["+(-outlen)+"]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout len = " + outlen);

        byte err1 = secbufout[2+ShareVar.HsmConf.headlen+2];
        byte err2 = secbufout[2+ShareVar.HsmConf.headlen+2+1];
        int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0x0F);
        if(err != 0){
            logger.error(func + "failed! hsm ErrorCode = ["+err+"]\n" + inputPara);
            return err ;
        }

        switch(cryptMode[0]){
            case 0x30: //0x30 = '0'
                System.arraycopy(secbufout,2 + ShareVar.HsmConf.headlen + 4 , cipherpinblock, 0, 48);
                break;
            case 0x31: //0x31 = '1'
                int pinlen = (secbufout[2+ShareVar.HsmConf.headlen+4]-0x30) * 16 + secbufout[2+ShareVar.HsmConf.headlen+4+1]-0x30;
                System.arraycopy(secbufout,2 + ShareVar.HsmConf.headlen + 4 + 2, cipherpinblock, 0, pinlen);
                break;
            default :
                break;
        }
        // 明文PIN不写入日志
        if(cryptMode[0] == 0x30){
            logger.info("cipherpinblock"+new String(cipherpinblock).trim()+"]");
        }

        logger.info(func + "Succeed End!");
        return 0;
    }

    /**
     * 功	    能：	执行长PIN的转加密
     * 调用方法：
     *        1.DataConvert.hex2Str()：把hex的字节数组转成字符串的字节数组
     *        2.DataConvert.char2Hex()：把ASCII字符转成hex数字
     * @param nodeApp1      :ZPK1节点号ASCII串
     * @param nodeID1       :ZPK1节点ID ASCII串
     * @param nodeApp2      :ZPK2节点号ASCII串
     * @param nodeID2       :ZPK2节点ID ASCII串
     * @param pinbyzpk1     :被ZPK1加密的PIN密文
     * @param pinbyzpk2     :被ZPK2加密的PIN密文
     * @return  0：成功
     *          NZ：错误代码，参照接口说明
     */
    public int LongPINConvert(byte[] nodeApp1, byte nodeID1[],
                         byte[] nodeApp2, byte nodeID2[],
                         byte[] pinbyzpk1, byte[] pinbyzpk2) throws IOException {

        byte[] secbufin  = new byte[16000] ;
        byte[] secbufout = new byte[16000] ;
        int offset = ShareVar.HsmConf.headlen + 2 ;

        String str_nodeApp1 = getStrInPara(nodeApp1);
        String str_nodeID1 = getStrInPara(nodeID1);
        String str_nodeApp2 = getStrInPara(nodeApp2);
        String str_nodeID2 = getStrInPara(nodeID2);
        String str_pinbyzpk1 = getStrInPara(pinbyzpk1);

        String func = "LongPINConvert() ";
        String inputPara = "nodeApp1 = ["+str_nodeApp1+"], "
                + "nodeID1 = ["+str_nodeID1+"], "
                + "nodeApp2 = ["+str_nodeApp2+"], "
                + "nodeID2 = ["+str_nodeID2+"], "
                + "pinbyzpk1 = ["+ str_pinbyzpk1+"]";

        logger.info(func + "start!\n" + inputPara);

        /************************ 检查输入参数合法性 start ************************/
        if(48 != pinbyzpk1.length){
            logger.error(func + "failed! keytype is wrong!\n" + inputPara);
            return 2337 ;
        }
        /************************ 检查输入参数合法性 end ************************/

        /************************ 组织报文头 start ************************/
        secbufin[offset++] = 'B';
        secbufin[offset++] = 'I';
        /************************ 组织报文头 end ************************/

        //报文域1：密钥token
        byte keytype = 0x34 ;
        byte tradetype = 0x23 ;
        byte[] keytoken1 = new byte[112] ;
        int nRet = readKeyToken(nodeApp1,nodeID1,keytype,tradetype,keytoken1);
        if (nRet != 0) {
            return nRet;
        }

        secbufin[offset++] = 0 ;

        byte[] tmp1 = new byte[224] ;
        nRet = DataConvert.hex2Str(keytoken1, 112, tmp1);
        if(nRet != 0){
            return 2326;
        }

        System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
        offset += 112*2 ;

        //报文域2：密钥token
        keytype = 0x34 ;
        tradetype = 0x23 ;
        byte[] keytoken2 = new byte[112] ;
        int nRet1 = readKeyToken(nodeApp2,nodeID2,keytype,tradetype,keytoken2);
        if (nRet1 != 0) {
            return nRet1;
        }

        secbufin[offset++] = 0 ;

        byte[] tmp2 = new byte[224] ;
        nRet1 = DataConvert.hex2Str(keytoken2, 112, tmp2);
        if(nRet1 != 0){
            return 2326;
        }
        System.arraycopy(tmp2, 0, secbufin, offset, tmp2.length);
        offset += 112*2 ;

        //输入PIN块
        System.arraycopy(pinbyzpk1, 0, secbufin, offset, 48);
        offset += 48 ;

        logger.debug("secbufin [str] = "+new String(secbufin).trim());

        int outlen = hsmLink(secbufin,offset,secbufout);
        if(outlen < 0) {
            logger.error(func + "failed! ErrorCode = ["+(-outlen)+"]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout [str] = "+new String(secbufout).trim());

        byte err1 = secbufout[2+ShareVar.HsmConf.headlen+2];
        byte err2 = secbufout[2+ShareVar.HsmConf.headlen+2+1];
        int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0x0F);
        if(err != 0){
            logger.error(func + "failed! hsm ErrorCode = ["+err+"]\n" + inputPara);
            return err ;
        }

        System.arraycopy(secbufout,2 + ShareVar.HsmConf.headlen + 4 , pinbyzpk2, 0, 48);
        logger.info("pinbyzpk2 = ["+new String(pinbyzpk2).trim()+"]");

        logger.info(func + "Succeed End!");
        return 0;
    }

    /**
     * 功	    能：	生成随机长PIN
     * 调用方法：
     *        1.DataConvert.hex2Str()：把hex的字节数组转成字符串的字节数组
     *        2.DataConvert.char2Hex()：把ASCII字符转成hex数字
     * @param nodeApp    :节点号ASCII串
     * @param nodeID     :节点ID ASCII串
     * @param pinlen     :生成的随机pin的长度，两位ASCII数字
     * @param cipherpin  :生成的随机pin的密文
     * @return  0：成功
     *          NZ：错误代码，参照接口说明
     */
    public int genRandLongPin(byte[] nodeApp, byte nodeID[], byte[] pinlen, byte[] cipherpin) throws IOException {

        byte[] secbufin  = new byte[16000] ;
        byte[] secbufout = new byte[16000] ;
        int offset = ShareVar.HsmConf.headlen + 2 ;

        String str_nodeApp = getStrInPara(nodeApp);
        String str_nodeID = getStrInPara(nodeID);
        String str_pinlen = getStrInPara(pinlen);

        String func = "genRandLongPin() ";
        String inputPara = "nodeApp = ["+str_nodeApp+"], "
                + "nodeID = ["+str_nodeID+"], "
                + "pinlen = ["+ str_pinlen+"]";

        logger.info(func + "start!\n" + inputPara);

        /************************ 检查输入参数合法性 start ************************/
        int plen = ((pinlen[0]-0x30)*10 + pinlen[1]-0x30) ;
        if(plen < 6 || plen > 20){
            logger.error(func + "failed! pinlen is wrong!\n" + inputPara);
            return 2337 ;
        }else{
            pinlen[0] = (byte) (plen / 10 + 0x30);//十位
            pinlen[1] = (byte) (plen % 10 + 0x30);//个位
        }
        /************************ 检查输入参数合法性 end ************************/

        /************************ 组织报文头 start ************************/
        secbufin[offset++] = 'B';
        secbufin[offset++] = 'K';
        /************************ 组织报文头 end ************************/

        //报文域1：密钥 token
        byte keytype = 0x34 ;
        byte tradetype = 0x22 ;
        byte[] keytoken = new byte[112] ;
        int nRet = readKeyToken(nodeApp,nodeID,keytype,tradetype,keytoken);
        if (nRet != 0) {
            return nRet;
        }

        secbufin[offset++] = 0 ;

        byte[] tmp = new byte[224] ;
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if(nRet != 0){
            return 2326;
        }

        System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
        offset += 112*2 ;

        //报文域2：PIN长度
        System.arraycopy(pinlen, 0, secbufin, offset, 2);
        offset += 2 ;

        logger.debug("secbufin [str] = "+new String(secbufin).trim());

        int outlen = hsmLink(secbufin,offset,secbufout);
        if(outlen < 0) {
            logger.error(func + "failed! ErrorCode = ["+(-outlen)+"]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout [str] = "+new String(secbufout).trim());

        byte err1 = secbufout[2+ShareVar.HsmConf.headlen+2];
        byte err2 = secbufout[2+ShareVar.HsmConf.headlen+2+1];
        int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0x0F);
        if(err != 0){
            logger.error(func + "failed! hsm ErrorCode = ["+err+"]\n" + inputPara);
            return err ;
        }

        System.arraycopy(secbufout,2 + ShareVar.HsmConf.headlen + 4 , cipherpin, 0, 48);
        logger.info("cipherpin = ["+new String(cipherpin).trim()+"]");

        logger.info(func + "Succeed End!");
        return 0;
    }

}
