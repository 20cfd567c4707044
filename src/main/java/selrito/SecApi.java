package selrito;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SecApi{
	static Logger logger = Logger.getLogger(SecApi.class.getName());

	public SecApi(){
		PropertyConfigurator.configure("log4j_wst_zx_csmp.properties"); 
	    if(ShareVar.HsmConf.port ==0) {
	    	new GetConf();
	    }
	}
	public SecApi(String sFile){
	    if(ShareVar.HsmConf.port ==0) {
	    	new GetConf(sFile);
	    }
	}
	public SecApi(String sApiConfigFile, String sLogConfigFile){
		PropertyConfigurator.configure(sLogConfigFile); 
		new GetConf(1, sApiConfigFile);
	}
	/*********************************************************************
	***函数名称：genRanWKey()
	***功能描述：随机生成密钥
	*********************************************************************/
	public int genRanWKey(byte[] appid, //IN 应用ID
			byte[] nodeid,//IN 设备编号
			byte keytype, //IN 密钥类型
			byte keylen,  //IN 密钥长度类型
			byte winopt,  //IN 保存选项
			byte[] elmkey,//OUT 加密的密钥值
			byte[] ezmkey,//OUT 加密的密钥值(用ZMK加密)
			byte[] keycheck) //OUT 密钥校验值
			throws IOException{
		int i;
		
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int tradetype = 0;
		int offset = ShareVar.HsmConf.headlen + 2; //数据开始
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		
		String func = "genRanWKey() ";
		String inputPara = "appid = [" + str_appid+ "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], " + "keylen = ["
				+ keylen + "], " + "winopt = [" + winopt + "]";
		logger.info(func + "start!\n" + inputPara);
		
		//输入参数检查:keytype,只能取'3'和'4'
		if(keytype!= '4' && keytype!= '3'){
			logger.error(func + "failed! keytype is wrong!\n" + inputPara);
			return 0x944;  //2372
		}
		//输入参数检查:keylen,只能取'1'和'2'和'3'
		if(keylen!= '1' && keylen!= '2' && keylen!= '3'){
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return 0x945;  //2373
		}		
		
		//内存分配检查
		if(elmkey == null || ezmkey == null || keycheck == null){
			logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
			return 0x941; //2321
		}
		
		switch (keytype) {
		
		case '3':
			//保存选项prefix("FI1")
			secbufin[offset++] = 'F';
			secbufin[offset++] = 'I';
			secbufin[offset++] = '1';
			tradetype = 0x12;
			//读取密钥令牌
			byte[] keytoken1 = new byte[112];
			int nRet1 = 0;
			nRet1 = readKeyToken(appid,nodeid, (byte)'2',(byte)tradetype,keytoken1);
			if(nRet1 != 0){
				return nRet1;
			}
			//数据加密方式
			secbufin[offset++] = 0;
			byte[] tmp1 = new byte[224];
			int nRet = DataConvert.hex2Str(keytoken1,112,tmp1);
			if(nRet != 0){
				return 0x916; //2326
			}
			System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
			offset += 224;
			break;
		case '4':
			//保存选项prefix("IA")
			secbufin[offset++] = 'I';
			secbufin[offset++] = 'A';
			secbufin[offset++] = 0;
			tradetype = 0x11;
			//读取密钥令牌
			byte[] keytoken = new byte[112];
			int nRet2 = 0;
			nRet2 = readKeyToken(appid,nodeid, (byte)'2',(byte)tradetype,keytoken);
			if(nRet2!=0){
				return nRet2;
			}
			byte[] tmp = new byte[224];
			nRet2 = DataConvert.hex2Str(keytoken,112,tmp);
			if(nRet2 != 0){
				return 0x916; //2326
			}
			System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
			offset += 224;
			break;
		}
		byte[] Tmp = new byte[36];
		int len = 0;
		switch (keylen){
		case '1':
			Tmp = ";ZZ0".getBytes();
			System.arraycopy(Tmp,0,secbufin,offset,Tmp.length);
			len = 16;
			break;
		case '2':
			Tmp = ";XX0".getBytes();
			System.arraycopy(Tmp,0,secbufin,offset,Tmp.length);
			len = 33;
			break;
		case '3':
			Tmp = ";YY0".getBytes();
			System.arraycopy(Tmp,0,secbufin,offset,Tmp.length);
			len = 49;
			break;
		default: //不可能出现该情况
			logger.error(func + "failed! keytype is wrong!\n" + inputPara);
			return 0x945;//2373
		}
		offset += 4;

		logger.debug("secbufin [str] = " + new String(secbufin).trim());
		int iRet = 0;
		iRet = hsmLink(secbufin,offset, secbufout);
		if( iRet < 0){
			logger.error(func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara);
			return -iRet;
		}
		logger.debug("secbufout [str] = " + new String(secbufout).trim());
		byte byteret1 = 0;
		byte byteret2 = 0;
		byteret1 = secbufout[ShareVar.HsmConf.headlen + 2+2];
		byteret2 = secbufout[ShareVar.HsmConf.headlen + 2+2+1];
		int iret = 0;
		iret = ((int)DataConvert.char2Hex(byteret1) << 4&(0xf0)) | (DataConvert.char2Hex(byteret2)&(0xf));
		if(iret != 0){
			logger.error(func + "failed! hsm ErrorCode = [" + (iret) + "]\n" + inputPara);
			return iret;
		}
		System.arraycopy(secbufout,ShareVar.HsmConf.headlen +2+ 4,ezmkey,0,len);
		ezmkey[len] = 0;
		System.arraycopy(secbufout,ShareVar.HsmConf.headlen +2+4+len,elmkey,0,len);
		elmkey[len] = 0;
		System.arraycopy(secbufout,ShareVar.HsmConf.headlen +2+4+len*2,keycheck,0,16);
		keycheck[16] = 0;

		if( len == 33 || len == 49) {
			//去掉密钥值的首字节标识
			for(i=0;i<len-1;i++) {
				elmkey[i]=elmkey[i+1];
				ezmkey[i]=ezmkey[i+1];
			}
			len--;
			elmkey[len]=0;
			ezmkey[len]=0;
		}
		
		logger.info("ezmkey = [" + new String(ezmkey).trim() + "], "
				+ "elmkey = [" + new String(elmkey).trim() + "], "
				+ "keycheck = [" + new String(keycheck).trim() + "]");

		logger.info(func + "Succeed End!");
		return 0;
	}
	/*********************************************************************
	***函数名称：generateRanWKey()
	***功能描述：随机生成密钥并保存
	*********************************************************************/
	public int generateRanWKey(byte[] appid,       //密钥使用者标识
	byte[] nodeid,		 //节点编号
	byte keytype,         //密钥类型，取值：'3'或'4'
	byte keylen,          //密钥长度类型，取值：'1'、'2'或'3'
	byte winopt,          //保存选项
	byte[] elmkey,	     //加密的密钥值
	byte[] ezmkey,		     //加密的密钥值(用ZMK加密)
	byte[] keycheck)      //密钥检验值	
	throws IOException{	
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int tradetype = 0;
		int offset = 2 + ShareVar.HsmConf.headlen;  //数据开始
		int iCmdStart = offset;
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		
		String func = "generateRanWKey() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], " + "keylen = ["
				+ keylen + "], " + "winopt = [" + winopt + "]";
		logger.info(func + "start! " + inputPara);

		//输入参数检查:keytype,只能取'3'和'4'
		if(keytype!= '4' && keytype!= '3'){
			logger.error(func + "failed! keytype is wrong!\n" + inputPara);
			return 0x944;  //2372
		}
		//输入参数检查:keylen,只能取'1'和'2'和'3'
		if(keylen!= '1' && keylen!= '2' && keylen!= '3'){
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return 0x945;  //2373
		}
		//内存分配检查
		if(elmkey == null || ezmkey == null || keycheck == null){
			logger.error(func + "failed! input para cannot be NULL!\n" + inputPara);
			return 0x941; //2321
		}
		switch (keytype) {
		case '3':
			//保存选项prefix("FI1")
			secbufin[offset++] = 'F';
			secbufin[offset++] = 'I';
			secbufin[offset++] = '1';
			tradetype = 0x12;
			//读取密钥令牌
			byte[] keytoken1 = new byte[112];
			int nRet1 = 0;
			nRet1 = readKeyToken(appid,nodeid, (byte)'2',(byte)tradetype,keytoken1);
			if(nRet1 != 0){
				return nRet1;
			}
			//数据加密方式
			secbufin[offset++] = 0;
			byte[] tmp1 = new byte[224];
			int nRet = DataConvert.hex2Str(keytoken1,112,tmp1);
			if(nRet != 0){
				return 0x916; //2326
			}
			System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
			offset += 224;
			break;
		case '4':
			//保存选项prefix("IA")
			secbufin[offset++] = 'I';
			secbufin[offset++] = 'A';
			secbufin[offset++] = 0;
			tradetype = 0x11;
			//读取密钥令牌
			byte[] keytoken = new byte[112];
			int nRet2 = 0;
			nRet2 = readKeyToken(appid,nodeid, (byte)'2',(byte)tradetype,keytoken);
			if(nRet2!=0){
				return nRet2;
			}
			byte[] tmp = new byte[224];
			nRet2 = DataConvert.hex2Str(keytoken,112,tmp);
			if(nRet2 != 0){
				return 0x916; //2326
			}
			System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
			offset += 224;
			break;
		}
		byte[] Tmp = new byte[36];
		int len = 0;
		switch (keylen){
		case '1':
			Tmp = ";ZZ0".getBytes();
			System.arraycopy(Tmp,0,secbufin,offset,Tmp.length);
			len = 16;
			break;
		case '2':
			Tmp = ";XX0".getBytes();
			System.arraycopy(Tmp,0,secbufin,offset,Tmp.length);
			len = 33;
			break;
		case '3':
			Tmp = ";YY0".getBytes();
			System.arraycopy(Tmp,0,secbufin,offset,Tmp.length);
			len = 49;
			break;
		default:
			logger.error("generateRanWKey() failed! keylen is wrong!\n" + inputPara);
			return 0x945;//2373
		}
		
		offset += 4;
		logger.debug("secbufin = [" + new String(secbufin).substring(iCmdStart).trim() + "]");
		int iRet = 0;
		iRet = hsmLink(secbufin,offset, secbufout);
		if( iRet < 0){
			logger.error(func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara);
			return -iRet;
		}
		logger.debug("secbufout = [" + new String(secbufout).substring(iCmdStart).trim() + "]");
		//检查返回报文，判断处理结果
		byte byteret1 = 0;
		byte byteret2 = 0;
		byteret1 = secbufout[iCmdStart+2];
		byteret2 = secbufout[iCmdStart+2+1];
		int iret = 0;
		iret = ((int)DataConvert.char2Hex(byteret1) << 4&(0xf0)) | (DataConvert.char2Hex(byteret2)&(0xf));
		if(iret != 0){
			logger.error(func + "failed! hsm ErrorCode = [" + (iret) + "]\n" + inputPara);
			return iret;
		}
		
		offset = iCmdStart+4;
		
		System.arraycopy(secbufout,offset,ezmkey,0,len);
		offset += len;
		System.arraycopy(secbufout,offset,elmkey,0,len);
		offset += len;
		System.arraycopy(secbufout,offset,keycheck,0,16);
		offset += 16;
		logger.info("ezmkey = [" + new String(ezmkey).trim() + "], "
				+ "elmkey = [" + new String(elmkey).trim() + "], "
				+ "keycheck = [" + new String(keycheck).trim() + "]");
		int Ret = saveKey(appid,nodeid,keytype,keylen,
				elmkey,keycheck,winopt,(byte)tradetype);
		if(Ret !=0){
			logger.error(func + "saveKey() failed! hsm ErrorCode = [" + (Ret) + "]\n" + inputPara);
			return 0x951;//2385
		}
		logger.info(func + "Succeed End!\n");
		return 0;		
	}
	/*********************************************************************
	***函数名称：importDesKey()
	***功能描述：导入密钥并保存
	*********************************************************************/
	public int importDesKey(byte[] appid, //密钥使用者标识
				byte[] nodeid,  //节点编号
				byte keytype,   //密钥类型
				byte keylen,    //密钥长度类型，'1'代表16字节密钥，'2'代表32字节密钥，'3'代表48字节密钥
				byte[] keyValue, //密钥值
				byte[] keyCheck, //密钥校验值
				byte winopt,     //保存选项
				byte[] keyValue1) //加密的密钥值
			throws IOException{

		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int tradetype = 0;
		int klen = 0;
		int ret = -1;		
		byte[] keytable = new byte[4];
		byte[] tmpkey = new byte[50];
		int offset = ShareVar.HsmConf.headlen + 2; //数据开始
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_keyValue = getStrInPara(keyValue);
		String str_keyCheck = getStrInPara(keyCheck);		
		
		String func = "importDesKey() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
					+ str_nodeid + "], " + "keytype = [" + keytype + "], " + "keylen = ["
					+ keylen + "], " + "keyValue = [" + str_keyValue + "], " 
					+ "keyCheck = [" + str_keyCheck + "], " + "winopt = [" + winopt + "]";
		logger.info(func + "start!\n" +inputPara);
		
		//输入参数检查:keylen,只能取'1'和'2'和'3'
		if(keylen!= '1' && keylen!= '2' && keylen!= '3'){
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return 0x945;  //2373
		}
		//keytype不为'7'和'8'时检查keyCheck
		if(keytype!='7'&&keytype!='8'){
			ret = CheckAscii(keyCheck,6,6);
			if(ret != 0){
				logger.error(func + "failed! keyCheck is wrong!\n" + inputPara);
				return ret;
			}
		}
		//内存分配检查
		if(keyValue1 == null){
			logger.error(func + "failed! input para cannot be NULL\n" + inputPara);
			return 0x941; //2321
		}
		secbufin[offset++] = 'A';
		secbufin[offset++] = '6';
		switch(keytype){
		case '2':
			System.arraycopy("000".getBytes(),0,keytable,0,3);
			keytable[3] = 0;
			break;
		case '3':
			System.arraycopy("008".getBytes(),0,keytable,0,3);
			keytable[3] = 0;
			break;
		case '4':
			System.arraycopy("001".getBytes(),0,keytable,0,3);
			keytable[3] = 0;
			break;
		case '7':
			System.arraycopy("006".getBytes(),0,keytable,0,3);
			keytable[3] = 0;
			break;
		case '8':
			System.arraycopy("008".getBytes(),0,keytable,0,3);
			keytable[3] = 0;
			break;
		case '9':
			System.arraycopy("006".getBytes(),0,keytable,0,3);
			keytable[3] = 0;
			break;
		default:
			logger.error(func + "failed! keytype is wrong!\n" + inputPara);
			return 0x944; //2372
		}
		
		System.arraycopy(keytable,0,secbufin,offset,3);
		offset += 3;
		//读取密钥令牌
		switch (keytype){
		case '3':
		case '8':
			tradetype = 0x42; 		 
			break;
		case '4'://A
			tradetype = 0x41; 		 
			break;
		case '7'://E
			tradetype = 0x45; 		 
			break;
		}
		byte[] keytoken = new byte[112];
		int nRet = 0;
		nRet = readKeyToken(appid,nodeid, (byte)'2',(byte)tradetype,keytoken);
		if(nRet !=0){
			return nRet;
		}
		//数据加密方式
		secbufin[offset++] = 0;

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken,112,tmp);
		if(nRet != 0){
			return 0x916; //2326
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;

		//密文密钥
		klen = (keylen - 48)*16;
		switch (keylen) {
		case '1':
			ret = CheckAscii(keyValue,klen,klen);
			if(ret != 0){
				return ret;
			}
			System.arraycopy(keyValue,0,tmpkey,0,keyValue.length);
			break;
		case '2':
			if (keyValue[0] == 'X') {
				klen++;
				System.arraycopy(keyValue,0,tmpkey,0,keyValue.length);
			}
			else {
				ret = CheckHexAscii(keyValue,klen,klen);
				if(ret != 0){
					return ret;
				}
				tmpkey[0] = 'X';
				System.arraycopy(keyValue,0,tmpkey,1,keyValue.length);
				klen++;
			}
			break;
		case '3':
			if (keyValue[0] == 'Y') {
				klen++;
				System.arraycopy(keyValue,0,tmpkey,0,keyValue.length);
			}
			else {
				ret = CheckHexAscii(keyValue,klen,klen);
				if(ret != 0){
					return ret;
				}
				tmpkey[0] = 'Y';
				System.arraycopy(keyValue,0,tmpkey,1,keyValue.length);
				klen++;
			}
			break;
		}
		//klen含补上的方案标识字符
		System.arraycopy(tmpkey,0,secbufin,offset,klen);
		offset += klen;
		int len = 0;
		switch(keylen){
		case '1':
			String tmp1 ="Z;";
			System.arraycopy(tmp1.getBytes(),0,secbufin,offset,tmp1.length());
			len = 16;
			break;
		case '2':
			String tmp2="X;";
			System.arraycopy(tmp2.getBytes(),0,secbufin,offset,tmp2.length());
			len = 33;
			break;
		case '3':
			String tmp3 ="Y;";
			System.arraycopy(tmp3.getBytes(),0,secbufin,offset,tmp3.length());
			len = 49;
			break;
		default:
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return 0x945; //2373
		}	
		offset += 2;
			
		//密钥校验	
		System.arraycopy(keyCheck,0,secbufin,offset,6);
		offset += 6;
		logger.debug("secbufin [str] = " + new String(secbufin).trim());
		int iRet = 0;
		iRet = hsmLink(secbufin,offset, secbufout);
		if( iRet < 0){
			logger.error(func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara);
			return -iRet;
		}
		logger.debug("secbufout [str] = " + new String(secbufout).trim());
		byte byteret1 = 0;
		byte byteret2 = 0;
		byteret1 = secbufout[ShareVar.HsmConf.headlen + 2+2];
		byteret2 = secbufout[ShareVar.HsmConf.headlen + 2+2+1];
		int iret = 0;
		iret = ((int)DataConvert.char2Hex(byteret1) << 4&(0xf0)) | (DataConvert.char2Hex(byteret2)&(0xf));
		if(iret != 0){
			logger.error(func + "failed! hsm ErrorCode = [" + (iret) + "]\n" + inputPara);
			return iret;
		}
		System.arraycopy(secbufout,ShareVar.HsmConf.headlen + 4 +2,
				keyValue1,0,len);
		keyValue1[len] = 0;
		byte[] checkvalue = new byte[17];
		System.arraycopy(secbufout,ShareVar.HsmConf.headlen + 4+2+len,
				checkvalue,0,16);
		checkvalue[16] = 0;
		logger.error("keyValue1 = [" + new String(keyValue1).trim() + "], "
				+ "checkvalue = [" + new String(checkvalue).trim() + "]");
		
		nRet = saveKey(appid,nodeid,keytype,keylen,keyValue1,checkvalue,
						winopt,(byte)tradetype);
		if(nRet != 0){
			logger.error(func + "failed! hsm ErrorCode = [" + (nRet) + "]\n" + inputPara);
			return 0x951; //2385
		}
		logger.info(func + "Succeed End!");
		return 0;
	}
}
