package selrito;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi
{
	static Logger logger = Logger.getLogger(SecApi.class.getName());

	//加解密
	/***************************************************************************************************************************
     * 函数名	： EncData()
     * 功  能	： HSM加解密(B8指令)
     * 参  数	： keytype			[IN]密钥类型(3字节)
     *               Key			[IN]密钥密文
     *               encOpt			[IN]加解密选项('0'/'1')
     *               cryptOpt		[IN]加密模式('1'时带IV)
     *               iv				[IN] IV
     *               dataLen		[IN] 数据长度(4位十进制字符)
     *               inData			[IN]待加/解密数据
     *               OutDataLen		[OUT]输出数据长度(4字节)
     *               outData		[OUT]经加/解密后数据
     * 返  回	： 0: 成功;  非0: 失败
     ***************************************************************************************************************************/
	public int EncData(byte[] keytype, byte[] Key, byte encOpt, byte cryptOpt, byte[] iv, 
			byte[] dataLen, byte[] inData, byte[] OutDataLen, byte[] outData) throws IOException
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
    	int offset = ShareVar.HsmConf.headlen + 2;
    	
		String str_keytype = SecApi.getStrInPara(keytype);
		String str_iv = SecApi.getStrInPara(iv);
		String str_dataLen = SecApi.getStrInPara(dataLen);
		
		//打印输入参数
		String inputPara = 
			"keytype = ["+str_keytype+"], "
			+"keytype = ["+keytype+"], "
			+"encOpt = ["+encOpt+"], "
			+"encOpt = ["+encOpt+"], "
			+"iv = ["+str_iv+"], "
			+"dataLen = ["+str_dataLen+"]";
		logger.info(Thread.currentThread().getStackTrace()[2].getMethodName()+"() start!"+"\n"+inputPara);
		
		if (null==inData)
	    {
	    	logger.error("cryptData() failed! input para cannot be NULL!\n"+inputPara);
	    	return 2403;
	    }
		
		// 判断加解密标志是否正确
		if( encOpt != '0' && encOpt != '1' )
		{
			logger.error(
				"cryptData() failed! encOpt is wrong!"+"\n"+inputPara);
			return 2404;
		}
		//命令标识
		secbufin[offset++] = 'B';
		secbufin[offset++] = '8';
		
		System.arraycopy(keytype, 0, secbufin, offset, 3);// Key Type Code
		offset += 3;
		
		byte tradetype = 0;
		
    	if (encOpt=='0')
    	{
    		tradetype = 2;
    	}
    	else
    	{
    		tradetype = 1;
    	}
    	
    	//检查KeyLength   
    	switch (Key.length)
        {
	    	case 32:
	    		secbufin[offset++] = 'X';
	    		break;
	    	case 48:
	    		secbufin[offset++] = 'Y';
	    		break;
	    	case 16:
	    	case 33:
	    		break;
	    	default:   // 不支持的密钥长度
	    		logger.error(
	    			"EncDatafailed! keybyzmk.length is wrong !"+"\n"+inputPara);
	    		return -3;
        }
    	
    	System.arraycopy(Key, 0, secbufin, offset, Key.length);//Key
		offset += Key.length;
    	
    	if (encOpt=='0')
    	{
    		secbufin[offset++] = '0';
    	}
    	else
    	{
    		secbufin[offset++] = '1';
    	}
    	
    	if ( cryptOpt == '1' )
		{
    		secbufin[offset++] = '1';
			System.arraycopy(iv, 0, secbufin, offset, iv.length);
			offset += iv.length;
		}
    	else
    	{
    		secbufin[offset++] = '0';
    	}

    	int len = (dataLen[0]-'0')*1000+(dataLen[1]-'0')*100+(dataLen[2]-'0')*10+(dataLen[3]-'0');
		System.arraycopy(dataLen, 0, secbufin, offset, 4);
		offset += 4;
		
		System.arraycopy(inData, 0, secbufin, offset, len*2);//inData
		offset += len*2;
		
		if (len%8!=0)//len不是8的整数倍
		{
	    	logger.error(
	    			"cryptData() failed! len is wrong!"+"\n"+inputPara);
			return 2402;
		}
		
		logger.debug("secbufin length = "+offset);
        
		int outlen = hsmLink(secbufin,offset,secbufout);
		if (outlen<0)
		{
	    	logger.error(
	    		"cryptData() failed! ErrorCode = ["+(-outlen)+"]"+"\n"+inputPara);
	    	return -outlen;
		}
		
		logger.debug("secbufout length = "+outlen);
		
		//Response Code check
		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
        int err = ((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert.char2Hex(err2) & 0x0f);
        if(err != 0)
        {
        	logger.error(
    			"cryptData() failed! hsm ErrorCode = ["+err+"]"+"\n"+inputPara);
        	return err;
        }	
        
        System.arraycopy(secbufout,2+ShareVar.HsmConf.headlen+4,OutDataLen,0,4);// D_LEN
        System.arraycopy(secbufout,2+ShareVar.HsmConf.headlen+8,outData,0,len*2);// D_Data
        
        logger.info("OutDataLen = ["+new String(OutDataLen).trim()+"]");

        logger.info("EncData() Succeed End!");
        return 0;
	}
	
	//kmc密钥更新
	 /***************************************************************************
     * 函数名	： KMCUpdate
     * 功  能	： KMC密钥更新
     * 参  数	： appid--应用ID
     *			  nodeid--节点ID
     *			  KeyFlag--分散标识(1字节)
     *			  KeyData--分散因子
     *			  keytype--密钥类型
     *			  Key--转加密密钥
     *			  KeyScheme--密钥方案(1字节)
     *			  OutKey--输出密钥密文
	 *			  OutKeyChk--输出密钥校验值
     * 返  回	： 0为成功,非0为失败(返回错误码)
     ***************************************************************************/
	public int KMCUpdate(byte[] appid, byte[] nodeid, byte KeyFlag, byte[] KeyData,
			byte[] keytype, byte[] Key, byte KeyScheme, byte[] OutKey, byte[] OutKeyChk) throws IOException
	{
		String keyLMK = "KEY_UNDER_LMK_PLACEHOLDER";

		int iRet = -1;
		byte[] DvsKey = new byte[32+1];
		byte[] DvsKeyChk = new byte[16+1];
		byte[] TmpKey = new byte[32+1];
		byte[] TmpKeyChk = new byte[16+1];
		byte[] ZmKey = new byte[32+1];
		byte[] ZmKeyChk = new byte[16+1];
		
		//将kmc下载的密钥通过kmc的根密钥和密钥分散得到分散密钥
		iRet = RI_token(appid,nodeid,KeyFlag,KeyData,"00A".getBytes(),(byte)'X',DvsKey,DvsKeyChk);
	    if (iRet!=0)
	    {
	    	return iRet;
	    }

	    //先将转加密密钥转为密钥的LMK密文
	    iRet = CmdA8_inKey(keyLMK.getBytes(), "00A".getBytes(), Key, TmpKey, TmpKeyChk);
	    if (iRet!=0)
	    {
	    	return iRet;
	    }

	    iRet = CmdA6_inKey(keyLMK.getBytes(), "000".getBytes(), TmpKey, ZmKey, ZmKeyChk);
	    if (iRet!=0)
	    {
	    	return iRet;
	    }

		//用zmk加密分散密钥
		iRet = CmdA8_inKey(ZmKey,"00A".getBytes(),DvsKey,OutKey,OutKeyChk);
	    if (iRet!=0)
		{
		    return iRet;
		}

		logger.info("keyCheck = ["+new String(OutKeyChk).trim()+"]");
	    logger.info("KMCUpdate() Succeed End!");
	    return 0;
	}
	//kmc密钥分散后直接到kek密钥
	public int KMCbyKEK(byte[] kmcappid,byte[] kmcnodeid,byte keyFlag,byte[] keyData,
			byte[] kekappid, byte[] keknodeid,byte[] outkeybykek, byte[] outchk) throws IOException
	{

		int iRet = -1;
		byte[] DvsKey = new byte[32+1];
		byte[] DvsKeyChk = new byte[16+1];
		byte[] TmpKey = new byte[32+1];
		byte[] TmpKeyChk = new byte[16+1];
		byte[] ZmKey = new byte[32+1];
		byte[] ZmKeyChk = new byte[16+1];
		//将kmc下载的密钥通过kmc的根密钥和密钥分散得到分散密钥
		iRet = RI_token(kmcappid,kmcnodeid,keyFlag,keyData,"00A".getBytes(),(byte)'X',DvsKey,DvsKeyChk);
	    if (iRet!=0)
	    {
	    	return iRet;
	    }
	    //A8 转发分散
	    iRet = CmdA8_node(DvsKey, "00A".getBytes(), kekappid,keknodeid,outkeybykek, outchk);
	    if (iRet!=0)
	    {
	    	return iRet;
	    }

	    return 0;
	}

	//输入参数转为去除首尾空白的字符串，null时返回null
	public static String getStrInPara(byte[] inPara)
	{
		if (inPara == null)
		{
			return null;
		}
		return new String(inPara).trim();
	}
}
