package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
	static Logger logger = Logger.getLogger(SecApi.class.getName());
	
	public int encryptRSAPub(byte[] bPublicKeyLen, byte[] bPublicKey, byte bPadMode, 
			byte[] bInDataLen, byte[] bInData, byte[] bOutDataLen, byte[] bOutData) throws IOException 
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int rc = -1;
		int keylen=0, datalen=0;

		String str_bPublicKeyLen = getStrInPara(bPublicKeyLen);
		String str_bPublicKey = getStrInPara(bPublicKey);
		String str_bInDataLen = getStrInPara(bInDataLen);
		String str_bInData = getStrInPara(bInData);
		
        String func = "encryptRSAPub() ";		
    	String inputPara = new StringBuilder().append("bPublicKeyLen = [").append(str_bPublicKeyLen)
    			.append("], ").append("bPublicKey = [").append(str_bPublicKey).append("], ")
    			.append("bPadMode = [").append(bPadMode).append("], ")
    			.append("bInDataLen = [").append(str_bInDataLen).append("], ")
    			.append("bInData = [").append(str_bInData).append("]").toString();    
	    logger.info(func+"start!\n"+inputPara);    
		
		if(bOutDataLen==null || bOutData==null)
		{
	    	logger.error(func+"failed! input para cannot be NULL!\n"+inputPara);		    
			return 2321; 
		}
		// cmd
		secbufin[offset++] = 'G';
		secbufin[offset++] = 'O';

		// pad mode	
		secbufin[offset++] = bPadMode;

		// key
		System.arraycopy(bPublicKeyLen, 0, secbufin, offset, 4);
		offset += 4;
		keylen = (bPublicKeyLen[0]-0x30)*1000+(bPublicKeyLen[1]-0x30)*100 + (bPublicKeyLen[2]-0x30)*10 + (bPublicKeyLen[3]-0x30);
		System.arraycopy(bPublicKey, 0, secbufin, offset, keylen*2);
		offset += keylen*2;

		
		// indata
		System.arraycopy(bInDataLen, 0, secbufin, offset, 4);
		offset += 4;
		datalen = (bInDataLen[0]-0x30)*1000 + (bInDataLen[1]-0x30)*100 + (bInDataLen[2]-0x30)*10 + (bInDataLen[3]-0x30);
		System.arraycopy(bInData, 0, secbufin, offset, datalen*2);
		offset += datalen*2;
	

		logger.debug(new StringBuilder().append("secbufin [str] = "+new String(secbufin).trim()).toString());
		rc = hsmLink(secbufin, offset, secbufout);
		if(rc < 0)
		{
	    	logger.error(new StringBuilder().append(func).append("failed! ErrorCode = ["+-rc+"]\n" + inputPara).toString());		    
	    	return -rc;  
		}

		logger.debug(new StringBuilder().append("secbufout [str] = "+new String(secbufout).trim()).toString());
		// hsm error code: two hex chars after the response header
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2+1];
		rc = (DataConvert.char2Hex(err1)<<4&0xF0) | (DataConvert.char2Hex(err2)&0x0F);
		if(rc != 0)
		{
	    	logger.error(new StringBuilder().append(func).append("failed! hsm ErrorCode = ["+rc+"]\n" + inputPara).toString());		    
	    	return rc;  
		}

		// outdatalen
		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, bOutDataLen, 0, 4);
		datalen = (bOutDataLen[0]-0x30)*1000 + (bOutDataLen[1]-0x30)*100 + (bOutDataLen[2]-0x30)*10 + (bOutDataLen[3]-0x30);

		// outdata
		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4+4, bOutData, 0, 2*datalen);

		logger.info(new StringBuilder().append("bOutDataLen = [").append(new String(bOutDataLen)).append("], ")
				.append("bOutData = [").append(new String(bOutData)).append("]").toString());

		
		logger.info(new StringBuilder().append(func).append("Succeed End!\n").toString());
		return 0;
	}	
	
	public int decryptRSAPri(byte[] bPrivateKeyLen, byte[] bPrivateKey, byte bPadMode, byte[] bInDataLen, 
			byte[] bInData, byte[] bOutDataLen, byte[] bOutData) throws IOException 
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int rc = -1;
		int keylen=0, datalen=0;
		String tmp ="00";
		byte[] bTmp = tmp.getBytes();

		String str_bPrivateKeyLen = getStrInPara(bPrivateKeyLen);
		String str_bInDataLen = getStrInPara(bInDataLen);
		String str_bInData = getStrInPara(bInData);
		
        String func = "decryptRSAPri() ";		
    	String inputPara = new StringBuilder().append("bPrivateKeyLen = [").append(str_bPrivateKeyLen)
    			.append("], ").append("bPrivateKey = [***], ")
    			.append("bPadMode = [").append(bPadMode).append("], ")
    			.append("bInDataLen = [").append(str_bInDataLen).append("], ")
    			.append("bInData = [").append(str_bInData).append("]").toString();    
	    logger.info(func+"start!\n"+inputPara);		
		
		if(bOutDataLen==null || bOutData==null)
		{
	    	logger.error(func+"failed! input para cannot be NULL!\n"+inputPara);		    
			return 2321; 
		}
		//cmd
		secbufin[offset++] = 'G';
		secbufin[offset++] = 'Q';

		// pad mode
		secbufin[offset++] = bPadMode;

		//00
		System.arraycopy(bTmp, 0, secbufin, offset, 2);
		offset += 2;
		
		// key
		System.arraycopy(bPrivateKeyLen, 0, secbufin, offset, 4);
		offset += 4;
		keylen = (bPrivateKeyLen[0]-0x30)*1000+(bPrivateKeyLen[1]-0x30)*100 + (bPrivateKeyLen[2]-0x30)*10 + (bPrivateKeyLen[3]-0x30);
		System.arraycopy(bPrivateKey, 0, secbufin, offset, keylen*2);
		offset += keylen*2;

		// data
		System.arraycopy(bInDataLen, 0, secbufin, offset, 4);
		offset += 4;
		datalen = (bInDataLen[0]-0x30)*1000 + (bInDataLen[1]-0x30)*100 + (bInDataLen[2]-0x30)*10 + (bInDataLen[3]-0x30);
		System.arraycopy(bInData, 0, secbufin, offset, datalen*2);
		offset += datalen*2;
		
		// the request holds the private key, so only its length is logged
		logger.debug(new StringBuilder().append("secbufin len = ").append(offset).toString());
		rc = hsmLink(secbufin, offset, secbufout);
		if(rc < 0)
		{
	    	logger.error(new StringBuilder().append(func).append("failed! ErrorCode = ["+-rc+"]\n" + inputPara).toString());		    
	    	return -rc;  
		}

		logger.debug(new StringBuilder().append("secbufout [str] = "+new String(secbufout).trim()).toString());
		// hsm error code: two hex chars after the response header
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2+1];
		rc = (DataConvert.char2Hex(err1)<<4&0xF0) | (DataConvert.char2Hex(err2)&0x0F);
		if(rc != 0)
		{
	    	logger.error(new StringBuilder().append(func).append("failed! hsm ErrorCode = ["+rc+"]\n" + inputPara).toString());		    
	    	return rc;  
		}

		// outdatalen
		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, bOutDataLen, 0, 4);
		datalen = (bOutDataLen[0]-0x30)*1000 + (bOutDataLen[1]-0x30)*100 + (bOutDataLen[2]-0x30)*10 + (bOutDataLen[3]-0x30);

		// outdata
		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4+4, bOutData, 0, 2*datalen);

		logger.info(new StringBuilder().append("bOutDataLen = [").append(new String(bOutDataLen).trim()).append("], ")
				.append("bOutData = [").append(new String(bOutData).trim()).append("]").toString());	

		logger.info(new StringBuilder().append(func).append("Succeed End!\n").toString());
		
		return 0;
	}

	public int zxUMSDecrypt(byte[] bNodeApp, byte[] bNodeID, byte bKeyType, byte bCryptoMode,
			byte bAlgoMode, byte[] bIV, byte[] bInBuf, int iInBufLen, byte[] bOutBuf, byte[] bOutBufLen) throws IOException 
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = 0;
		int rc = -1;
		int i = 0;
		int j = 0;  
		byte[] bInBlockBuf = new byte[1024];	
		byte[] bOutBlockBuf = new byte[2048];	
		
		int iBlockNum, iMod;   //用户输入数据被包装成多少块，剩余字节数
		byte TradeType = 0;
		byte[] keytoken = new byte[112];
		byte[] strkeytoken = new byte[224];
		
		byte[] bTmpBufLen = new byte[5];
		byte[] bTmpKeyType = new byte[4];
		
		int nTmpBufLen;
		nTmpBufLen = 0;	
		
		String str_bNodeApp = getStrInPara(bNodeApp);
		String str_bNodeID = getStrInPara(bNodeID);
		String str_bIV = getStrInPara(bIV);
		String str_bInBuf = getStrInPara(bInBuf);
		
        String func = "zxUMSDecrypt() ";		
    	String inputPara = new StringBuilder().append("bNodeApp = [").append(str_bNodeApp)
    			.append("], ").append("bNodeID = [").append(str_bNodeID).append("], ")
    			.append("bKeyType = [").append(bKeyType).append("], ")
    			.append("bCryptoMode = [").append(bCryptoMode).append("], ")
    			.append("bAlgoMode = [").append(bAlgoMode).append("], ")
    			.append("bIV = [").append(str_bIV).append("], ")
    			.append("bInBuf = [").append(str_bInBuf).append("], ")
    			.append("iInBufLen = [").append(iInBufLen).append("]").toString();    
	    logger.info(func+"start!\n"+inputPara);		
		
		if(bOutBuf==null)
		{
	    	logger.error(func+"failed! input para cannot be NULL!\n"+inputPara);		    
			return 2321; 
		}

		if(bCryptoMode!='0' && bCryptoMode!='1')
		{
	    	logger.error(func+"failed! bCryptoMode is wrong!\n"+inputPara);		    
			return 2404; 
		}

		if(bAlgoMode!='0' && bAlgoMode!='1')
		{
	    	logger.error(func+"failed! bAlgoMode is wrong!\n"+inputPara);		    
			return 2404; 
		}

		// check IV: length must be 16
		rc = CheckAscii(bIV, 16, 16);
		if( rc != 0)
		{
	    	logger.error(func+"failed! bIV is wrong!\n"+inputPara);		    
			return rc; 
		}

		//数据被包装成多少个块
		iBlockNum = iInBufLen/1024;
		//剩余字节数
		iMod = iInBufLen%1024;  

		SecSocket ss = new SecSocket();	
		try {
			ss.connect();
			i = 0;
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(func+"ss.connect() fail! e.getgetMessage() = ["+e.getMessage()+"]");
			return -2449;
		}
	  		
		for(; i<iBlockNum; i++)
		{
			System.arraycopy(bInBuf, i*1024, bInBlockBuf, 0, 1024);
			
			offset = ShareVar.HsmConf.headlen + 2; 
			secbufin[offset++] =  'B';
			secbufin[offset++] =  '8';

			switch (bKeyType) {
			case '2':{
				System.arraycopy("000".getBytes(), 0, bTmpKeyType, 0, 3);
				//additional 0 to end 
				bTmpKeyType[3] = 0;  
				break;
			}
			case '3':{
				System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;				
			}
			case '4':{
				System.arraycopy("001".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;				
			}
			case '7':{
				System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;					
			}
			case '8':{
				System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;					
			}
			case '9':{
				System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;					
			}
			default:
				logger.error(new StringBuilder().append(func).append("failed! bKeyType is wrong!\n" + inputPara).toString());		    
				return 2372;  
			}
			System.arraycopy(bTmpKeyType, 0, secbufin, offset, 3);
			offset += 3;

			if(bCryptoMode=='1')
				TradeType = 1;
			else
				TradeType = 2; 			
         	rc = readKeyToken(bNodeApp, bNodeID, bKeyType, TradeType, keytoken);
			if(rc != 0)
			{
				return rc;
			}
			secbufin[offset++] = (byte)0;
		    rc = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if(rc != 0)
			{
				return 2326;
			}			
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;
			
			secbufin[offset++] = bCryptoMode;     
			secbufin[offset++] = bAlgoMode;  
			if(bAlgoMode=='1')
			{
				System.arraycopy(bIV, 0, secbufin, offset, 16);	
				offset += 16;    
			}	
						
			int2DecByte(1024, bTmpBufLen);
			System.arraycopy(bTmpBufLen, 0, secbufin, offset, 4);
			offset += 4;
			rc = DataConvert.hex2Str(bInBlockBuf, 1024, bOutBlockBuf);			
			if(rc != 0)
			{
				return 2326;
			}	
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, 2048);
			offset += 2048;
			
			for(j=0; j<ShareVar.HsmConf.headlen; j++)
			{
				secbufin[2+j] = 'A';
			}
			for(j=0; j<ShareVar.HsmConf.taillen; j++)
			{
				secbufin[offset+j] = 'B';
			}
			offset += ShareVar.HsmConf.taillen;
			secbufin[0] = (byte)((offset-2)>>8&0xFF);
			secbufin[1] = (byte)((offset-2)&0xFF);
			byte[] outbuf = new byte[16000];
			rc = ss.write(secbufin, 0, offset);
			if(rc == -1)
			{
				return rc; 
			}
			rc = ss.read(outbuf, 0, outbuf.length);
			if(rc == -1)
			{
				return rc; 
			}
			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);
			// hsm error code: two hex chars after the response header
			byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
			byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2+1];
			rc = (DataConvert.char2Hex(err1)<<4&0xF0) | (DataConvert.char2Hex(err2)&0x0F);
			if(rc != 0)
			{
				return rc; 
			}			
			//outdatalen
			System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, bOutBufLen, 0, 4);
			
			int outbuflen = (bOutBufLen[0]-0x30)*1000 + (bOutBufLen[1]-0x30)*100 
			                             + (bOutBufLen[2]-0x30)*10 + (bOutBufLen[3]-0x30);
			
			System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4+4, bOutBlockBuf, 0, 2*outbuflen); 
			rc = DataConvert.str2Hex(bOutBlockBuf, 2*outbuflen, bInBlockBuf);			
			if(rc != 0)
			{
				return 2326;
			}			
			System.arraycopy(bInBlockBuf, 0, bOutBuf, i*1024, 1024);		
		}
		
		nTmpBufLen = i*1024;
		
		if(iMod > 0)
		{
			System.arraycopy(bInBuf, nTmpBufLen, bInBlockBuf, 0, iMod);

			if(iMod%8>0)
			{
				iMod = iMod + 8 - iMod%8;  //数据长度必须是mod 8的倍数
			}

			offset = ShareVar.HsmConf.headlen + 2; 
			secbufin[offset++] =  'B';
			secbufin[offset++] =  '8';

			switch (bKeyType) {
			case '2':{
				System.arraycopy("000".getBytes(), 0, bTmpKeyType, 0, 3);
				//additional 0 to end 
				bTmpKeyType[3] = 0;
				break;
			}
			case '3':{
				System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;					
			}
			case '4':{
				System.arraycopy("001".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;					
			}
			case '7':{
				System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;						
			}
			case '8':{
				System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;						
			}
			case '9':{
				System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
				bTmpKeyType[3] = 0;  
				break;						
			}
			default:
				logger.error(new StringBuilder().append(func).append("failed! bKeyType is wrong!\n" + inputPara).toString());		    
				return 2372;  
			}
			System.arraycopy(bTmpKeyType, 0, secbufin, offset, 3);
			offset += 3;

			if(bCryptoMode=='1') 
				TradeType = 1;
			else
				TradeType = 2; 
			
         	rc = readKeyToken(bNodeApp, bNodeID, bKeyType, TradeType, keytoken);
			if(rc != 0)
			{
				return rc;
			}
			secbufin[offset++] = (byte)0;
		    rc = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if(rc != 0)
			{
				return 2326;
			}			
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;
			
			secbufin[offset++] = bCryptoMode;     
			secbufin[offset++] = bAlgoMode;  
			if(bAlgoMode=='1')
			{
				System.arraycopy(bIV, 0, secbufin, offset, 16);	
				offset += 16;    
			}	
			
			int2DecByte(iMod, bTmpBufLen);

			System.arraycopy(bTmpBufLen, 0, secbufin, offset, 4);
			offset += 4;
			
			rc = DataConvert.hex2Str(bInBlockBuf, iMod, bOutBlockBuf);			
			if(rc != 0)
			{
				return 2326;
			}	
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, iMod*2);
			offset += iMod*2;
			
			for(j=0; j<ShareVar.HsmConf.headlen; j++)
			{
				secbufin[2+j] = 'A';
			}
			for(j=0; j<ShareVar.HsmConf.taillen; j++)
			{
				secbufin[offset+j] = 'B';
			}
			offset += ShareVar.HsmConf.taillen;
			secbufin[0] = (byte)((offset-2)>>8&0xFF);
			secbufin[1] = (byte)((offset-2)&0xFF);
			byte[] outbuf = new byte[16000];
			rc = ss.write(secbufin, 0, offset);
			if(rc == -1)
			{
				return rc; 
			}
			rc = ss.read(outbuf, 0, outbuf.length);
			if(rc == -1)
			{
				return rc; 
			}
			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);
			// hsm error code: two hex chars after the response header
			byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
			byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2+1];
			rc = (DataConvert.char2Hex(err1)<<4&0xF0) | (DataConvert.char2Hex(err2)&0x0F);
			if(rc != 0)
			{
				return rc; 
			}		
			
			//outdatalen
			System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, bOutBufLen, 0, 4);
			
			int outbuflen = (bOutBufLen[0]-0x30)*1000 + (bOutBufLen[1]-0x30)*100 
			                 + (bOutBufLen[2]-0x30)*10 + (bOutBufLen[3]-0x30);
			
			System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4+4, bOutBlockBuf, 0, 2*outbuflen); 
			rc = DataConvert.str2Hex(bOutBlockBuf, 2*outbuflen, bInBlockBuf);			
			if(rc != 0)
			{
				return 2326;
			}			
			System.arraycopy(bInBlockBuf, 0, bOutBuf, nTmpBufLen, iMod);
			nTmpBufLen += iMod;
		}
		int2DecByte(nTmpBufLen, bTmpBufLen);
		System.arraycopy(bTmpBufLen, 0, bOutBufLen, 0, 4);
		
		ss.close();
		
		logger.info(new StringBuilder().append(func).append("Succeed End!").toString());
        
		return 0;
	}

	
}
