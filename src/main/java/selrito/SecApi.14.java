package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi
{ //log4j
	static Logger logger = Logger.getLogger(SecApi.class.getName());

	/**
	 * 长口令杂凑命令（PIN Block）
	 * @param nodeApp HSM Node应用名称，字符串类型，结尾字符为null
         * @param nodeID HSM Node标识，字符串类型，结尾字符为null
         * @param pinblock LMK加密PVK的PIN Block，48个字节
         * @param HashType 杂凑类型，2字节，第二字节为'1'（输出40字节）或'2'（输出32字节）
         * @param PINHash 长口令Hash值
	 * @return 返回码
	 * @throws IOException
	 */
	public int LongPINBlockHash(byte[] nodeApp, byte[] nodeID, byte[] pinblock, byte[] HashType, byte[] PINHash) throws IOException{

		//申明变量，并初始化
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		
		//入参转 String
		String str_nodeApp = SecApi.getStrInPara(nodeApp);
		String str_nodeID = SecApi.getStrInPara(nodeID);
		String str_pinblock = SecApi.getStrInPara(pinblock);
		String str_HashType = SecApi.getStrInPara(HashType);
		
		//入参打 log
		String func = "LongPINBlockHash() ";
		String inputPara = "" + "nodeApp = [" + str_nodeApp + "], " + "nodeID = [" + str_nodeID + "], " + "pinblock = [" + str_pinblock + "], " + "HashType = [" + str_HashType + "]";
		logger.info(func + "() start!" + '\n' + inputPara);

		if(48 != pinblock.length)
        {
			logger.error(func + "failed! 48 != pinblock.length!");
    		return 2337;
        }
		
		//2 byte host command 
		secbufin[offset++] = 'B';
		secbufin[offset++] = 'M';
		
		//获取 key token
		byte keytype = 52;   //密钥类型 
		byte tradetype = 37;				//密钥用途  
		byte[] keytoken=new byte[112];
		
		int nRet = readKeyToken(nodeApp, nodeID,  keytype,  tradetype,  keytoken);
		if( nRet != 0 )
		{
			return nRet;
		}
		
	 	// 1 byte flag
		secbufin[offset++] = 0;
		 
		//协议BMBM PVK
		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, keytoken.length, tmp);
		if( nRet != 0 )
		{
			return 2326;
		}
		
        System.arraycopy(tmp, 0, secbufin,  offset, tmp.length);
        offset = offset +  tmp.length; 
        
		//pinblock
        System.arraycopy(pinblock, 0, secbufin,  offset, pinblock.length);
        offset = offset +  pinblock.length; 
        
		//HashType
        System.arraycopy(HashType, 0, secbufin,  offset, 2);
        offset = offset +  2; 
		
		//out input
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());		
		
		//报文交换
        int outlen = hsmLink(secbufin, offset, secbufout);
				
		if( outlen < 0 )
		{
		    logger.error(func + "failed! ErrorCode = [" + -outlen + "]" + '\n' + inputPara);
		    
			return -outlen;
		}
		
		//out output
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		 
	    //返回码
		byte err1 =  secbufout[ShareVar.HsmConf.headlen +2+2];
		byte err2 =  secbufout[ShareVar.HsmConf.headlen +2+2+1];
	 	int err = 0;
    	    err = ((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert.char2Hex(err2) & 0xf);
	    if(err != 0)
	    {
		    logger.error(func + "failed! hsm ErrorCode = ["+err+"]" + '\n' + inputPara);
			return err;
		}

	    /** ASCII*/
		if('1' == HashType[1])
		{
	    	System.arraycopy(secbufout, ShareVar.HsmConf.headlen +2+4, PINHash, 0, 40);
	    }
		
	    /** ASCII*/
		if('2' == HashType[1])
		{
	    	System.arraycopy(secbufout, ShareVar.HsmConf.headlen +2+4, PINHash, 0, 32);
	    }

		logger.info("PINHash = [" + (new String(PINHash)).trim() + "]");
	    
		//out
		logger.info(func + "Succeed End!");

		//normal
		return 0;
	}
	
	
	
	/**
	 * 长口令杂凑命令（明文PIN）
         * @param pin 明文PIN，6至20个字节
         * @param HashType 杂凑类型，2字节，第二字节为'1'（20字节杂凑）或'2'（16字节杂凑）
         * @param PINHash 长口令Hash值，十六进制字符串
	 * @return 返回码
	 * @throws IOException
	 */
	public int LongPINHash(byte[] pin, byte[] HashType, byte[] PINHash) throws IOException{
		//申明变量，并初始化
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		byte[] HashDataLen = new byte[5];
		int offset = ShareVar.HsmConf.headlen + 2;
		
		//入参转 String
		String str_HashType = SecApi.getStrInPara(HashType);

		//入参打 log，PIN 不写入日志
		String func = "LongPINHash() ";
		String inputPara = "" + "pin = [******], " + "HashType = [" + str_HashType + "]";
		logger.info(func + "start!" + '\n' + inputPara);

		//param check
		if(pin.length < 6 || pin.length > 20 )
		{
			logger.error(func + "failed! pin.length is wrong!" + '\n' + inputPara);
    		return 2337;
		}	         

		//2 byte host command 
		secbufin[offset++] = 'G';
		secbufin[offset++] = 'M';
		
		//HashType
         System.arraycopy(HashType, 0, secbufin,  offset, 2);
         offset = offset + 2;
		
		 //  PIN len
		 HashDataLen[0] = '0';
		 HashDataLen[1] = '0';
		 HashDataLen[2] = '0';
		 HashDataLen[3] =(byte)('0' + pin.length / 10); 
		 HashDataLen[4] =(byte)('0' + pin.length % 10); 
		 System.arraycopy(HashDataLen, 0, secbufin,  offset, 5);
		 offset = offset + 5;
         
		//PIN
         System.arraycopy(pin, 0, secbufin,  offset, pin.length);
         offset = offset + pin.length;
		
		//out input（报文含明文PIN，只记录长度）
		logger.debug("secbufin [len] = " + offset);

		//报文交换
        int outlen = hsmLink(secbufin, offset, secbufout);
		
		if( outlen < 0 )
		{
		    logger.error(func + "failed! ErrorCode = [" + -outlen + "]" + '\n' + inputPara);
		    
			return -outlen;
		}
		
		//out output
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

	    //返回码
		byte err1 =  secbufout[ShareVar.HsmConf.headlen +2+2];
		byte err2 =  secbufout[ShareVar.HsmConf.headlen +2+2+1];
		 
		int err = 0;
		
    	    err = ((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert.char2Hex(err2) & 0xf);
	    if(err != 0)
	    {
		    logger.error(func + "failed! hsm ErrorCode = ["+err+"]" + '\n' + inputPara);
			return err;
		}

	    /** hex2Str*/
		if('1' == HashType[1])
		{
	    	byte[] Hashout = new byte[20];
	    	System.arraycopy(secbufout, ShareVar.HsmConf.headlen +2+4, Hashout, 0, 20);
	    	int ret = DataConvert.hex2Str(Hashout, 20, PINHash) ;
	        if( ret != 0)
			 { 
				return 2326;
			 }
	    }

	    /** hex2Str*/
		if('2' == HashType[1])
		{
	    	byte[] Hashout = new byte[16];
	    	System.arraycopy(secbufout, ShareVar.HsmConf.headlen +2+4, Hashout, 0, 16);
	    	int ret = DataConvert.hex2Str(Hashout, 16, PINHash);
	        if( ret != 0)
			 { 
				return 2326;
			 }
	    }

		logger.info("PINHash = [" + (new String(PINHash)).trim() + "]");
	    
		//out
		logger.info(func + "Succeed End!");

		//normal
		return 0;
	}
	
	/**
	 * ARQC、ARC验证并生成ARPC
	 * @param nodeApp HSM Node应用名称，字符串类型，结尾字符为null
         * @param nodeID HSM Node标识，字符串类型，结尾字符为null
         * @param keytype 密钥类型，单字节，取值'2'、'3'、'4'、'7'、'8'、'9'、'A'、'B'、'C'
         * @param iMode 模式，单字节：
         *              '0'、'1' 需要 pbData
         *              '1'、'2' 需要 pbARC，并输出 pbARPC
         * @param iccType 卡片类型，单字节
         * @param pbCardFactor 卡片因子
         * @param pbSessionFactor 会话密钥因子
         * @param pbData 交易数据，十六进制字符串
         * @param pbDataLen 交易数据字节长度
         * @param pbARQC ARQC
         * @param pbARC 应答码
         * @param pbARPC ARPC，16个字节
	 * @return 返回码
	 * @throws IOException
	 */
	public int SMAPIVerifyARQCandARPC(byte[] nodeApp, byte[] nodeID, byte keytype,  byte iMode, byte iccType, byte[] pbCardFactor, byte[] pbSessionFactor, 
					  		byte[] pbData, int pbDataLen, byte[] pbARQC, byte[] pbARC, byte[] pbARPC) throws IOException{

		//申明变量，并初始化
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int iRet = 0;
		
		//入参转 String
		String str_nodeApp = SecApi.getStrInPara(nodeApp);
		String str_nodeID = SecApi.getStrInPara(nodeID);
		String str_pbCardFactor =  SecApi.getStrInPara(pbCardFactor);
		String str_pbSessionFactor =  SecApi.getStrInPara(pbSessionFactor);
		String str_pbData =  SecApi.getStrInPara(pbData);
		String str_pbARQC =  SecApi.getStrInPara(pbARQC);
		String str_pbARC =  SecApi.getStrInPara(pbARC);
		
		//入参打 log
		String func = "SMAPIVerifyARQCandARPC() ";
		String inputPara = "" + "nodeApp = [" + str_nodeApp + "], " + "nodeID = [" + str_nodeID + "], " + "keytype = [" + keytype + "], " + "iMode = [" + iMode + "], " + "iccType = [" + iccType + "], " + "pbCardFactor" + "[" + str_pbCardFactor + "], " + "pbSessionFactor" + " = [" + str_pbSessionFactor + "], " + "pbData" + " = [" + str_pbData + "], " + "pbDataLen" + " = [" + pbDataLen + "], " + "pbARQC" + " = [" + str_pbARQC + "], " + "pbARC = [" + str_pbARC + "]";
		logger.info(func + "start!" + '\n' + inputPara);

		//param check
		if(null == nodeApp || null == nodeID || null == pbCardFactor || null == pbSessionFactor || null == pbARQC)
		{
			logger.error(func + "failed! input para cannot be NULL!" + '\n' + inputPara);
			return 2321;
		}                      
                
		//2 byte host command 
		secbufin[offset++] = 'V';
		secbufin[offset++] = 'M';
		
		//卡片种类
        secbufin[offset++] = iccType;
                
                //Mode 
        secbufin[offset++] = iMode;
		
        //ZCMK algorithm
		switch (keytype)
		{
		case '2':  //'2'AMK 
			System.arraycopy("000".getBytes(), 0, secbufin,  offset, 3);
			break;
		case '3':  //'3'MK-SC
			System.arraycopy("008".getBytes(), 0, secbufin,  offset, 3);
			break;
		case '4':  //'4'MK-DES
			System.arraycopy("001".getBytes(), 0, secbufin,  offset, 3);
			break;
		case '7':  //'7'MK-AC
			System.arraycopy("006".getBytes(), 0, secbufin,  offset, 3);
			break;
		case '8':  //'8'MK-SMC
			System.arraycopy("008".getBytes(), 0, secbufin,  offset, 3);
			break;
		case '9':  //'9'MK-CVC3
			System.arraycopy("006".getBytes(), 0, secbufin,  offset, 3);
			break;
		case 'A':  //'A'MK-SM4 
		case 'B':  //'B'MK-SM4 
		case 'C':  //'C'MK-SM4 
			System.arraycopy("00A".getBytes(), 0, secbufin,  offset, 3);
			break;
		default:
			logger.error(func + "failed! keytype is wrong!" + '\n' + inputPara);
			return 2372;
		}
        offset = offset + 3;
		
		secbufin[offset++] = 0;	// 1 byte flag  00:BDK is not specified
		

		//获取 key token
		byte tradeType=0x01;
		byte [] keytoken=new byte[112];
		
		iRet = readKeyToken(nodeApp, nodeID, keytype, tradeType, keytoken);
		if( iRet != 0 )
		{
			return iRet;
		}
		
		//BDK
		byte[] strkeytoken = new byte[224];
		iRet = DataConvert.hex2Str(keytoken, keytoken.length, strkeytoken);
		if( iRet != 0 )
		{
			return 2326;
		}
		            
        System.arraycopy(strkeytoken, 0, secbufin,  offset, strkeytoken.length);
        offset = offset +  strkeytoken.length;
        
		//卡片因子
        System.arraycopy(pbCardFactor, 0, secbufin,  offset, pbCardFactor.length);
        offset = offset +  pbCardFactor.length;
		
		//会话密钥因子
        System.arraycopy(pbSessionFactor, 0, secbufin,  offset, pbSessionFactor.length);
        offset = offset +  pbSessionFactor.length;
		
        //ARQC
        System.arraycopy(pbARQC, 0, secbufin,  offset, pbARQC.length);
        offset = offset +  pbARQC.length;
		
        if(iMode == 0x30 || iMode == 0x31)
        {
        	//pbData len (4位)
        	if(null == pbData)
            {
            	logger.error(func + "failed! pbData cannot be NULL!" + '\n' + inputPara);
                return 2321;
            }
            secbufin[offset] = (byte)(pbDataLen / 1000 % 10 + 0x30);
            secbufin[offset+1] = (byte)(pbDataLen / 100 % 10 + 0x30);
            secbufin[offset+2] = (byte)(pbDataLen / 10 % 10 + 0x30);
            secbufin[offset+3] = (byte)(pbDataLen % 10 + 0x30);
            offset += 4;
        	//pbData = hex pbDataLen * 2 
		if(pbData.length < (pbDataLen * 2))
		{
			logger.error(func + "failed! pbData.length is wrong!" + '\n' + inputPara);
			return 2402;
		}	         
		
            System.arraycopy(pbData, 0, secbufin,  offset, pbDataLen * 2);
        	offset += pbDataLen * 2;
        }
        
	    /**input pbARC*/
        if(iMode == 0x31 || iMode == 0x32)
        {
        	if(null == pbARC)
            {
            	logger.error(func + "failed! pbARC cannot be NULL!" + '\n' + inputPara);
                return 2321;
            }

            System.arraycopy(pbARC, 0, secbufin,  offset, pbARC.length);
        	offset += pbARC.length;
        }
	    
		//out input
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());

		//报文交换
        int outlen = hsmLink(secbufin, offset, secbufout);
		
		if( outlen < 0 )
		{
		    logger.error(func + "failed! ErrorCode = [" + -outlen + "]" + '\n' + inputPara);
		    
			return -outlen;
		}
		
		//out output
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

	    //返回码
		byte err1 =  secbufout[ShareVar.HsmConf.headlen + 2+2];
		byte err2 =  secbufout[ShareVar.HsmConf.headlen + 2+2+1];
	 	int err = 0;
    	    err = ((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert.char2Hex(err2) & 0xf);
	    if(err != 0)
	    {
		    logger.error(func + "failed! hsm ErrorCode = ["+err+"]" + '\n' + inputPara);
			return err;
		}

	    /** output pbARPC*/
    	if(iMode == 0x31 || iMode == 0x32)
        {
           if(null == pbARPC)
           {
        	   logger.error(func + "failed! pbARPC cannot be NULL!" + '\n' + inputPara);
               return 2321;
           }

           		//ARPC
	    	System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2+4, pbARPC, 0, 16);
	                      
	    	logger.info("pbARPC = [" + (new String(pbARPC)).trim() + "]");
        }

	    //out
		logger.info(func + "Succeed End!");

		//normal
		return 0;
	}
	
	/**
	 * ARQC验证
	 * @param nodeApp HSM Node应用名称，字符串类型，结尾字符为null
         * @param nodeID HSM Node标识，字符串类型，结尾字符为null
         * @param keytype 密钥类型，单字节，取值'2'、'3'、'4'、'7'、'8'、'9'、'A'、'B'、'C'
         * @param iccType 卡片类型，单字节
         * @param pbCardFactor 卡片因子
         * @param pbSessionFactor 会话密钥因子
         * @param pbData 交易数据，十六进制字符串
         * @param pbDataLen 交易数据字节长度
         * @param pbARQC ARQC
	 * @return 返回码
	 * @throws IOException
	 */
	public int SMAPIVerifyARQC(byte[] nodeApp, byte[] nodeID, byte keytype, byte iccType, byte[] pbCardFactor, byte[] pbSessionFactor, 
			byte[] pbData, int pbDataLen, byte[] pbARQC) throws IOException{
		// 申明变量，并初始化
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int iRet = 0;

		// 入参转 String
		String str_nodeApp = SecApi.getStrInPara(nodeApp);
		String str_nodeID = SecApi.getStrInPara(nodeID);
		String str_pbCardFactor = SecApi.getStrInPara(pbCardFactor);
		String str_pbSessionFactor = SecApi.getStrInPara(pbSessionFactor);
		String str_pbData = SecApi.getStrInPara(pbData);
		String str_pbARQC = SecApi.getStrInPara(pbARQC);

		// 入参打 log
		String func = "SMAPIVerifyARQC() ";
		String inputPara = "" + "nodeApp = [" + str_nodeApp + "], " + "nodeID = [" + str_nodeID + "], " + "keytype = [" + keytype + "], " + "iccType = [" + iccType + "], "
				+ "pbCardFactor" + "[" + str_pbCardFactor + "], " + "pbSessionFactor" + " = [" + str_pbSessionFactor + "], " + "pbData" + " = [" + str_pbData + "], " + "pbDataLen"
				+ " = [" + pbDataLen + "], " + "pbARQC" + " = [" + str_pbARQC + "]";
		logger.info(func + "start!" + '\n' + inputPara);

		// param check
		if (null == nodeApp || null == nodeID || null == pbCardFactor
				|| null == pbSessionFactor || null == pbData || null == pbARQC)
		{
			logger.error(func + "failed! input para cannot be NULL!" + '\n' + inputPara);
			return 2321;
		}

		// 2 byte host command
		secbufin[offset++] = 'V';
		secbufin[offset++] = 'E';

		// 卡片种类
		secbufin[offset++] = iccType;

		// ZCMK algorithm
		switch (keytype) {
		case '2': // '2'AMK
			System.arraycopy("000".getBytes(), 0, secbufin, offset, 3);
			break;
		case '3': // '3'MK-SC
			System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
			break;
		case '4': // '4'MK-DES
			System.arraycopy("001".getBytes(), 0, secbufin, offset, 3);
			break;
		case '7': // '7'MK-AC
			System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
			break;
		case '8': // '8'MK-SMC
			System.arraycopy("008".getBytes(), 0, secbufin, offset, 3);
			break;
		case '9': // '9'MK-CVC3
			System.arraycopy("006".getBytes(), 0, secbufin, offset, 3);
			break;
		case 'A': // 'A'MK-SM4
		case 'B': // 'B'MK-SM4
		case 'C': // 'C'MK-SM4
			System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
			break;
		default:
			logger.error(func + "failed! keytype is wrong!" + '\n' + inputPara);
			return 2372;
		}
		offset = offset + 3;

		secbufin[offset++] = 0; // 1 byte flag 00:BDK is not specified

		// 获取 key token
		byte tradeType = 0x01;
		byte[] keytoken = new byte[112];

		iRet = readKeyToken(nodeApp, nodeID, keytype, tradeType, keytoken);
		if (iRet != 0) {
			return iRet;
		}

		// BDK
		byte[] strkeytoken = new byte[224];
		iRet = DataConvert.hex2Str(keytoken, keytoken.length, strkeytoken);
		if (iRet != 0) {
			return 2326;
		}

		System.arraycopy(strkeytoken, 0, secbufin, offset, strkeytoken.length);
		offset = offset + strkeytoken.length;

		// 卡片因子
		System.arraycopy(pbCardFactor, 0, secbufin, offset,
				pbCardFactor.length);
		offset = offset + pbCardFactor.length;

		// 会话密钥因子
		System.arraycopy(pbSessionFactor, 0, secbufin, offset,
				pbSessionFactor.length);
		offset = offset + pbSessionFactor.length;

		// ARQC
		System.arraycopy(pbARQC, 0, secbufin, offset, pbARQC.length);
		offset = offset + pbARQC.length;

		// pbData len (4位)
		secbufin[offset] = (byte) (pbDataLen / 1000 % 10 + 0x30);
		secbufin[offset + 1] = (byte) (pbDataLen / 100 % 10 + 0x30);
		secbufin[offset + 2] = (byte) (pbDataLen / 10 % 10 + 0x30);
		secbufin[offset + 3] = (byte) (pbDataLen % 10 + 0x30);
		offset += 4;
		// pbData = hex pbDataLen * 2
		if (pbData.length < (pbDataLen * 2)) {
			logger.error(func + "failed! pbData.length is wrong!" + '\n'
					+ inputPara);
			return 2402;
		}
		System.arraycopy(pbData, 0, secbufin, offset, pbDataLen * 2);
		offset += pbDataLen * 2;

		// out input
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());

		// 报文交换
		int outlen = hsmLink(secbufin, offset, secbufout);

		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + -outlen + "]" + '\n'
					+ inputPara);

			return -outlen;
		}

		// out output
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		// 返回码
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		int err = 0;

		err = ((DataConvert.char2Hex(err1) << 4) & 0xf0)
				| (DataConvert.char2Hex(err2) & 0xf);
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]" + '\n'
					+ inputPara);
			return err;
		}

		// out
		logger.info(func + "Succeed End!");

		// normal
		return 0;
	}
	


}
