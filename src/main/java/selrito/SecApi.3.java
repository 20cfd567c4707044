package selrito;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
    
    static Logger logger = Logger.getLogger(SecApi.class.getName());


	/**
	 * funtion :invoke hsm generate mac value
	 * @param appid
	 * @param nodeid
	 * @param keyType : mac key type，'3'或'4'，决定读取keytoken时的tradeType
	 * @param keyValue : mac key value
	 * @param mode : mac mode，'1'或'2'
	 * @param iv : mac iv
	 * @param macLen : mac data len
	 * @param macData : mac data
	 * @param mac : mac value;
	 * @return 0:success; other:fail
	 */
	public int generateMACByKey(byte[] appid, byte[] nodeid, byte keyType, byte[] keyValue, byte mode, byte[] iv, byte[] macLen, byte[] macData, byte[] mac) throws IOException {


		byte[] secbufin, secbufout;
		secbufin = new byte[16000];
		secbufout = new byte[16000];

		int offset = ShareVar.HsmConf.headlen + 2;
        int datalen = 0;
		byte tradeType = 0;
        
        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_keyValue = getStrInPara(keyValue);
        String str_iv = getStrInPara(iv);
        String str_macLen = getStrInPara(macLen);
        String str_macData = getStrInPara(macData);
		String str_mac = getStrInPara(mac);
        String func = "generateMACByKey() ";
        String inputPara = "appid = [" + str_appid + "], "
        		+ "nodeid = [" + str_nodeid + "], "
				+ "keyType = [" + keyType + "], "
				+ "keyValue = [" + str_keyValue + "], "
				+ "mode = [" + mode + "], "
				+ "iv = [" + str_iv + "], "
				+ "macLen = [" + str_macLen + "], "
				+ "macData = [" + str_macData + "], "
				+ "mac = [" + str_mac + "]"; 

		logger.info(func + "start!\n" + inputPara);

		int ret = CheckAscii(iv, 16, 16);
		if(ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}

		ret = CheckDigit(macLen, 4, 4);
		if(ret != 0) {
			logger.error(func + "failed! macLen is wrong!\n" + inputPara);
			return ret;
		}

		if(mode != 0x31 && mode != 0x32) { // 1 or 2
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return 2353;
		}	

		if(mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return 2321;
		}

		secbufin[offset++] = 'M';
		secbufin[offset++] = 'S';
		secbufin[offset++] = '3';
		secbufin[offset++] = '1';

		// mac mode 
		if(mode == 0x31) { // '1'
			secbufin[offset++] = '0';
		}
		else if (mode == 0x32){ // '2'
			secbufin[offset++] = '1';
		}

		secbufin[offset++] = '1'; // IV Generation method; '0': Generate IV, '1': Input IVs 

        //mac key
        System.arraycopy(keyValue, 0, secbufin, offset, keyValue.length);
        offset += keyValue.length;

		//iv
        System.arraycopy(iv, 0, secbufin, offset, 16);
        offset += 16;

		//数据长度 
        datalen = (macLen[0] - 0x30) * 1000 + (macLen[1] - 0x30) * 100 + (macLen[2] - 0x30) * 10 + (macLen[3] - 0x30);
		String DataLen = Integer.toHexString(datalen);
		switch(DataLen.length()){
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
		System.arraycopy(DataLen.getBytes(), 0, secbufin, offset, DataLen.length());
		offset += DataLen.length();    

		//数据 将bin转成hex
        byte[] tmp1 = new byte[datalen * 2];
        int nRet = DataConvert.hex2Str(macData, datalen, tmp1);
        if(nRet!=0) 
            return 2326;
        System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
        offset += tmp1.length;

		switch(keyType) {
			case '3':
				tradeType = '1';
				break;
			case '4':
				tradeType = 'C';
				break;
			default:
				break;
		}

		//按scheme钥匙密钥，得到keytoken
        byte[] keytoken = new byte[112];
		nRet = readKeyToken(appid, nodeid, (byte)0, tradeType, keytoken);
		if(nRet != 0) {
			return nRet;
		}

        // keytoken(由于长度可变，增加1字节长度标识)
        secbufin[offset++] = 0;
		byte[] tmp = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if(nRet!=0) 
            return 2326;
        System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
        offset += tmp.length;

		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
        
		int outlen = hsmLink(secbufin, offset, secbufout);
		if(outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
			return -outlen;
		}
        logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[ShareVar.HsmConf.headlen+2+2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen+2+2+1];
        int err = (((DataConvert.char2Hex(err1) << 4)&0xf0) | (DataConvert.char2Hex(err2)&0x0f)) ;
		if (err != 0){
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
			return err;
		}        
        
		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2+2+2,mac, 0,16);
		mac[16] = 0;

		logger.info("mac = [" + (new String(mac)).trim() + "]");
		logger.info(func + "Succeed End!");
		return 0;
	}

	
	
	/**
     * 加密数据，数据(hex)长度不足16的倍数时以'0'补齐
	 * 
     * @param AppId appid
     * @param NodeId nodeid
     * @param EncOpt 加密模式 encrType(1字节)：加密模式：0=加密，1=解密 
     * @param DataLen datalen(4字节)：数据长度
     * @param InData 需要加密数据
     * @param OutData 加密后数据
     * @return 成功[0]，错误时返回错误代码
	 */
    public int cryptDataCipherKey(byte[] AppId, byte[] NodeId, byte EncOpt, byte[] DataLen, byte[] InData, byte[] OutData)
	{
		int nRet = 0;
		byte keytype = '9';
		byte cryptOpt = '0';
		
        String str_AppId = getStrInPara(AppId);
        String str_NodeId = getStrInPara(NodeId);
        String str_DataLen = getStrInPara(DataLen);
        String str_InData = getStrInPara(InData);
        String func = "cryptDataCipherKey() ";
        String inputPara = "appid = [" + str_AppId + "], "
        		+ "nodeid = [" + str_NodeId + "], "
				+ "EncOpt = [" + EncOpt + "], "
				+ "DataLen = [" + str_DataLen + "], "
				+ "InData = [" + str_InData + "]"; 
			
		logger.info(func + "start!\n" + inputPara);
		
		int nDataLen = (DataLen[0]-0x30) * 1000 + (DataLen[1]-0x30) * 100 
			+ (DataLen[2]-0x30) * 10 +  DataLen[3]-0x30; //推算数据长度
		nDataLen = nDataLen * 2; //数据(hex)长度
		
		//需要PAD的长度
		int nPanLen = 0;
		if (nDataLen % 16 != 0)
		{
			nPanLen = 16 - nDataLen % 16;
		}
		
		int nNewDataLen = nDataLen + nPanLen;

		//PAD后数据
		byte[] bNewData = new byte[nNewDataLen];
		//补数据
		System.arraycopy(InData, 0, bNewData, 0, nDataLen);

		//PAD数据
		for (int i=nDataLen; i<nNewDataLen; i++)
		{
			bNewData[i] = 0x30;
		}
		
		logger.debug("nDataLen = [" + nDataLen + "], " + "nPanLen = [" + nPanLen + "], " 
				+ "bNewData = [" + (new String(bNewData)).trim() + "]");

		//PAD后数据长度
		byte[] bNewDataLen = new byte[4];
		nNewDataLen = nNewDataLen / 2;
		bNewDataLen[0] = (byte)(((nNewDataLen / 1000) % 10) + (byte)0x30);
		bNewDataLen[1] = (byte)(((nNewDataLen / 100) % 10) + (byte)0x30);
		bNewDataLen[2] = (byte)(((nNewDataLen / 10) % 10) + (byte)0x30);
		bNewDataLen[3] = (byte)((nNewDataLen % 10) + (byte)0x30);
		
		String strIV = "0000000000000000";
		
		MyConvert myConvert = new MyConvert();
		byte[] bOutData = new byte[nNewDataLen * 2 + 1];
		try {
			nRet = cryptData(AppId, NodeId, keytype, EncOpt, cryptOpt, strIV.getBytes(), bNewDataLen, myConvert.str2Hex(bNewData, nNewDataLen * 2), bOutData);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(func + "cryptData fail! " + e.getMessage());
			return -1;
		}
		System.arraycopy(bOutData, 0, OutData, 0, nNewDataLen*2);
		
		logger.info("OutData = [" + (new String(OutData)).trim() + "]");
		logger.info(func + "Succeed End!");
		
		return nRet;
	}

	/**
	 *	加/解密数据
	 * @param appid
	 * @param nodeid
	 * @param keytype
	 * @param encOpt : 加密模式 encrType(1字节)：加密模式：0=加密，1=解密 
	 * @param cryptOpt :  是否带IV 1字节：是否带IV：0=不带，1=带
	 * @param iv : iv值  cryptOpt为1时：带IV的加密算法就需要输入该IV数据，否则不需要 
	 * @param dataLen :  4字节：数据长度，须为8的倍数
	 * @param inData :  需要加密数据
	 * @param outData : 加密后数据 (加密模式)
	 * @return 成功[0]，错误时返回错误代码
	 */
	public int cryptData(byte[] appid, byte[] nodeid, byte keytype, byte encOpt, byte cryptOpt, byte[] iv, byte[] dataLen, byte[] inData, byte[] outData) throws IOException
	{
        byte[] secbufin, secbufout;
        secbufin = new byte[16000];
        secbufout = new byte[16000];

        int offset = ShareVar.HsmConf.headlen + 2;
		
        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_iv = getStrInPara(iv);
        String str_dataLen = getStrInPara(dataLen);
        String str_inData = getStrInPara(inData);
        String func = "cryptData() ";
		String inputPara = "appid = [" + str_appid + "], "
				+ "nodeid = [" + str_nodeid + "], "
				+ "keytype = [" + keytype + "], "
				+ "encOpt = [" + encOpt + "], "
				+ "encOpt = [" + encOpt + "], "
				+ "iv = [" + str_iv + "], "
				+ "dataLen = [" + str_dataLen + "], "
				+ "dataLen = [" + str_inData + "]"; 

		logger.info(func + "start!\n" + inputPara);

		if (inData == null)
		{
			logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
			return 2403;
		}
		
		if( encOpt != '0' && encOpt != '1') {
			logger.error(func + "failed! encOpt is wrong!\n" + inputPara);
			return 2404;
		}	

	    secbufin[offset++] = 'B';
	    secbufin[offset++] = '8';
	    
		//加密模式
		System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
		offset += 3;
		
		byte tradetype = 0x00;
		if(encOpt == 0x30) { // '0'
			tradetype = 0x02;
		}
		else{ // '1'
			tradetype = 0x01;
		}

		//按scheme钥匙密钥，得到keytoken
	    byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, (byte)('9'), tradetype, keytoken);
		if(nRet != 0) {
			return nRet;
		}

        // keytoken(由于长度可变，增加1字节长度标识)
        secbufin[offset++] = 0;
	    byte[] tmp = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if(nRet!=0) 
            return 2326;
        System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
        offset += tmp.length;

		// encrType(1字节)：加密模式：0=加密，1=解密 
		if (encOpt == '0') {
			secbufin[offset++] = '0';
		}
		else {
			secbufin[offset++] = '1';
		}
		
		//cryptOpt 1字节：是否带IV：0=不带，1=带
	    if(cryptOpt == '1') {
	    	secbufin[offset++] = '1';
	    	System.arraycopy(iv, 0, secbufin, offset, iv.length);
	    	offset += iv.length;
	    }		
		else {
			secbufin[offset++] = '0';
		}
		
		// data len evaluate the length is valid
		int len = (dataLen[0]-0x30) * 1000 + (dataLen[1]-0x30) * 100 
				+ (dataLen[2]-0x30) * 10 +  dataLen[3]-0x30;
	    System.arraycopy(dataLen, 0, secbufin, offset, 4);
	    offset += 4;
		
		if(len%8 != 0) {
			logger.error(func + "failed! len is wrong!\n" + inputPara);
			return 2402;
		}	
				
		byte[] tmp1 = new byte[len*2];
        nRet = DataConvert.hex2Str(inData, len, tmp1);
        if(nRet!=0) 
            return 2326;
        System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
        offset += len*2;

		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
        
		int outlen = hsmLink(secbufin, offset, secbufout);
		if(outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
			return -outlen;
		}
        logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[ShareVar.HsmConf.headlen+2+2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen+2+2+1];
        int err = (((DataConvert.char2Hex(err1) << 4)&0xf0) | (DataConvert.char2Hex(err2)&0x0f)) ;
		if (err != 0){
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
			return err;
		}        
        
		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2+2+6,outData, 0, len*2);
		outData[len*2] = 0;
		logger.info("outData = [" + (new String(outData)).trim() + "]");
		logger.info(func + "Succeed End!");
        return 0;
    }
    
	/**
	 * 
	 * funtion：1. 计算PIN码
	 *         2. PIN码到ZPK密码块加密
	 * @param :appid,nodeid,accNo1(账号)，pinFmt(pin格式 2字节),pinLen(pin长度 2字节),pinBlock(密码块 out 16)
	 */
	public int generatePIN(byte[] appid, byte[] nodeid,  byte[] accNo1, byte[] pinFmt, byte[] pinLen, byte[] pinBlock) throws IOException {

		byte[] secbufin, secbufout;
		secbufin = new byte[16000];
		secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;

		int plen = 0; //业务密码原文长度
		int len = 0;
		int ret = -1;
		byte fmt = 0;
		byte[] pin = new byte[13];
		byte[] accNo = new byte[21];
		
        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_accNo1 = getStrInPara(accNo1);
        String str_pinFmt = getStrInPara(pinFmt);
        String str_pinLen = getStrInPara(pinLen);
        String func = "generatePIN() ";
		String inputPara = "appid = [" + str_appid + "], "
				+ "nodeid = [" + str_nodeid + "], "
				+ "accNo1 = [" + str_accNo1 + "], "
				+ "pinFmt = [" + str_pinFmt + "], "
				+ "pinLen = [" + str_pinLen + "]";

		logger.info(func + "start!\n" + inputPara);

		if(accNo1 != null) {
			System.arraycopy(accNo1, 0, accNo, 0, accNo1.length);
		}

		ret = CheckDigit(pinFmt, 2, 2);
		if(ret != 0) {
			logger.error(func + "failed! pinFmt is wrong!\n" + inputPara);
			return ret;
		}

		fmt = pinFmt[1]; 

		if(fmt == 0x36) { //'6'
			System.arraycopy("0000000000000000000".getBytes(), 0, accNo1, 0, accNo1.length);
			System.arraycopy("01".getBytes(), 0, pinFmt, 0, 2);
		}
		else { //其它格式均检验 !!
			ret = CheckDigit(accNo1, 13, 19);
			if(ret != 0) {
				logger.error(func + "failed! accNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}

		ret = CheckDigit(pinLen, 2, 2);
		if(ret != 0) {
			logger.error(func + "failed! pinLen is wrong!\n" + inputPara);
			return ret;
		}

		if(pinBlock == null) {
			logger.error(func + "failed! pinBlock cannot be NULL!\n" + inputPara);
			return 2321;
		}

		secbufin[offset++] = 'J';
		secbufin[offset++] = 'A';
		
		//crypt account
		plen = accNo1.length;
		System.arraycopy(accNo1, plen-12, secbufin, offset, 12);
		offset += 12;

		//pin len
		System.arraycopy(pinLen, 0, secbufin, offset, 2);
		offset += 2;

		byte keytype = 0x00; //按scheme钥匙密钥，得到keytoken
		byte tradetype = '!';
		byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if(nRet != 0) {
			return nRet;
		}

        // keytoken(由于长度可变，增加1字节长度标识)
        secbufin[offset++] = 0;
		byte[] tmp = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if(nRet!=0) 
            return 2326;
        System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
        offset += tmp.length;

		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
        
		int outlen = hsmLink(secbufin, offset, secbufout);
		if(outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
			return -outlen;
		}
        logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[ShareVar.HsmConf.headlen+2+2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen+2+2+1];
        int err = (((DataConvert.char2Hex(err1) << 4)&0xf0) | (DataConvert.char2Hex(err2)&0x0f)) ;
		if (err != 0){
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
			return err;
		}        
        
		//解出的PIN码
		plen = (pinLen[0]-0x30)*10 + pinLen[1]-0x30;
		if (plen < 4 || plen > 6) {
			logger.error(func + "failed! plen = [" + plen + "], plen is wrong!\n" + inputPara);
			return 2337;
		}
		
		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2+2+2,pin, 0,plen+1); //多加了一个字节
		pin[plen+1] = 0;

		logger.info("pin = [" + (new String(pin)).trim() + "]");

		//2)PIN码加密，生成PIN块
		offset = ShareVar.HsmConf.headlen + 2;
		secbufin[offset++] = 'J';
		secbufin[offset++] = 'G';

		keytype = (byte)'4'; 
		tradetype = '!';
		
		nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if(nRet != 0) {
			return nRet;
		}

        // keytoken(由于长度可变，增加1字节长度标识)
        secbufin[offset++] = 0;
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if(nRet!=0) 
            return 2326;
        System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
        offset += tmp.length;

		// pin fmt
		System.arraycopy(pinFmt, 0, secbufin, offset,2);
		offset += 2;

		//crypt account
		len = accNo1.length;
		System.arraycopy(accNo1, len-12, secbufin, offset, 12);
		offset += 12;

		// PIN 
		System.arraycopy(pin, 0, secbufin, offset, plen+1);
		offset += plen+1;

		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());

		int outlen1 = hsmLink(secbufin, offset, secbufout);
		if(outlen1 < 0) {
			logger.error(func + "conver PIN from LMK to ZPK failed! ErrorCode = " + (-outlen1));
			return -outlen1;
		}

		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err3 = secbufout[ShareVar.HsmConf.headlen+2+2];
		byte err4 = secbufout[ShareVar.HsmConf.headlen+2+2+1];
        int Err = (((DataConvert.char2Hex(err3) << 4)&0xf0) | (DataConvert.char2Hex(err4)&0x0f)) ;
		if (Err != 0){
			logger.error(func + "conver PIN from LMK to ZPK failed! hsm ErrorCode = [" + Err + "]\n" + inputPara);
			return Err;
		}

		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2+2+2,pinBlock, 0,16);
		pinBlock[16] = 0;

		logger.info("pinBlock = [" + (new String(pinBlock)).trim() + "]");
		logger.info(func + "Succeed End!");
		return 0;
	}

    
}
