package selrito;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@SuppressWarnings("all")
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
			return SecErr.ErrCode.API_ERR_KEY_TYPE;  //2372
		}
		//输入参数检查:keylen,只能取'1'和'2'和'3'
		if(keylen!= '1' && keylen!= '2' && keylen!= '3'){
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_KEY_LEN;  //2373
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
				return SecErr.ErrCode.API_ERR_STR_HEX; //2326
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
				return SecErr.ErrCode.API_ERR_STR_HEX; //2326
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
			return SecErr.ErrCode.API_ERR_KEY_LEN;//2373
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
		iret = (DataConvert.char2Hex(byteret1) << 4&(0xf0)) | (DataConvert.char2Hex(byteret2)&(0xf));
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
			return SecErr.ErrCode.API_ERR_KEY_TYPE;  //2372
		}
		//输入参数检查:keylen,只能取'1'和'2'和'3'
		if(keylen!= '1' && keylen!= '2' && keylen!= '3'){
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_KEY_LEN;  //2373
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
				return SecErr.ErrCode.API_ERR_STR_HEX; //2326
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
				return SecErr.ErrCode.API_ERR_STR_HEX; //2326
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
			return SecErr.ErrCode.API_ERR_KEY_LEN;//2373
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
		iret = (DataConvert.char2Hex(byteret1) << 4&(0xf0)) | (DataConvert.char2Hex(byteret2)&(0xf));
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
			return SecErr.ErrCode.API_ERR_WRITE_KEY;//2385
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
			return SecErr.ErrCode.API_ERR_KEY_LEN;  //2373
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
			return SecErr.ErrCode.API_ERR_KEY_TYPE; //2372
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
			return SecErr.ErrCode.API_ERR_STR_HEX; //2326
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;

		//密文密钥
		klen = (keylen - '0')*16;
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
			return SecErr.ErrCode.API_ERR_KEY_LEN; //2373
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
		iret = (DataConvert.char2Hex(byteret1) << 4&(0xf0)) | (DataConvert.char2Hex(byteret2)&(0xf));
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
			return SecErr.ErrCode.API_ERR_WRITE_KEY; //2385
		}
		logger.info(func + "Succeed End!");
		return 0;
	}


	/**
	 * 导出密钥
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keytype
	 *            密钥类型:000-TAK,008-TPK,001-TMK,006-TDK,00A-TAWK
	 * @param keylen
	 *            密钥长度
	 * @param keyValue
	 *            密钥值
	 * @param keyCheck
	 *            密钥校验值
	 * @return 0:操作成功， 其他:操作不成功
	 */
	public int exportDesKey(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] keyValue, byte[] keyCheck) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		byte[] keytable = new byte[4];
		int offset = ShareVar.HsmConf.headlen + 2;
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String func = "exportDesKey() ";
		// 日志输出
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "]";

		logger.info(func + "start!\n" + inputPara);

		secbufin[offset++] = 0x41;
		secbufin[offset++] = 0x38;
		/* 密钥类型 */
		switch (keytype) {
		case 0x32:
			System.arraycopy("000".getBytes(), 0, keytable, 0, 3); // TAK
			keytable[3] = 0x00;
			break;
		case 0x33:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3); // TPK
			keytable[3] = 0x00;
			break;
		case 0x34:
			System.arraycopy("001".getBytes(), 0, keytable, 0, 3); // TMK
			keytable[3] = 0x00;
			break;
		case 0x37:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3); // 传输数据加密密钥
			keytable[3] = 0x00;
			break;
		case 0x38:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3); // TPK
			keytable[3] = 0x00;
			break;
		case 0x39:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3); // TDK
			keytable[3] = 0x00;
			break;
		case 0x41:
			System.arraycopy("00A".getBytes(), 0, keytable, 0, 3); // TAWK
			keytable[3] = 0x00;
			break;
		default:
			logger.error(func + "failed! keytype is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_KEY_TYPE;
		}
		System.arraycopy(keytable, 0, secbufin, offset, 3);
		offset += 3;

		/* 需要的是HSM中的KEK密钥 */
		byte tradetype = 0x00;
		switch (keytype) {
		case 0x33: // TPK
		case 0x38: // TPK
			tradetype = (byte) 0x82;
			break;
		case 0x34: // TMK
			tradetype = (byte) 0x81;
			break;
		default:
			break;
		}

		byte keytoken[] = new byte[112];
		int nRet = readKeyToken(appid, nodeid, (byte) 0x32, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		/* 以密文形式传送根密钥 */
		secbufin[offset++] = 0x00;
		byte tmp[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		/* 要导出的密钥 */
		byte keytoken1[] = new byte[112];
		nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}

		switch (keytype) {
		case 0x33: // TPK
		case 0x38: // TPK
			tradetype = (byte) 0x82;
			break;
		case 0x34: // TMK
			tradetype = (byte) 0x81;
			break;
		default:
			break;
		}
		/* 以密文形式传送要导出的密钥 */
		secbufin[offset++] = 0x00;

		byte tmp1[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken1, 112, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		/* 导出变X密钥长度标识 */
		secbufin[offset++] = '1';
		logger.debug("secbufin length = [" + offset + "]");

		int outlen = hsmLink(secbufin, offset, secbufout);

		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout length = [" + outlen + "]");

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) { // 有返回码
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		/* 根据密钥长度标识确定密钥密文长度 */
		int buflen = 0;
		if (secbufout[2 + ShareVar.HsmConf.headlen + 4] == 'X') {
			buflen = 32 + 1;
		} else if (secbufout[2 + ShareVar.HsmConf.headlen + 4] == 'Y') {
			buflen = 48 + 1;
		} else {
			buflen = 16;
		}

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, keyValue,
				0, buflen);
		keyValue[buflen] = '\0';

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + buflen,
				keyCheck, 0, 16);
		keyCheck[16] = '\0';
		keylen = (byte) (buflen - 1);
		logger.info("keylen = [" + keylen + "]");

		logger.info(func + "Succeed End!");
		return 0;
	}

	/**
	 * 转加密PIN密钥
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keyLen
	 *            PIN密钥长度
	 * @param keyValue
	 *            旧PIN密钥密文
	 * @param keyCheck
	 *            旧PIN密钥校验值
	 * @param macMode
	 *            旧MAC方式
	 * @param iv
	 *            比特向量
	 * @param macLen
	 *            MAC数据长度
	 * @param macData
	 *            要求作MAC的数据
	 * @param mac
	 *            mac值
	 * @param newiv
	 *            新数据比特向量
	 * @param newMacLen
	 *            新MAC数据长度
	 * @param newMacData
	 *            要求作MAC的新数据
	 * @param winOpt
	 *            窗口操作码
	 * @param outKey
	 *            输出密钥密文
	 * @param newMac
	 *            新mac值
	 * @param retCode
	 *            返回代码
	 */
	public int resetPIKey(byte[] appid, byte[] nodeid, byte keyLen,
			byte[] keyValue, byte[] keyCheck, byte macMode, byte[] iv,
			byte[] macLen, byte[] macData, byte[] mac, byte[] newiv,
			byte[] newMacLen, byte[] newMacData, byte winOpt, byte[] outKey,
			byte[] newMac, byte[] retCode) {
		String func = "resetPIKey() ";
		String inputPara = "appid = [" + getStrInPara(appid) + "], " + "nodeid = ["
				+ getStrInPara(nodeid) + "], " + "keyLen = [" + keyLen + "], " + "macMode = [" + macMode + "]";
		logger.info(func + "start!\n" + inputPara);
		int nRet = 0;
		try {
			// 用MAK验证MAC
			nRet = verifyMAC(appid, nodeid, (byte) '3', macMode, iv, macLen, macData, mac);
			if (nRet == 0) {
				// 导入新PIK并保存
				nRet = importDesKey(appid, nodeid, (byte) '4', keyLen, keyValue, keyCheck, winOpt, outKey);
			}
			if (nRet == 0) {
				// 用MAK计算新数据的MAC
				nRet = generateMAC(appid, nodeid, (byte) '3', macMode, newiv, newMacLen, newMacData, newMac);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(func + "fail! " + e.getMessage());
			nRet = -1;
		}
		// 返回代码: 两位
		System.arraycopy(String.format("%02X", nRet).getBytes(), 0, retCode, 0, 2);
		if (nRet != 0) {
			logger.error(func + "failed! ErrorCode = [" + nRet + "]\n" + inputPara);
			return nRet;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}

	/**
	 * 
	 * 转加密MAK密钥
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keyLen
	 *            MAK密钥长度
	 * @param keyValue
	 *            旧MAK密钥密文
	 * @param keyCheck
	 *            旧MAK密钥校验值
	 * @param Mode
	 *            MAC密文使用的模式
	 * @param iv
	 *            比特向量
	 * @param macLen
	 *            MAC数据长度
	 * @param macData
	 *            要求作MAC的明文数据
	 * @param mac
	 *            mac值
	 * @param winOpt
	 *            窗口操作码
	 * @param outKey
	 *            输出密钥密文
	 */
	public int resetMAKey(byte[] appid, byte[] nodeid, byte keyLen,
			byte[] keyValue, byte[] keyCheck, byte Mode, byte[] iv,
			byte[] macLen, byte[] macData, byte[] mac, byte winOpt,
			byte[] outKey) {
		String func = "resetMAKey() ";
		String inputPara = "appid = [" + getStrInPara(appid) + "], " + "nodeid = ["
				+ getStrInPara(nodeid) + "], " + "keyLen = [" + keyLen + "], " + "Mode = [" + Mode + "]";
		logger.info(func + "start!\n" + inputPara);
		int nRet = 0;
		try {
			// 导入新MAK并保存
			nRet = importDesKey(appid, nodeid, (byte) '3', keyLen, keyValue, keyCheck, winOpt, outKey);
			if (nRet == 0) {
				// 用新MAK验证MAC
				nRet = verifyMAC(appid, nodeid, (byte) '3', Mode, iv, macLen, macData, mac);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(func + "fail! " + e.getMessage());
			return -1;
		}
		if (nRet != 0) {
			logger.error(func + "failed! ErrorCode = [" + nRet + "]\n" + inputPara);
			return nRet;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}

	/**
	 * 获取密钥值
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keytype
	 *            密钥类型
	 * @param keylen
	 *            密钥长度
	 * @param keyValue
	 *            旧密钥密文
	 * @param keyCheck
	 *            旧密钥校验值
	 * @param keyValue1
	 *            新密钥密文
	 * @return 0:操作成功， 其他:操作不成功
	 */
	public int importKeyNoDB(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] keyValue, byte[] keyCheck, byte[] keyValue1)
			throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int klen = 0;
		int ret = -1;
		byte[] keytable = new byte[4];
		byte[] tmpkey = new byte[50];
		int offset = ShareVar.HsmConf.headlen + 2;
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String func = "importKeyNoDB() ";
		// 日志输出
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "keylen = [" + keylen + "]";

		logger.info(func + "start!\n" + inputPara);
		/* 检测入参keylen字段合法性 */
		if (keylen != 0x31 && keylen != 0x32 && keylen != 0x33) {
			logger.error(func + "failed! keylen is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_KEY_LEN;
		}
		/* 密钥类型为0x37、0x38时不校验keyCheck */
		if ((keytype != 0x37) && (keytype != 0x38)) {
			ret = CheckAscii(keyCheck, 6, 6); // 长度检查是否为6
			if (ret != 0) {
				logger.error(func + "failed! keyCheck is wrong!\n" + inputPara);
				return ret;
			}
		}
		if (keyValue1 == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
					+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		secbufin[offset++] = 0x41;
		secbufin[offset++] = 0x36;
		/* 密钥种类 */
		switch (keytype) {
		case 0x32:
			System.arraycopy("000".getBytes(), 0, keytable, 0, 3);
			keytable[3] = 0x00;
			break;
		case 0x33:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3); // TPK
			keytable[3] = 0x00;
			break;
		case 0x34:
			System.arraycopy("001".getBytes(), 0, keytable, 0, 3); // TMK
			keytable[3] = 0x00;
			break;
		case 0x37:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3);
			keytable[3] = 0x00;
			break;
		case 0x38:
			System.arraycopy("008".getBytes(), 0, keytable, 0, 3);
			keytable[3] = 0x00;
			break;
		case 0x39:
			System.arraycopy("006".getBytes(), 0, keytable, 0, 3); // TDK
			keytable[3] = 0x00;
			break;
		default:
			logger.error(func + "failed! keyCheck is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_KEY_TYPE;
		}

		System.arraycopy(keytable, 0, secbufin, offset, 3);
		offset += 3;

		byte tradetype = 0x00;
		switch (keytype) {
		case 0x33: // TPK
		case 0x38: // TPK
			tradetype = (byte) 0x42; // TPK-保护TPK的KEK
			break;
		case 0x34: // TMK
			tradetype = (byte) 0x41; // TMK-保护TMK的KEK
			break;
		case 0x37: // TDK
			tradetype = (byte) 0x45; // TDK-保护TDK的KEK
			break;
		default:
			break;
		}
		/* 需要的是HSM中的KEK密钥 */
		byte keytoken[] = new byte[112];
		int nRet = readKeyToken(appid, nodeid, (byte) 0x32, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		/* 内部密钥 */
		secbufin[offset++] = 0x00;
		byte tmp[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		/* 密钥长度标识，X：双倍长 Y：三倍长 */
		klen = (keylen - 0x30) * 16; // 密钥的实际长度
		switch (keylen) {
		case 0x31: // 单倍长;
			ret = CheckAscii(keyValue, klen, klen);
			if (ret != 0) {
				return ret;
			}
			System.arraycopy(keyValue, 0, tmpkey, 0, keyValue.length);
			break;
		case 0x32: // 双倍长;
			if (keyValue[0] == 'X') { // 密钥长度有标识
				klen += 1;
				System.arraycopy(keyValue, 0, tmpkey, 0, keyValue.length);
			} else {
				ret = CheckHexAscii(keyValue, klen, klen);
				if (ret != 0) {
					return ret;
				}
				tmpkey[0] = 'X';
				System.arraycopy(keyValue, 0, tmpkey, 1, keyValue.length);
				klen += 1;
			}
			break;
		case 0x33: // 三倍长
			if (keyValue[0] == 'Y') { // 密钥长度有标识
				klen += 1;
				System.arraycopy(keyValue, 0, tmpkey, 0, keyValue.length);
			} else {
				ret = CheckHexAscii(keyValue, klen, klen);
				if (ret != 0) {
					return ret;
				}
				tmpkey[0] = 'Y';
				System.arraycopy(keyValue, 0, tmpkey, 1, keyValue.length);
				klen += 1;
			}
			break;
		default:
			break;
		}

		System.arraycopy(tmpkey, 0, secbufin, offset, klen);
		offset += klen;

		int len = 0;
		switch (keylen) {
		case 0x31:
			String tmp1 = "Z;";
			System.arraycopy(tmp1.getBytes(), 0, secbufin, offset, tmp1.length());
			len = 16;
			break;
		case 0x32:
			String tmp2 = "X;";
			System.arraycopy(tmp2.getBytes(), 0, secbufin, offset, tmp2.length());
			len = 32 + 1;
			break;
		case 0x33:
			String tmp3 = "Y;";
			System.arraycopy(tmp3.getBytes(), 0, secbufin, offset, tmp3.length());
			len = 48 + 1;
			break;
		default:
			logger.error(func + "failed! keyCheck is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_KEY_LEN;
		}

		offset += 2;

		/* 检验和 */
		System.arraycopy(keyCheck, 0, secbufin, offset, 6);
		offset += 6;
		logger.debug("secbufin length = [" + offset + "]");
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout length = [" + outlen + "]");
		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) { // 有返回码
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, keyValue1,
				0, len);
		keyValue1[len] = '\0';

		byte[] checkvalue = new byte[17];
		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + len,
				checkvalue, 0, 16);
		checkvalue[16] = '\0';
		logger.info(func + "Succeed End!");
		return 0;
	}

	/**
	 * 用密钥密文验证MAC
	 * 
	 * @param appid
	 *            应用ID
	 * @param nodeid
	 *            节点ID
	 * @param keyType
	 *            密钥类型
	 * @param keyValue
	 *            密钥密文
	 * @param mode
	 *            MAC密文使用的模式 '1' CBC方式 '2' ECB方式
	 * @param iv
	 *            比特向量，长度 16
	 * @param macLen
	 *            MAC数据长度， 长度 4
	 * @param macData
	 *            要求作MAC的明文数据,变长
	 * @param mac
	 *            mac值(取前8个字节)
	 * @return 0:操作成功， 其他:操作不成功
	 */
	public int verifyMACByKey(byte[] appid, byte[] nodeid, byte keyType,
			byte[] keyValue, byte mode, byte[] iv, byte[] macLen,
			byte[] macData, byte[] mac) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int datalen = 0;
		byte tradeType = 0;
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macLen = getStrInPara(macLen);
		String str_macData = getStrInPara(macData);
		String func = "verifyMACByKey() ";
		// 日志输出
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keyType = [" + keyType + "], "
				+ "mode = [" + mode
				+ "], " + "iv = [" + str_iv + "], " + "macLen = ["
				+ str_macLen + "], " + "macData = [" + str_macData + "]";

		logger.info(func + "start!\n" + inputPara);
		/* 判断入参iv字段合法性 */
		int ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}
		/* 判断入参macLen字段合法性 */
		ret = CheckDigit(macLen, 4, 4);
		if (ret != 0) {
			logger.error(func + "failed! macLen is wrong!\n" + inputPara);
			return ret;
		}
		/* 判断入参mode字段合法性 */
		if (mode != 0x31 && mode != 0x32) {
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_MAC_MODE;
		}
		if (mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		secbufin[offset++] = 'Z'; // 加密计算MAC的MAC
		secbufin[offset++] = '6';

		System.arraycopy(mac, 0, secbufin, offset, 8); // mac值取前8位
		offset += 8;

		secbufin[offset++] = '3'; // mac 使用的密钥
		secbufin[offset++] = '1';

		if (mode == 0x31) {
			secbufin[offset++] = '0';
		} else if (mode == 0x32) {
			secbufin[offset++] = '1';
		}

		secbufin[offset++] = '1'; // ZPK密钥用一次

		System.arraycopy(keyValue, 0, secbufin, offset, keyValue.length);
		offset += keyValue.length;

		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		datalen = (macLen[0] - 0x30) * 1000 + (macLen[1] - 0x30) * 100
				+ (macLen[2] - 0x30) * 10 + (macLen[3] - 0x30);

		String DataLen = Integer.toHexString(datalen);
		switch (DataLen.length()) {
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
		System.arraycopy(DataLen.getBytes(), 0, secbufin, offset,
				DataLen.length());
		offset += DataLen.length();

		byte tmp1[] = new byte[datalen * 2];
		int nRet = DataConvert.hex2Str(macData, datalen, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;

		switch (keyType) {
		case 0x33: // ZPK
			tradeType = '1';
			break;
		case 0x34: // ZAK
			tradeType = 'C';
			break;
		default:
			break;
		}

		byte keytoken[] = new byte[112];
		nRet = readKeyToken(appid, nodeid, (byte) '\0', tradeType, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		/* 脉码区 */
		secbufin[offset++] = '\0';
		byte tmp[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		logger.debug("secbufin length = [" + offset + "]");
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}

		logger.debug("secbufout length = [" + outlen + "]");

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) { // 有返回码
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}

    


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
			return SecErr.ErrCode.API_ERR_MAC_MODE;
		}	

		if(mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
		
		byte[] bHexData = new byte[nNewDataLen];
		DataConvert.str2Hex(bNewData, nNewDataLen * 2, bHexData);
		byte[] bOutData = new byte[nNewDataLen * 2 + 1];
		try {
			nRet = cryptData(AppId, NodeId, keytype, EncOpt, cryptOpt, strIV.getBytes(), bNewDataLen, bHexData, bOutData);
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
			return SecErr.ErrCode.API_ERR_DATA_INPUT;
		}
		
		if( encOpt != '0' && encOpt != '1') {
			logger.error(func + "failed! encOpt is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_ENC_FLAG;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
			return SecErr.ErrCode.API_ERR_DATA_LENGTH;
		}	
				
		byte[] tmp1 = new byte[len*2];
        nRet = DataConvert.hex2Str(inData, len, tmp1);
        if(nRet!=0) 
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
			return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
			return SecErr.ErrCode.API_ERR_PIN_LEN;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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


    /**
     * 生成PIN
     * @param appid			-- IN
     * @param nodeid		-- IN
     * @param accNo1		-- IN-LEN(13-19)
     * 						-- IN-0000000000000000000 (当PIN格式为置零PIN块)
     * @param pinFmt		-- IN-LEN  (2)
     * 						  　 06：置零PIN块
     * @param pinLen		-- IN-LEN  (2, 04-06)
     * @param pinBlock		-- OUT-LEN (16, 后接结束符0)
     * @return				0-成功，> 0 错误码
     * @throws IOException
     */
    public int genPIN(
    		byte appid[],		//IN
    		byte nodeid [],		//IN
    		byte accNo1		[],	//IN
    		byte pinFmt		[],	//IN
    		byte pinLen		[],	//IN
    		byte pinBlock	[]	//OUT
			) throws IOException{

    	byte secbufin []= new byte[16000];
    	byte secbufout[]= new byte[16000];

    	int offset = ShareVar.HsmConf.headlen +2;
    	int plen, len=0, ret=-1;
    	byte fmt=0;
    	byte pin[] = new byte[13];
    	byte accNo [] = new byte[21];

    	String str_appid = getStrInPara(appid);
    	String str_nodeid = getStrInPara(nodeid);
    	String str_accNo1 = getStrInPara(accNo1);
    	String str_pinFmt = getStrInPara(pinFmt);
    	String str_pinLen = getStrInPara(pinLen);

    	String func = "genPIN() ";
    	String inputPara = "appid = ["+str_appid+"], "
    				+"nodeid = ["+str_nodeid+"], "
    				+"accNo1 = ["+str_accNo1+"], "
    				+"pinFmt = ["+str_pinFmt+"], "
    				+"pinLen = ["+str_pinLen+"]";
    	logger.info(func+"() start!\n"+inputPara);

    	if(accNo1!=null){
    		System.arraycopy(accNo1, 0 , accNo, 0, accNo1.length);
    	}

    	ret = CheckDigit(pinFmt,2,2);
    	if(ret!=0){
    		//pin格式检查
    		logger.error(func+"failed! pinFmt is wrong!\n"+inputPara);
    		return ret;
    	}else {
    		fmt = (byte)pinFmt[1];
        	if(fmt==(byte)'6')/* 6: 置零PIN块*/
        	{
        		/* 置零PIN块,账号固定为全0 */
        		System.arraycopy("0000000000000000000".getBytes(), 0, accNo1, 0, accNo1.length);
    			System.arraycopy("01".getBytes(), 0, pinFmt, 0, 2);
        	}else{
        		ret = CheckDigit(accNo1,13,19);
        		if(ret!=0){
        			//账号检查
        			logger.error(func+"failed! accNo1 is wrong!\n"+inputPara);
            		return ret;
        		}
        	}
    	}

    	ret = CheckDigit(pinLen,2,2);
    	if(ret!=0){
    		//pin长度检查
    		logger.error(func+"failed! pinLen is wrong!\n"+inputPara);
    		return ret;
    	}

    	if(pinBlock==null){
    		//参数检查
    		logger.error(func+"failed! pinBlock cannot be NULL!\n"+inputPara);
    		return SecErr.ErrCode.API_ERR_BUF_NULL;
    	}

    	secbufin[offset++] = 'J';
    	secbufin[offset++] = 'A';

    	/* 帐户主帐号/卡号                 M  an13-19 */
    	plen = accNo1.length;
    	System.arraycopy(accNo1, plen-12, secbufin, offset, 12);
    	offset += 12;

    	/* PIN长度 */
    	System.arraycopy(pinLen, 0, secbufin, offset, 2);
    	offset += 2;

		byte keytype = 0;
		byte tradetype = 0x21;
		byte keytoken [] = new byte[112];

		int nRet= readKeyToken(
				appid,			//IN
				nodeid,		//IN
				keytype,		//IN
				tradetype,		//IN
				keytoken	//OUT
				);

		if(nRet!=0){
			return nRet;
		}

		secbufin[offset++] = 0;
		// 密钥令牌转为十六进制字符串，长度加倍
		byte tmp[] = new byte[224];

		nRet = DataConvert.hex2Str(keytoken, 112, tmp);

		if(nRet!=0){
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}

		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

    	logger.debug("secbufin [str] = "+new String(secbufin).trim());

		int outlen = hsmLink(secbufin, offset, secbufout);
		if(outlen<0){
			logger.error(func+"failed! ErrorCode = ["+-outlen+"]\n"+inputPara);
			return -outlen;
		}
		/* 回送返回码和PIN */
		logger.debug("secbufout [str] = "+new String(secbufout).trim());
		byte err1 = secbufout[2+ShareVar.HsmConf.headlen+2];
		byte err2 = secbufout[2+ShareVar.HsmConf.headlen+2+1];

		int err = ((DataConvert.char2Hex(err1)<<4)&0xF0)|(DataConvert.char2Hex(err2)&0x0F);
		if(err!=0){
			logger.error(func+"failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		}

		//plen取4-6
		plen = (pinLen[0]-'0')*10+(pinLen[1]-'0');
		if(plen<4||plen>6){
			logger.error(func+"failed! plen = ["+plen+"], plen is wrong!\n"+inputPara);
			return SecErr.ErrCode.API_ERR_PIN_LEN;
		}

		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, pin, 0, plen+1);
		pin[plen+1]=0;

		logger.info("pin = ["+new String(pin).trim()+"]");

		/* 转加密密钥下PIN密文 */
		offset = ShareVar.HsmConf.headlen +2;

		secbufin[offset++] = 'J';
		secbufin[offset++] = 'G';

		keytype = 52;/* 密钥类型: ZPK */
		tradetype = 0x21;

		/* 读密钥 */
		nRet= readKeyToken(
				appid,			//IN
				nodeid,		//IN
				keytype,		//IN
				tradetype,		//IN
				keytoken	//OUT
				);

		if(nRet!=0){
			return nRet;
		}

		secbufin[offset++] = 0;
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);

		if(nRet!=0){
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}

		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		System.arraycopy(pinFmt, 0, secbufin, offset, 2);
		offset += 2;
		len = accNo1.length;
		/*帐户主帐号/卡号*/
		System.arraycopy(accNo1, len-12, secbufin, offset, 12);
		offset += 12;

		/*PIN_BLOCK*/
		System.arraycopy(pin, 0, secbufin, offset, plen+1);
		offset += plen+1;

    	logger.debug("secbufin [str] = "+new String(secbufin).trim());

		int outlen1 = hsmLink(secbufin, offset, secbufout);

		if(outlen1<0){
			logger.error(func+"conver PIN from LMK to ZPK failed! ErrorCode = "+-outlen1);
			return -outlen1;
		}

		/* 回送返回码和PIN */
		logger.debug("secbufout [str] = "+new String(secbufout).trim());
		byte err3 = secbufout[2+ShareVar.HsmConf.headlen+2];
		byte err4 = secbufout[2+ShareVar.HsmConf.headlen+2+1];

		int Err = ((DataConvert.char2Hex(err3)<<4)&0xF0)|(DataConvert.char2Hex(err4)&0x0F);
		if(Err!=0){
			logger.error(func+"conver PIN from LMK to ZPK failed! hsm ErrorCode = ["+Err+"]\n"+inputPara);
			return Err;
		}

		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, pinBlock, 0, 16);
		pinBlock[16]=0;

		logger.info("pinBlock = ["+new String(pinBlock).trim()+"]");

		logger.info(func+"Succeed End!");
		return 0;
    }

    /**
     * PIN 转加密
     * @param appid			-- IN
     * @param nodeid		-- IN
     * @param pin			-- IN-LEN  (4-6)
     * @param pinLen		-- IN-LEN  (2, 04-06)
     * @param accNo1		-- IN-LEN  (13-19)
     * @param pinFmt		-- IN-LEN  (2)
     * 						  　 01：使用主账号
     * 						  　 02：使用主账号+00
     * 						  　 04：取前12个字节
     * 						  　 05：取前12个字节
     * 						  　 06：置零PIN块
     * @param pinBlock		-- OUT-LEN (16, 后接结束符0)
     * @return				0-成功，> 0 错误码
     * @throws IOException
     */
    public int  encryptPIN(
    		byte appid		[],	//IN
    		byte nodeid		[],	//IN
    		byte pin		[],	//IN
    		byte pinLen		[],	//IN
    		byte accNo1		[],	//IN
    		byte pinFmt		[],	//IN
    		byte pinBlock	[]	//OUT
			) throws IOException {

    	byte secbufin []= new byte[16000];
    	byte secbufout[]= new byte[16000];

    	int offset = ShareVar.HsmConf.headlen +2;
    	int plen, len=0, ret=0;
    	byte fmt=0;
    	byte PIN[] = new byte[13];

    	String str_appid = getStrInPara(appid);
    	String str_nodeid = getStrInPara(nodeid);
    	String str_pinLen = getStrInPara(pinLen);
    	String str_accNo1 = getStrInPara(accNo1);
    	String str_pinFmt = getStrInPara(pinFmt);

    	String func = "encryptPIN() ";
    	String inputPara = "appid = ["+str_appid+"], "
    			+"nodeid = ["+str_nodeid+"], "
    			+"pinLen = ["+str_pinLen+"], "
    			+"accNo1 = ["+str_accNo1+"], "
    			+"pinFmt = ["+str_pinFmt+"]";
    	logger.info(func+"start!\n"+inputPara);

    	plen = (pinLen[0]-'0')*10+(pinLen[1]-'0');
		if(plen<4||plen>6){
			logger.error(func+"failed! plen = ["+plen+"] is wrong!\n"+inputPara);
			return SecErr.ErrCode.API_ERR_PIN_LEN;
		}

    	ret = CheckDigit(pinFmt,2,2);
    	if(ret!=0){
    		//pin格式检查
    		logger.error(func+"failed! pinFmt is wrong!\n"+inputPara);
    		return ret;
    	}else {
    		fmt = (byte)pinFmt[1];
        	if(fmt==(byte)'6')/* 6: 置零PIN块*/
        	{
        		/* 置零PIN块,账号固定为全0 */
    			System.arraycopy("0000000000000000000".getBytes(), 0, accNo1, 0, accNo1.length);
    			System.arraycopy("01".getBytes(), 0, pinFmt, 0, 2);
        	}else{
        		ret = CheckDigit(accNo1,13,19);
        		if(ret!=0){
        			//账号检查
        			logger.error(func+"failed! pinFmt is wrong!\n"+inputPara);
            		return ret;
        		}
        	}
    	}


    	ret = CheckDigit(pinLen,2,2);
    	if(ret!=0){
    		//pin长度检查
    		logger.error(func+"failed! pinFmt is wrong!\n"+inputPara);
    		return ret;
    	}

    	if(pinBlock==null){
    		//参数检查
    		logger.error(func+"failed! pinBlock cannot be NULL!\n"+inputPara);
    		return SecErr.ErrCode.API_ERR_BUF_NULL;
    	}

    	secbufin[offset++] = 'B';
    	secbufin[offset++] = 'A';

    	/* PIN明文,右补F */
    	System.arraycopy("FFFFFFF".getBytes(), 0, secbufin, offset, 7);
    	System.arraycopy(pin, 0, secbufin, offset, plen);
    	offset += 7;

    	/* 帐户主帐号/卡号                 M  an13-19 */
    	len = accNo1.length;
    	System.arraycopy(accNo1, len-12, secbufin, offset, 12);
    	offset += 12;

		byte keytype = 0x00;
		byte tradetype = 0x22;
		byte keytoken [] = new byte[112];
		int nRet= readKeyToken(
				appid,			//IN
				nodeid,		//IN
				keytype,		//IN
				tradetype,		//IN
				keytoken	//OUT
				);
		if(nRet!=0){
			return nRet;
		}

		secbufin[offset++] = 0;
		// 密钥令牌转为十六进制字符串，长度加倍
		byte tmp[] = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if(nRet!=0){
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		int outlen = hsmLink(secbufin, offset, secbufout);
		if(outlen<0){
			logger.error(func+"failed! ErrorCode = ["+-outlen+"]\n"+inputPara);
			return -outlen;
		}
		/* 回送返回码和PIN */
		logger.debug("secbufout [str] = "+new String(secbufout).trim());
		byte err1 = secbufout[2+ShareVar.HsmConf.headlen+2];//错误码 2个
		byte err2 = secbufout[2+ShareVar.HsmConf.headlen+2+1];

		int err = ((DataConvert.char2Hex(err1)<<4)&0xF0)|(DataConvert.char2Hex(err2)&0x0F);
		if(err!=0){
			logger.error(func+"failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		}

		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, PIN, 0, plen+1);//PIN
		PIN[plen+1]=0;

		logger.debug("PIN = ["+new String(PIN).trim()+"]");

    	/* 转加密密钥下PIN密文 */
		offset = ShareVar.HsmConf.headlen + 2;

		secbufin[offset++] = 'J';
		secbufin[offset++] = 'G';

		keytype = 52;/* 密钥类型: ZPK */
		tradetype = 0x21;

		/* 读密钥 */
		nRet= readKeyToken(
				appid,			//IN
				nodeid,		//IN
				keytype,		//IN
				tradetype,		//IN
				keytoken	//OUT
				);

		if(nRet!=0){
			return nRet;
		}

		secbufin[offset++] = 0;
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);

		if(nRet!=0){
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}

		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += tmp.length;

		/* PIN_FMT */
		System.arraycopy(pinFmt, 0, secbufin, offset, 2);
		offset += 2;
		/*帐户主帐号/卡号*/
		switch((char)pinFmt[1]){
		case '1':
			len = accNo1.length;
			System.arraycopy(accNo1, len-12, secbufin, offset, 12);
			offset += 12;
		break;
		case '2':
			len = accNo1.length;
			System.arraycopy(accNo1, len-10, secbufin, offset, 10);
			secbufin[offset+10] = '0';
			secbufin[offset+11] = '0';
			offset += 12;
		break;
		case '4'://取前12个字节
			len = accNo1.length;
			System.arraycopy(accNo1, 0, secbufin, offset, 12);
			offset += 12;
		break;
		case '5'://取前12个字节
			len = accNo1.length;
			System.arraycopy(accNo1, 0, secbufin, offset, 12);
			offset += 12;
		break;
	    default:
	    break;
	    }

		/*PIN_BLOCK*/
		System.arraycopy(PIN, 0, secbufin, offset, plen+1);
		offset += plen+1;

    	logger.debug("secbufin [str] = "+new String(secbufin).trim());

		int outlen1 = hsmLink(secbufin, offset, secbufout);

		if(outlen1<0){
			logger.error(func+"conver PIN from LMK to ZPK failed! ErrorCode = "+-outlen1);
			return -outlen1;
		}

		/* 回送返回码和PIN */
		logger.debug("secbufout [str] = "+new String(secbufout).trim());
		byte err3 = secbufout[2+ShareVar.HsmConf.headlen+2];
		byte err4 = secbufout[2+ShareVar.HsmConf.headlen+2+1];

		int Err = ((DataConvert.char2Hex(err3)<<4)&0xF0)|(DataConvert.char2Hex(err4)&0x0F);
		if(Err!=0){
			logger.error(func+"conver PIN from LMK to ZPK failed! hsm ErrorCode = ["+Err+"]\n"+inputPara);
			return Err;
		}

		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, pinBlock, 0, 16);
		pinBlock[16]=0;

		logger.info("pinBlock = ["+new String(pinBlock).trim()+"]");

		logger.info(func+"Succeed End!");
		return 0;
    }


	//-------------------------------------------------------------------------------

	
	public int cryptPIN(byte[] appid, byte[] nodeid,  //应用号, 节点号
			byte[] pin, byte[] pinLen, //PIN,PIN长度
			byte[] accNo1,  //主帐号
			byte[] pinFmt, //PIN格式
			byte[] pinBlock) throws IOException{

		byte[] secbufin=new byte[16000];
		byte[] secbufout=new byte[16000];
		int offset=ShareVar.HsmConf.headlen+2; //除去报文头和命令号的偏移，后面填命令号，函数后面填长度
		int plen=0;
		int len=0;
		int ret=0;
		byte fmt=0x00;
		byte[] PIN=new byte[13];
		String str_appid=null;
		String str_nodeid=null;
		String str_pinLen=null;
		String str_accNo1=null;
		String str_pinFmt=null;
		String func="cryptPIN() ";
		String inputPara=null;
		String str=null;

		//打印日志
		str_appid=getStrInPara(appid);
		str_nodeid=getStrInPara(nodeid);
		str_pinLen=getStrInPara(pinLen);
		str_accNo1=getStrInPara(accNo1);
		str_pinFmt=getStrInPara(pinFmt);
		inputPara="appid = ["+str_appid+"], "
				+"nodeid = ["+str_nodeid+"], "
				+"pinLen = ["+str_pinLen+"], "
				+"accNo1 = ["+str_accNo1+"], "
				+"pinFmt = ["+str_pinFmt+"]";

		logger.info(func+"start!\n"+inputPara);
		str="pin = [******]";
		logger.debug(str);

		//检查参数域

		//密码长度检查
		plen=10*(pinLen[0]-0x30)+(pinLen[1]-0x30);
		if((plen<4)||(plen>6))
		{
			logger.error(func+"failed! plen = ["+plen+"] is wrong!\n"+inputPara);
			str="pin = [******]";
			logger.debug(str);
			return SecErr.ErrCode.API_ERR_PIN_LEN;
		}

		//PIN格式检查
		ret=CheckDigit(pinFmt,2,2);
		if(ret!=0)
		{
			logger.error(func+"failed! pinFmt is wrong!\n"+inputPara);
			str="pin = [******]";
			logger.debug(str);
			return ret;
		}
		fmt=pinFmt[1];
		if(fmt==0x36)
		{
			System.arraycopy("0000000000000000000".getBytes(), 0, accNo1, 0, accNo1.length);
			System.arraycopy("01".getBytes(), 0, pinFmt, 0, 2);
		}
		else
		{
			//账号检查
			ret=CheckDigit(accNo1,13,19);
			if(ret!=0)
			{
				logger.error(func+"failed! pinFmt is wrong!\n"+inputPara);
				str="pin = [******]";
				logger.debug(str);
				return ret;
			}
		}

		ret=CheckDigit(pinLen,2,2);
		if(ret!=0)
		{
			logger.error(func+"failed! pinFmt is wrong!\n"+inputPara);
			str="pin = [******]";
			logger.debug(str);
			return ret;
		}

		//pinBlock检查
		if((pinBlock==null))
		{
			logger.error(func+"failed! pinBlock cannot be NULL!\n"+inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		//第一步，调用VM指令"BA",使用硬件加密机将客户明文PIN密码转换成随机PIN密码

		secbufin[offset++]='B';
		secbufin[offset++]='A';

		//内存拷贝PIN明文和主帐号末12位
		System.arraycopy("FFFFFFF".getBytes(), 0, secbufin, offset, 7);
		System.arraycopy(pin, 0, secbufin, offset, plen);
		offset+=7;
		len=accNo1.length;
		System.arraycopy(accNo1, len-12, secbufin, offset, 12);
		offset+=12;

		//获取密钥
		byte keytype=0x00;
		byte tradetype=0x22;
		byte[] keytoken=new byte[112];
		ret=readKeyToken(appid,nodeid,keytype,tradetype,keytoken);
		if(ret!=0)
		{
			return ret;
		}
		secbufin[offset++]=0x00;
		byte[] tmp=new byte[224];
		ret=DataConvert.hex2Str(keytoken,112,tmp);
		if(ret!=0)
		{
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset+=224;

		//缓冲区含明文PIN，只记录长度
		str="secbufin length = "+offset;
		logger.debug(str);
		int outlen=hsmLink(secbufin,offset, secbufout);
		if(outlen<0)
		{
			logger.error(func+"failed! ErrorCode = ["+(-outlen)+"]\n"+inputPara);
			str="pin = [******]";
			logger.debug(str);
			return (-outlen);
		}

		str="secbufout length = "+outlen;
		logger.debug(str);
		byte err1=secbufout[2+ShareVar.HsmConf.headlen+2];
		byte err2=secbufout[2+ShareVar.HsmConf.headlen+2+1];
		int err=0xf0&(((DataConvert.char2Hex(err1))<<4));
		err=err|(0xf&(DataConvert.char2Hex(err2)));
		if(err!=0)
		{
			logger.error(func+"failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			str="pin = [******]";
			logger.debug(str);
			return err;
		}

		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, PIN, 0, plen+1);
		PIN[plen+1]=0x00;
		str="PIN = [******]";
		logger.debug(str);

		//第二部，调用VM指令"JG",使用硬件加密机将随机PIN密码密文转换成密文
		offset=ShareVar.HsmConf.headlen+2;
		secbufin[offset++]='J';
		secbufin[offset++]='G';

		//获取ZPK
		keytype=0x34;
		tradetype=0x21;
		ret=readKeyToken(appid,nodeid,keytype,tradetype,keytoken);
		if(ret!=0)
		{
			return ret;
		}
		secbufin[offset++]=0x00;
		ret=DataConvert.hex2Str(keytoken,112,tmp);
		if(ret!=0)
		{
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset+=224;

		System.arraycopy(pinFmt, 0, secbufin, offset, 2); //PIN格式
		offset+=2;
		switch(pinFmt[1])
		{
			case '1':
				len=accNo1.length;
				System.arraycopy(accNo1, len-12, secbufin, offset, 12); //填入主账号末12位
				offset+=12;
				break;
			case '2':
				len=accNo1.length;
				System.arraycopy(accNo1, len-10, secbufin, offset, 10); //填入主账号末10位，后补"00"
				secbufin[offset+10]='0';
				secbufin[offset+11]='0';
				offset+=12;
				break;
			case '4':
				len=accNo1.length;
				System.arraycopy(accNo1, 0, secbufin, offset, 12);
				offset+=12;
				break;
			case '5':
			     len=accNo1.length;
				System.arraycopy(accNo1, 0, secbufin, offset, 12);
				offset+=12;
				 break;
		}
		//拷贝随机PIN密码
		System.arraycopy(PIN, 0, secbufin, offset, plen+1);
		offset+=plen+1;

		str="secbufin length = "+offset;
		logger.debug(str);
		int outlen1=hsmLink(secbufin,offset, secbufout);
		if(outlen1<0)
		{
			logger.error(func+"failed! ErrorCode = "+(-outlen1));
			str="pin = [******]";
			logger.debug(str);
			return (-outlen1);
		}

		//把secbufout的返回码赋值给Err
		str="secbufout length = "+outlen1;
		logger.debug(str);
		byte err3=secbufout[2+ShareVar.HsmConf.headlen+2];
		byte err4=secbufout[2+ShareVar.HsmConf.headlen+2+1];
		int Err=0xf0&(((DataConvert.char2Hex(err3))<<4));
		Err=Err|(0xf&(DataConvert.char2Hex(err4)));
		if(Err!=0)
		{
			logger.error(func+"conver PIN from LMK to ZPK failed!"
					+" hsm ErrorCode = ["+Err+"]\n"+inputPara);
			str="pin = [******]";
			logger.debug(str);
			return Err;
		}
		//拷贝结果到pinBlock
		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+4, pinBlock, 0, 16);
		pinBlock[16]=0x00;

		str="pinBlock = ["+new String(pinBlock).trim()+"]";
		logger.info(str);

		logger.info(func+"Succeed End!");
		return 0;
	}

	//-------------------------------------------------------------------------------

	public int convPIN(byte[] appid1, byte[] nodeid1,//应用号，节点号
			byte[] inPinBlock,//输入PIN密文
			byte[] inAccNo1,//主账号
			byte[] inPinFmt,//PIN格式
			byte[] appid2, byte[] nodeid2,//应用号，节点号
			byte[] outAccNo1,//主账号
			byte[] outPinFmt,//PIN格式
			byte[] outPinBlock) throws IOException{
		byte[] secbufin=new byte[16000];
		byte[] secbufout=new byte[16000];
		int offset=ShareVar.HsmConf.headlen+2; //除去报文头和命令号的偏移，后面填命令号，函数后面填长度
		int plen=0;
		byte[] keytoken1,keytoken2,tmp1,tmp2;
		byte ifmt=0x00,ofmt=0x00;
		String str_appid1=null;
		String str_nodeid1=null;
		String str_inPinBlock=null;
		String str_inAccNo1=null;
		String str_inPinFmt=null;
		String str_appid2=null;
		String str_nodeid2=null;
		String str_outAccNo1=null;
		String str_outPinFmt=null;
		String func="convPIN() ";
		String inputPara=null;
		int ret=0;

		//打印传入参数日志

		str_appid1=getStrInPara(appid1);
		str_nodeid1=getStrInPara(nodeid1);
		str_inPinBlock=getStrInPara(inPinBlock);
		str_inAccNo1=getStrInPara(inAccNo1);
		str_inPinFmt=getStrInPara(inPinFmt);
		str_appid2=getStrInPara(appid2);
		str_nodeid2=getStrInPara(nodeid2);
		str_outAccNo1=getStrInPara(outAccNo1);
		str_outPinFmt=getStrInPara(outPinFmt);
		inputPara="appid1 = ["+str_appid1+"], "
				+"nodeid1 = ["+str_nodeid1+"], "
				+"inP inBlock = ["+str_inPinBlock+"], "
				+"inAccNo1 = ["+str_inAccNo1+"], "
				+"inPinFmt = ["+str_inPinFmt+"], "
				+"appid2 = ["+str_appid2+"], "
				+"nodeid2 = ["+str_nodeid2+"], "
				+"outAccNo1 = ["+str_outAccNo1+"], "
				+"outPinFmt = ["+str_outPinFmt+"]";
		logger.info(func+"start!\n"+inputPara);

		//检查参数域
		ret=CheckDigit(inPinFmt,2,2);
		if(ret!=0)
		{
			logger.error(func+"failed! inPinFmt is wrong!\n"+inputPara);
			return ret;
		}
		ret=CheckDigit(outPinFmt,2,2);
		if(ret!=0)
		{
			logger.error(func+"failed! outPinFmt is wrong!\n"+inputPara);
			return ret;
		}

		ifmt=inPinFmt[1];
		if(ifmt==0x36)
		{
			System.arraycopy("0000000000000000000".getBytes(), 0, inAccNo1, 0, inAccNo1.length);
			System.arraycopy("01".getBytes(), 0, inPinFmt, 0, 2);
		}
		else
		{
			//账号检查
			ret=CheckDigit(inAccNo1,13,19);
			if(ret!=0)
			{
				logger.error(func+"failed! inAccNo1 is wrong!\n"+inputPara);
				return  ret;
			}
		}

		ofmt=outPinFmt[1];
		if(ofmt==0x36)
		{
			System.arraycopy("0000000000000000000".getBytes(), 0, outAccNo1, 0, outAccNo1.length);
			System.arraycopy("01".getBytes(), 0, outPinFmt, 0, 2);
		}
		else
		{
			//账号检查
			ret=CheckDigit(outAccNo1,13,19);
			if(ret!=0)
			{
				logger.error(func+"failed! outAccNo1 is wrong!\n"+inputPara);
				return  ret;
			}
		}

		//对返回串的待赋值串检查
		if(outPinBlock==null)
		{
			logger.error(func+"failed! pinBlock cannot be NULL!\n"+inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		/*********构造缓冲存储区内存**************************************************************/

		//指令
		secbufin[offset++]='X';
		secbufin[offset++]='C';

		//获取输入ZPK
		byte keytype=0x34;
		byte tradetype=0x23;
		keytoken1=new byte[112];
		ret=readKeyToken(appid1,nodeid1,keytype,tradetype,keytoken1);
		if(ret!=0)
		{
			return ret;
		}
		secbufin[offset++]=0x00;
		tmp1=new byte[224];
		ret=DataConvert.hex2Str(keytoken1,112,tmp1);
		if(ret!=0)
		{
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset+=224;

		keytype=0x34;
		tradetype=0x23;
		keytoken2=new byte[112];
		ret=readKeyToken(appid2,nodeid2,keytype,tradetype,keytoken2);
		if(ret!=0)
		{
			return ret;
		}
		secbufin[offset++]=0x00;
		tmp2=new byte[224];
		ret=DataConvert.hex2Str(keytoken2,112,tmp2);
		if(ret!=0)
		{
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp2, 0, secbufin, offset, tmp2.length);
		offset+=224;

		//标志位
		System.arraycopy("12".getBytes(), 0, secbufin, offset, 2);
		offset+=2;
		System.arraycopy(inPinBlock, 0, secbufin, offset, 16);
		offset+=16;
		System.arraycopy(inPinFmt, 0, secbufin, offset, 2);
		offset+=2;
		System.arraycopy(outPinFmt, 0, secbufin, offset, 2);
		offset+=2;

		switch (inPinFmt[1])
		{
			case '1':

				plen=inAccNo1.length;
				System.arraycopy(inAccNo1, plen-12, secbufin, offset, 12); //填入主账号末12位
				offset+=12;
				break;
			case '2':
				plen=inAccNo1.length;
				System.arraycopy(inAccNo1, plen-12, secbufin, offset, 10);
				offset+=10;
				break;
			case '4':
				plen=inAccNo1.length;
				System.arraycopy(inAccNo1, 0, secbufin, offset, 12);
				offset+=12;
				break;
			case '5':
				plen=inAccNo1.length;
				System.arraycopy(inAccNo1, 0, secbufin, offset, 12);
				offset+=12;
				break;
		}

		switch(outPinFmt[1])
		{
			case '1':

				plen=outAccNo1.length;
				System.arraycopy(outAccNo1, plen-12, secbufin, offset, 12); //填入主账号末12位
				offset+=12;
				break;
			case '2':
				plen=outAccNo1.length;
				System.arraycopy(outAccNo1, plen-12, secbufin, offset, 12); //填入主账号末12位
				offset+=12;
				break;
			case '4':
				plen=outAccNo1.length;
				System.arraycopy(outAccNo1, 0, secbufin, offset, 12);
				offset+=12;
				break;
			case '5':
				plen=outAccNo1.length;
				System.arraycopy(outAccNo1, 0, secbufin, offset, 12);
				offset+=12;
				break;
		}

		//打印传入缓冲区长度日志
		String str="secbufin length = "+offset;
		logger.debug(str);

		//连接加密机
		int outlen=hsmLink(secbufin,offset, secbufout);
		if(outlen<0)
		{
			//输出错误码
			logger.error(func+"failed! ErrorCode = ["+(-outlen)+"]\n"+inputPara);
			return (-outlen);
		}

		//把secbufout的返回码赋值给err
		str="secbufout length = "+outlen;
		logger.debug(str);
		byte err1=secbufout[2+ShareVar.HsmConf.headlen+2];
		byte err2=secbufout[2+ShareVar.HsmConf.headlen+2+1];
		int err=0xf0&(((DataConvert.char2Hex(err1))<<4));
		err=err|(0xf&(DataConvert.char2Hex(err2)));
		if(err!=0)
		{
			logger.error(func+"failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		}
		//拷贝结果到outPinBlock
		System.arraycopy(secbufout, 2+ShareVar.HsmConf.headlen+6, outPinBlock, 0, 16);
		outPinBlock[16]=0x00;

		//打印返回的密文串日志
		str="outPinBlock = ["+new String(outPinBlock).trim()+"]";
		logger.info(str);
		logger.info(func+"Succeed End!");

		return 0;
	}

	// 定义日志处理组件对象

	// 日志中只保留末尾visible位，其余以*代替
	private static String maskPara(String s, int visible) {
		if (s == null) {
			return null;
		}
		int hidden = s.length() > visible ? s.length() - visible : s.length();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < hidden; i++) {
			sb.append('*');
		}
		sb.append(s.substring(hidden));
		return sb.toString();
	}

	/// PIN转换
	public int convertPIN(byte appid1[], byte nodeid1[], byte inPinBlock[],
			byte inAccNo1[], byte inPinFmt[], byte appid2[], byte nodeid2[],
			byte outAccNo1[], byte outPinFmt[], byte outPinBlock[])
			throws IOException {
		// 1.定义变量/////////////////////////////////////////////////////////////////
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2; // 请求数据从消息头之后开始
		/////////////////////////////////////////////////////////////////////////////
		int plen = 0;

		byte ifmt = 0, ofmt = 0;
		byte keytype, tradetype; // 密钥类型和交易类型
		byte keytoken1[], keytoken2[];

		/////// 加密解密打印日志使用的变量///////////////////////////////////////////
		String str_appid1 = getStrInPara(appid1);
		String str_nodeid1 = getStrInPara(nodeid1);
		String str_inPinBlock = maskPara(getStrInPara(inPinBlock), 0);
		String str_inAccNo1 = maskPara(getStrInPara(inAccNo1), 4);
		String str_inPinFmt = getStrInPara(inPinFmt);
		String str_appid2 = getStrInPara(appid2);
		String str_nodeid2 = getStrInPara(nodeid2);
		String str_outAccNo1 = maskPara(getStrInPara(outAccNo1), 4);
		String str_outPinFmt = getStrInPara(outPinFmt);

		String func = "convertPIN() "; // 函数名
		String inputPara = "appid1 = [" + str_appid1 + "], " + "nodeid1 = ["
				+ str_nodeid1 + "], " + "inP inBlock = [" + str_inPinBlock
				+ "], " + "inAccNo1 = [" + str_inAccNo1 + "], " + "inPinFmt = ["
				+ str_inPinFmt + "], " + "appid2 = [" + str_appid2 + "], "
				+ "nodeid2 = [" + str_nodeid2 + "], " + "outAccNo1 = ["
				+ str_outAccNo1 + "], " + "outPinFmt = [" + str_outPinFmt + "]";
		logger.info(func + "start!" + "\n" + inputPara);
		/// 2.检查参数
		// 2.1. inPingFmt必须是2位数字
		int ret;
		ret = CheckDigit(inPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! inPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.2. outPingFmt必须是2位数字
		ret = CheckDigit(outPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! outPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.3. 如果inPinFmt第二位为6，则账号置零并改用01格式，否则输入的inAccNo1必须是13到19位的数字
		ifmt = inPinFmt[1];
		if (ifmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, inAccNo1, 0,
					inAccNo1.length);
			System.arraycopy("01".getBytes(), 0, inPinFmt, 0, 2);
		} else {
			ret = CheckDigit(inAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! inAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}

		// 2.4. 如果outPinFmt第二位为6，则账号置零并改用01格式，否则输入的outAccNo1必须是13到19位的数字
		ofmt = outPinFmt[1];
		if (ofmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, outAccNo1, 0,
					outAccNo1.length);
			System.arraycopy("01".getBytes(), 0, outPinFmt, 0, 2);
		} else {
			ret = CheckDigit(outAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! outAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}

		if (outPinBlock == null) {
			logger.error(func + "failed! pinBlock cannot be NULL!\n"
					+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL; // SEC_ERR_PARAM
		}

		// 3.构造加密机请求数据
		// 3.1 加密机功能标识符
		secbufin[offset++] = 'X';
		secbufin[offset++] = 'C';
		// 3.2 源PIN密钥1的密钥令牌，转成十六进制字符串
		keytype = 0x34;
		tradetype = 0x23;
		keytoken1 = new byte[112];
		int nRet = readKeyToken(appid1, nodeid1, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp1 = new byte[keytoken1.length * 2];
		nRet = DataConvert.hex2Str(keytoken1, keytoken1.length, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += 224;
		// 3.3 目的PIN密钥2的密钥令牌，转成十六进制字符串
		keytype = 0x34;
		tradetype = 0x23;
		keytoken2 = new byte[112];
		int nRet1 = readKeyToken(appid2, nodeid2, keytype, tradetype, keytoken2);
		if (nRet1 != 0) {
			return nRet1;
		}
		secbufin[offset++] = 0;
		byte[] tmp2 = new byte[keytoken1.length * 2];
		nRet1 = DataConvert.hex2Str(keytoken2, keytoken2.length, tmp2);
		if (nRet1 != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp2, 0, secbufin, offset, tmp2.length);
		offset += 224;

		// 3.4 源PIN密钥1的格式标签，对纯密钥，必须为12
		System.arraycopy("12".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.5 源PIN密钥1加密PIN信息
		System.arraycopy(inPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.6 inPinFmt[2]
		System.arraycopy(inPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.7 outPinFmt[2]
		System.arraycopy(outPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.8. 根据inPinFmt第二位拷贝相应的主账号给加密机
		switch (inPinFmt[1]) {
		case '1':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
			break;
		case '2':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 10);
			offset += 10;
			break;
		case '4':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		case '5':
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		default:
			break;
		}
		// 3.9. 根据outPinFmt第二位拷贝相应的主账号给加密机
		switch (outPinFmt[1]) {
		case '1':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
			break;
		case '2':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
			break;
		case '4':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		case '5':
			plen = outAccNo1.length;
			System.arraycopy(outAccNo1, 0, secbufin, offset, 12);
			offset += 12;
			break;
		default:
			break;
		}
		logger.debug("secbufin [len] = " + offset);

		// 4.与加密机通讯
		int outlen;
		outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [len] = " + outlen);

		// 5.分析加密机返回值
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		int err;
		err = (((DataConvert.char2Hex(err1) << 4) & 0xf0)
				| (DataConvert.char2Hex(err2) & 0x0f));
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		System.arraycopy(secbufout, ShareVar.HsmConf.headlen + 2 + 6,
				outPinBlock, 0, 16);
		outPinBlock[16] = 0;
		logger.info("outPinBlock = [" + maskPara((new String(outPinBlock)).trim(), 0) + "]");
		logger.info(func + "Succeed End!");
		return 0;
	}
	/// 校验密码
	/// 输入：appid1，nodeid1，加密的PIN，inAccNo1，inPinFmt，appid2，nodeid2，dbAccNo1，dbPinBlock
	/// 输出：成功返回0，失败非0
	public int verifyPIN(byte appid1[], byte nodeid1[],
			byte inPinBlock[], byte inAccNo1[], byte inPinFmt[], byte appid2[],
			byte nodeid2[], byte dbAccNo1[], byte dbPinBlock[])
			throws IOException {
		// 1.定义变量/////////////////////////////////////////////////////////////////
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2; // 请求数据从消息头之后开始
		/////////////////////////////////////////////////////////////////////////////
		int plen = 0;
		int err;
		byte ifmt = 0;
		byte keytype, tradetype;
		byte keytoken[], keytoken1[];

		/////// 加密解密打印日志使用的变量///////////////////////////////////////////
		String str_appid1 = getStrInPara(appid1);
		String str_nodeid1 = getStrInPara(nodeid1);
		String str_inPinBlock = maskPara(getStrInPara(inPinBlock), 0);
		String str_inAccNo1 = maskPara(getStrInPara(inAccNo1), 4);
		String str_inPinFmt = getStrInPara(inPinFmt);
		String str_appid2 = getStrInPara(appid2);
		String str_nodeid2 = getStrInPara(nodeid2);
		String str_dbAccNo1 = maskPara(getStrInPara(dbAccNo1), 4);
		String str_dbPinBlock = maskPara(getStrInPara(dbPinBlock), 0);

		String func = "verifyPIN() "; // 函数名
		String inputPara = "appid1 = [" + str_appid1 + "], " + "nodeid1 = ["
				+ str_nodeid1 + "], " + "inP inBlock = [" + str_inPinBlock
				+ "], " + "inAccNo1 = [" + str_inAccNo1 + "], " + "inPinFmt = ["
				+ str_inPinFmt + "], " + "appid2 = [" + str_appid2 + "], "
				+ "nodeid2 = [" + str_nodeid2 + "], " + "dbAccNo1 = ["
				+ str_dbAccNo1 + "], " + "dbPinBlock = [" + str_dbPinBlock
				+ "]";
		logger.info(func + "start!" + "\n" + inputPara);
		/// 2.检查参数
		// 2.1. inPingFmt[]必须是2位数字
		int ret;
		ret = CheckDigit(inPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! inPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.2. inPingBlock[]必须是16位ASCII字符
		ret = CheckAscii(inPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! inPinBlock is wrong!\n" + inputPara);
			return ret;
		}

		// 2.3. 如果inPinFmt第二位为6，则账号置零并改用01格式，否则输入的inAccNo1必须是13到19位的数字
		ifmt = inPinFmt[1];
		if (ifmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, inAccNo1, 0,
					inAccNo1.length);
			System.arraycopy("01".getBytes(), 0, inPinFmt, 0, 2);
		} else {
			ret = CheckDigit(inAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! inAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}
		// 2.4. 输入的dbAccNo必须是13到19位的数字
		ret = CheckDigit(dbAccNo1, 13, 19);
		if (ret != 0) {
			logger.error(func + "failed! dbAccNo1 is wrong!\n" + inputPara);
			return ret;
		}
		// 2.5. dbPinBlock[]必须是16位ASCII字符
		ret = CheckAscii(dbPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! dbPinBlock is wrong!\n" + inputPara);
			return ret;
		}
		if (dbPinBlock == null && inPinBlock == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
					+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL; // SEC_ERR_PARAM
		}
		// 3.构造加密机请求数据
		// 3.1 加密机功能标识符
		secbufin[offset++] = 'Z';
		secbufin[offset++] = '8';
		// 3.2 库中的加密PIN，长度为16
		System.arraycopy(dbPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.3 PIN密钥1的密钥令牌，转成十六进制字符串
		keytype = 0x34; 
		tradetype = 0x24;
		keytoken = new byte[112];
		int nRet = readKeyToken(appid1, nodeid1, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp = new byte[keytoken.length * 2];
		nRet = DataConvert.hex2Str(keytoken, keytoken.length, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		// 3.4 PIN密钥2的密钥令牌，转成十六进制字符串
		keytoken1 = new byte[112];
		nRet = readKeyToken(appid2, nodeid2, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp1 = new byte[keytoken1.length * 2];
		nRet = DataConvert.hex2Str(keytoken1, keytoken1.length, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += 224;
		// 3.8 源PIN密钥1的格式标签，纯密钥
		System.arraycopy("12".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.9 源PIN密钥1加密PIN信息
		System.arraycopy(inPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.10 源PIN密钥1加密PIN块的格式标签
		System.arraycopy(inPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.11 固定值01
		System.arraycopy("01".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.12 如果inPinFmt第二位为1，则拷贝12位主账号给加密机
		if (inPinFmt[1] == '1') {
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
		}
		// 3.13 拷贝12位dbAccNo给加密机
		plen = dbAccNo1.length;
		System.arraycopy(dbAccNo1, plen - 12, secbufin, offset, 12);
		offset += 12;

		logger.debug("secbufin [len] = " + offset);

		// 4.与加密机通讯
		int outlen;
		outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [len] = " + outlen);

		// 5.分析加密机返回值
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}

	/// 校验密码
	/// 输入：appid1，nodeid1，加密的PIN，inAccNo1，inPinFmt，appid2，nodeid2，dbAccNo1，dbPinBlock
	/// 输出：成功返回0，失败非0
	public int verPIN(byte appid1[], byte nodeid1[], byte inPinBlock[],
			byte inAccNo1[], byte inPinFmt[], 
			byte appid2[], byte nodeid2[],
			byte dbAccNo1[], byte dbPinBlock[]) throws IOException {
		// 1.定义变量/////////////////////////////////////////////////////////////////
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2; // 请求数据从消息头之后开始
		/////////////////////////////////////////////////////////////////////////////
		int plen = 0;
		int err;
		byte ifmt = 0;
		byte keytoken[], keytoken1[];
		byte keytype, tradetype;

		/////// 加密解密打印日志使用的变量///////////////////////////////////////////
		String str_appid1 = getStrInPara(appid1);
		String str_nodeid1 = getStrInPara(nodeid1);
		String str_inPinBlock = maskPara(getStrInPara(inPinBlock), 0);
		String str_inAccNo1 = maskPara(getStrInPara(inAccNo1), 4);
		String str_inPinFmt = getStrInPara(inPinFmt);
		String str_appid2 = getStrInPara(appid2);
		String str_nodeid2 = getStrInPara(nodeid2);
		String str_dbAccNo1 = maskPara(getStrInPara(dbAccNo1), 4);
		String str_dbPinBlock = maskPara(getStrInPara(dbPinBlock), 0);

		String func = "verPIN() "; // 函数名
		String inputPara = "appid1 = [" + str_appid1 + "], " + "nodeid1 = ["
				+ str_nodeid1 + "], " + "inP inBlock = [" + str_inPinBlock
				+ "], " + "inAccNo1 = [" + str_inAccNo1 + "], " + "inPinFmt = ["
				+ str_inPinFmt + "], " + "appid2 = [" + str_appid2 + "], "
				+ "nodeid2 = [" + str_nodeid2 + "], " + "dbAccNo1 = ["
				+ str_dbAccNo1 + "], " + "dbPinBlock = [" + str_dbPinBlock
				+ "]";
		logger.info(func + "start!" + "\n" + inputPara);
		/// 2.检查参数
		// 2.1. inPingFmt[]必须是2位数字
		int ret;
		ret = CheckDigit(inPinFmt, 2, 2);
		if (ret != 0) {
			logger.error(func + "failed! inPinFmt is wrong!\n" + inputPara);
			return ret;
		}
		// 2.2. inPingBlock[]必须是16位ASCII字符
		ret = CheckAscii(inPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! inPinBlock is wrong!\n" + inputPara);
			return ret;
		}
		// 2.3. 如果inPinFmt第二位为6，则账号置零并改用01格式，否则输入的inAccNo1必须是13到19位的数字
		ifmt = inPinFmt[1];
		if (ifmt == '6') {
			System.arraycopy("0000000000000000000".getBytes(), 0, inAccNo1, 0,
					inAccNo1.length);
			System.arraycopy("01".getBytes(), 0, inPinFmt, 0, 2);
		} else {
			ret = CheckDigit(inAccNo1, 13, 19);
			if (ret != 0) {
				logger.error(func + "failed! inAccNo1 is wrong!\n" + inputPara);
				return ret;
			}
		}
		// 2.4. 输入的dbAccNo必须是13到19位的数字
		ret = CheckDigit(dbAccNo1, 13, 19);
		if (ret != 0) {
			logger.error(func + "failed! dbAccNo1 is wrong!\n" + inputPara);
			return ret;
		}
		// 2.5. dbPinBlock[]必须是16位ASCII字符
		ret = CheckAscii(dbPinBlock, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! dbPinBlock is wrong!\n" + inputPara);
			return ret;
		}
		if (dbPinBlock == null && inPinBlock == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
					+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL; // SEC_ERR_PARAM
		}
		if (dbPinBlock == null && inPinBlock == null)
			return SecErr.ErrCode.API_ERR_BUF_NULL;

		// 3.构造加密机请求数据
		// 3.1 加密机功能标识符
		secbufin[offset++] = 'Z';
		secbufin[offset++] = '8';

		// 3.2 库中的加密PIN，长度为16
		System.arraycopy(dbPinBlock, 0, secbufin, offset, 16);
		offset += 16;

		// 3.3 PIN密钥1的密钥令牌，转成十六进制字符串
		keytype = 0x34; 
		tradetype = 0x24;
		keytoken = new byte[112];
		int nRet = readKeyToken(appid1, nodeid1, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp = new byte[keytoken.length * 2];
		nRet = DataConvert.hex2Str(keytoken, keytoken.length, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;

		// 3.4 PIN密钥2的密钥令牌，转成十六进制字符串
		keytoken1 = new byte[112];
		nRet = readKeyToken(appid2, nodeid2, keytype, tradetype, keytoken1);
		if (nRet != 0) {
			return nRet;
		}
		secbufin[offset++] = 0;
		byte[] tmp1 = new byte[keytoken1.length * 2];
		nRet = DataConvert.hex2Str(keytoken1, keytoken1.length, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += 224;

		// 3.8 源PIN密钥1的格式标签，纯密钥
		System.arraycopy("12".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.9 源PIN密钥1加密PIN信息
		System.arraycopy(inPinBlock, 0, secbufin, offset, 16);
		offset += 16;
		// 3.10 源PIN密钥1加密PIN块的格式标签
		System.arraycopy(inPinFmt, 0, secbufin, offset, 2);
		offset += 2;
		// 3.11 固定值01
		System.arraycopy("01".getBytes(), 0, secbufin, offset, 2);
		offset += 2;
		// 3.12 如果inPinFmt第二位为1，则拷贝12位主账号给加密机
		if (inPinFmt[1] == '1') {
			plen = inAccNo1.length;
			System.arraycopy(inAccNo1, plen - 12, secbufin, offset, 12);
			offset += 12;
		}
		// 3.13 拷贝12位dbAccNo给加密机
		plen = dbAccNo1.length;
		System.arraycopy(dbAccNo1, plen - 12, secbufin, offset, 12);
		offset += 12;

		logger.debug("secbufin [len] = " + offset);

		// 4.与加密机通讯
		int outlen;
		outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [len] = " + outlen);

		// 5.分析加密机返回值
		byte err1 = secbufout[ShareVar.HsmConf.headlen + 2 + 2];
		byte err2 = secbufout[ShareVar.HsmConf.headlen + 2 + 2 + 1];
		err = (((DataConvert.char2Hex(err1) << 4) & 0xf0) | (DataConvert
				.char2Hex(err2) & 0x0f));
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		logger.info(func + "Succeed End!");
		return 0;
	}



	// MAC计算
	public int generateMAC(byte[] appid, byte[] nodeid, byte keytype,
			byte mode, byte[] iv, byte[] macLen, byte[] macData, byte[] mac)
			throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int datalen = 0;
		int ret = -1;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macLen = getStrInPara(macLen);
		String str_macData = getStrInPara(macData);

		String func = "generateMAC() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "mode = [" + mode + "], " + "iv = [" + str_iv + "], "
				+ "macLen = [" + str_macLen + "], " + "macData = ["
				+ str_macData + "]";
		logger.info(func + "() start!\n" + inputPara);

		/*
		 * iv参数校验
		 */
		ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}
		/*
		 * macLen参数校验
		 */
		ret = CheckDigit(macLen, 4, 4);
		if (ret != 0) {
			logger.error(func + "failed! macLen is wrong!\n" + inputPara);
			return (ret);
		}
		/*
		 * mode参数校验
		 */
		if (mode != '1' && mode != '2') {
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_MAC_MODE;
		}
		/*
		 * mac不能为NULL
		 */
		if (mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		secbufin[offset++] = (byte) 'M';
		secbufin[offset++] = (byte) 'S';
		secbufin[offset++] = (byte) '3';
		secbufin[offset++] = (byte) '1';
		if (mode == '1') {
			secbufin[offset++] = (byte) '0';
		} else if (mode == '2') {
			secbufin[offset++] = (byte) '1';
		}
		secbufin[offset++] = (byte) '1';

		// 获取秘钥令牌
		byte tradetype = '1';
		byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		// 秘钥方案标识默认0
		secbufin[offset++] = 0;

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX; // 数据转换错误
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/*
		 * 初始化向量16为ASCII可转，无需转换
		 */
		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		/*
		 * macdata长度4位16进制，转为ASCII
		 */
		datalen = ((macLen[0] - '0') * 1000 + (macLen[1] - '0') * 100
				+ (macLen[2] - '0') * 10 + (macLen[3] - '0'));
		byte[] bDataLen = new byte[4];
		int2HexByte(datalen, bDataLen);
		System.arraycopy(bDataLen, 0, secbufin, offset, 4);
		offset += 4;

		/* 被运算数据转为ASCII */
		byte[] tmp1 = new byte[datalen * 2];
		nRet = DataConvert.hex2Str(macData, datalen, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX; // 数据转换错误
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, mac, 0,
				16);
		mac[16] = (byte) 0x00;
		logger.info("mac = [" + (new String(mac)).trim() + "]");
		logger.info(func + "Succeed End!");
		return 0;
	}

	// 按块计算MAC
	public int generateMAC(byte[] appid, byte[] nodeid, byte blockID,
			byte keytype, byte mode, byte[] iv, int macLen, byte[] macData,
			byte[] mac) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int ret = -1;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macData = getStrInPara(macData);

		String func = "generateMAC() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "blockID = [" + blockID + "], "
				+ "keytype = [" + keytype + "], " + "mode = [" + mode + "], "
				+ "iv = [" + str_iv + "], " + "macLen = [" + macLen + "], "
				+ "macData = [" + str_macData + "]";
		logger.info(func + "() start!\n" + inputPara);
		/*
		 * 输入输出参数不能为NULL
		 */
		if (appid == null || nodeid == null || iv == null || macData == null
				|| mac == null) {
			logger.error(func + "failed! input parament cannot be NULL!\n"
					+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		secbufin[offset++] = (byte) 'M';
		secbufin[offset++] = (byte) 'U';
		if (blockID == '1' || blockID == '2') {
			secbufin[offset++] = blockID;
		} else {
			logger.error(func + "failed! blockID is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_DATA_INPUT;
		}
		secbufin[offset++] = (byte) '1';
		switch (mode) {
		case '1':
			secbufin[offset++] = (byte) '0';
			break;
		case '2':
			secbufin[offset++] = (byte) '1';
			break;
		default:
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_MAC_MODE;
		}
		secbufin[offset++] = (byte) '1';

		// 获取秘钥令牌
		byte tradetype = '1';
		byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}
		// 秘钥方案标识默认0
		secbufin[offset++] = 0;

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX; // 数据转换错误
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/*
		 * 初始化向量16为ASCII可转，无需转换
		 */
		ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}
		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		/*
		 * macdata长度4位
		 */
		byte[] strlen = Integer.toString(macData.length).getBytes();
		System.arraycopy("0000".getBytes(), 0, secbufin, offset, 4);
		System.arraycopy(strlen, 0, secbufin, offset + 4 - strlen.length,
				strlen.length);
		offset += 4;

		/* 被运算数据转为ASCII */
		byte[] tmp1 = new byte[macLen * 2];
		nRet = DataConvert.hex2Str(macData, macLen, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX; // 数据转换错误
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, mac, 0,
				16);
		logger.info("mac = [" + (new String(mac)).trim() + "]");
		return 0;
	}

	public int generateMAC_new(byte[] appid, byte[] nodeid, byte keytype,
			byte mode, byte[] iv, int macLen, byte[] macData, byte[] mac)
			throws IOException {

		int iRet = -1;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macData = getStrInPara(macData);

		String func = "generateMAC_new() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "mode = [" + mode + "], " + "iv = [" + str_iv + "], "
				+ "macLen = [" + macLen + "], " + "macData = [" + str_macData
				+ "]";
		logger.info(func + "() start!\n" + inputPara);

		if (appid == null || nodeid == null || iv == null || macData == null
				|| mac == null) {
			logger.error(func + "failed! input parament cannot be NULL!\n"
					+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		/* 初始化变量 */
		int iBlockLen = 1024;

		int iTimes = macData.length / iBlockLen;
		int iNum = macData.length % iBlockLen;

		if (iNum == 0) {
			iTimes--;
			iNum = iBlockLen;
		}

		byte[] tmpMacData = new byte[iBlockLen];
		byte[] tmpMac = new byte[16];

		for (int i = 0; i < iTimes; i++) {

			System.arraycopy(macData, i * iBlockLen, tmpMacData, 0, iBlockLen);

			iRet = generateMAC(appid, nodeid, (byte) '1', keytype, mode, iv,
					tmpMacData.length, tmpMacData, tmpMac);

			if (iRet != 0) {
				logger.error(func + "failed! hsm ErrorCode = [" + iRet + "]\n"
						+ inputPara);
				return iRet;
			}

			// 新的iv是当次循环的mac
			System.arraycopy(tmpMac, 0, iv, 0, 16);
		}

		// 最后一块计算mac
		tmpMacData = new byte[iNum];
		System.arraycopy(macData, iTimes * iBlockLen, tmpMacData, 0, iNum);

		iRet = generateMAC(appid, nodeid, (byte) '2', keytype, mode, iv,
				tmpMacData.length, tmpMacData, mac);

		if (iRet != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + iRet + "]\n"
					+ inputPara);
			return iRet;
		}

		return 0;
	}

	public int verifyMAC(byte[] appid, byte[] nodeid, byte keytype, byte mode,
			byte[] iv, byte[] macLen, byte[] macData, byte[] mac)
			throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int datalen = 0;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_iv = getStrInPara(iv);
		String str_macLen = getStrInPara(macLen);
		String str_macData = getStrInPara(macData);
		String str_mac = getStrInPara(mac);

		String func = "verifyMAC() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "keytype = [" + keytype + "], "
				+ "mode = [" + mode + "], " + "iv = [" + str_iv + "], "
				+ "macLen = [" + str_macLen + "], " + "macData = ["
				+ str_macData + "], " + "mac = [" + str_mac + "]";
		logger.info(func + "start!\n" + inputPara);
		int ret = CheckAscii(iv, 16, 16);
		if (ret != 0) {
			logger.error(func + "failed! iv is wrong!\n" + inputPara);
			return ret;
		}

		ret = CheckDigit(macLen, 4, 4);
		if (ret != 0) {
			logger.error(func + "failed! macLen is wrong!\n" + inputPara);
			return ret;
		}

		if (mode != '1' && mode != '2') {
			logger.error(func + "failed! mode is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_MAC_MODE;
		}

		if (mac == null) {
			logger.error(func + "failed! mac cannot be NULL!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		secbufin[offset++] = (byte) 'Z';
		secbufin[offset++] = (byte) '6';

		System.arraycopy(mac, 0, secbufin, offset, 8);
		offset += 8;

		secbufin[offset++] = (byte) '3';
		secbufin[offset++] = (byte) '1';
		if (mode == '1') {
			secbufin[offset++] = (byte) '0';
		} else if (mode == '2') {
			secbufin[offset++] = (byte) '1';
		}
		secbufin[offset++] = (byte) '1';

		byte tradetype = '2';
		byte[] keytoken = new byte[112];
		int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		secbufin[offset++] = 0;

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/* 初始化向量 */
		System.arraycopy(iv, 0, secbufin, offset, 16);
		offset += 16;
		/* macdata长度4位 */
		datalen = ((macLen[0] - '0') * 1000 + (macLen[1] - '0') * 100
				+ (macLen[2] - '0') * 10 + (macLen[3] - '0'));
		byte[] bDataLen = new byte[4];
		int2HexByte(datalen, bDataLen);
		System.arraycopy(bDataLen, 0, secbufin, offset, 4);
		offset += 4;
		/* 被运算数据转为ASCII */
		byte[] tmp1 = new byte[datalen * 2];
		nRet = DataConvert.hex2Str(macData, datalen, tmp1);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp1, 0, secbufin, offset, tmp1.length);
		offset += tmp1.length;
		System.arraycopy(secbufin, 0, secbufin, 0, offset);
		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}

		logger.info(func + "Succeed End!");
		return 0;
	}

	// CVN生成
	public int generateCVN(byte[] appid, byte[] nodeid, byte[] accNo,
			byte[] srvCode, byte[] vldPeriod, byte[] cvv) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen + 2;
		int month = 0;

		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		String str_accNo = getStrInPara(accNo);
		String str_srvCode = getStrInPara(srvCode);
		String str_vldPeriod = getStrInPara(vldPeriod);

		String func = "generateCVN() ";
		String inputPara = "appid = [" + str_appid + "], " + "nodeid = ["
				+ str_nodeid + "], " + "accNo = [" + str_accNo + "], "
				+ "srvCode = [" + str_srvCode + "], " + "vldPeriod = ["
				+ str_vldPeriod + "]";
		logger.info(func + "start!\n" + inputPara);

		month = ((vldPeriod[2] - '0') * 10 + (vldPeriod[3] - '0'));
		if (month < 1 || month > 12) {
			logger.error(func + "failed! vldPeriod = [" + new String(vldPeriod)
					+ "[, vldPeriod is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_INVALID_TIME;
		}

		if (cvv == null) {
			logger.error(func + "failed! vldPeriod = [" + new String(vldPeriod)
					+ "[, vldPeriod is wrong!\n" + inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		secbufin[offset++] = (byte) 'C';
		secbufin[offset++] = (byte) 'W';

		byte tradetype = '2';
		byte[] keytoken = new byte[112];
		/* 秘钥类型 固定为 '5' */
		int nRet = readKeyToken(appid, nodeid, (byte) '5', tradetype, keytoken);
		if (nRet != 0) {
			return nRet;
		}

		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(keytoken, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		/* 账号 */
		System.arraycopy(accNo, 0, secbufin, offset, accNo.length);
		offset += accNo.length;

		secbufin[offset++] = ';';
		/* 失效日期 */
		System.arraycopy(vldPeriod, 0, secbufin, offset, 4);
		offset += 4;
		/* 服务代码 */
		System.arraycopy(srvCode, 0, secbufin, offset, 3);
		offset += 4;

		logger.debug("secbufin [str] = " + (new String(secbufin)).trim());
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);
			return -outlen;
		}
		logger.debug("secbufout [str] = " + (new String(secbufout)).trim());

		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = (DataConvert.char2Hex(err1) << 4) & 0xF0
				| DataConvert.char2Hex(err2) & 0x0F;
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}

		System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, cvv, 0, 3);
		cvv[3] = 0x00;
		// CVN属敏感数据，日志中不输出明文
		logger.info("cvv = [***]");
		logger.info(func + "Succeed End!");
		return 0;
	}


    public int verifyCVN(byte[] appid, byte[] nodeid, byte[] accNo, byte[] srvCode, byte[] vldPeriod, byte[] cvv) throws IOException {
        byte[] secbufin = new byte[16000];
        byte[] secbufout = new byte[16000];
        int offset = ShareVar.HsmConf.headlen + 2;

        int month = 0;

        String str_appid = getStrInPara(appid);
        String str_nodeid = getStrInPara(nodeid);
        String str_accNo = getStrInPara(accNo);
        String str_srvCode = getStrInPara(srvCode);
        String str_vldPeriod = getStrInPara(vldPeriod);
        String func = "verifyCVN() ";
        String inputPara = "appid = [" + str_appid + "], " + "nodeid = [" + str_nodeid + "], " + "accNo = [" + str_accNo + "], " + "srvCode = [" + str_srvCode + "], " + "vldPeriod = [" + str_vldPeriod + "], " + "cvv = [***]";
        logger.info(func + "start!\n" + inputPara);

        // month part of the validity period must be 01..12
        month = (vldPeriod[2] - '0') * 10 + (vldPeriod[3] - '0');
        if ((month < 1) || (month > 12)) {
            logger.error(func + "failed! vldPeriod = [" + new String(vldPeriod) + "[, vldPeriod is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_INVALID_TIME;
        }

        secbufin[offset++] = (byte) 'C';
        secbufin[offset++] = (byte) 'Y';
        byte tradetype = '2';
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, (byte) '5', tradetype, keytoken);
        if (nRet != 0) {
            return nRet;
        }
        byte[] tmp = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if (nRet != 0) {
            return SecErr.ErrCode.API_ERR_STR_HEX;
        }
        System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
        offset += 224;

        System.arraycopy(cvv, 0, secbufin, offset, 3);
        offset += 3;

        System.arraycopy(accNo, 0, secbufin, offset, accNo.length);
        offset += accNo.length;
        secbufin[offset++] = (byte) ';';

        System.arraycopy(vldPeriod, 0, secbufin, offset, 4);
        offset += 4;

        System.arraycopy(srvCode, 0, secbufin, offset, 3);
        offset += 4;

        logger.debug("secbufin [str] = " + new String(secbufin).trim());

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout [str] = " + new String(secbufout).trim());

        byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        logger.info(func + "Succeed End!");
        return 0;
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
        String inputPara = "appid = [" + str_appid + "], " + "nodeid = [" + str_nodeid + "], " + "pinBlock = [" + str_pinBlock + "], " + "accNo = [" + str_accNo + "], " + "pinFmt = [" + str_pinFmt + "], " + "pinLen = [" + str_pinLen + "], " + "decTable = [" + str_decTable + "], " + "pinValid = [" + str_pinValid + "]";
        logger.info(func + "start!\n" + inputPara);

        if (!Arrays.equals(pinFmt, "06".getBytes())) {
            if ((accNo.length < 13) || (accNo.length > 19)) {
                logger.error(func + "failed! accNo.length is wrong!\n" + inputPara);
                return -1;
            }

        } else {
            System.arraycopy("0000000000000000000".getBytes(), 0, accNo, 0, 13);
            System.arraycopy("01".getBytes(), 0, pinFmt, 0, 2);
        }

        if (pinBlock == null) {
            logger.error(func + "failed! pinBlock is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_BUF_NULL;
        }

        secbufin[offset++] = (byte) 'J';
        secbufin[offset++] = (byte) 'E';
        byte keytype = '4';
        byte tradetype = 0x62;
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
        if (nRet != 0) {
            return nRet;
        }
        byte[] tmp = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if (nRet != 0) {
            return SecErr.ErrCode.API_ERR_STR_HEX;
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

        logger.debug("secbufin [str] = " + new String(secbufin).trim());

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout [str] = " + new String(secbufout).trim());

        secbufin[offset1++] = (byte) 'D';
        secbufin[offset1++] = (byte) 'E';
        byte[] keytoken1 = new byte[112];
        int nRet1 = readKeyToken(appid, nodeid, keytype, tradetype, keytoken1);
        if (nRet1 != 0) {
            return nRet1;
        }
        byte[] tmp1 = new byte[224];
        nRet = DataConvert.hex2Str(keytoken1, 112, tmp1);
        if (nRet != 0) {
            return SecErr.ErrCode.API_ERR_STR_HEX;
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

        if (decTable[0] == 'K') {
            System.arraycopy(decTable, 0, secbufin, offset1, 4);
            offset1 += 4;
        } else {
            System.arraycopy(decTable, 0, secbufin, offset1, 16);
            offset1 += 16;
        }
        System.arraycopy(pinValid, 0, secbufin, offset1, 12);
        offset1 += 12;

        logger.debug("secbufin [str] = " + new String(secbufin).trim());

        int outlen1 = hsmLink(secbufin, offset1, secbufout);
        if (outlen1 < 0) {
            logger.error(func + "failed! ErrorCode = " + (-outlen1));
            return -outlen1;
        }

        logger.debug("secbufout [str] = " + new String(secbufout).trim());

        byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, Offset, 0, 12);
        Offset[12] = 0;
        logger.info("Offset = [" + new String(Offset).trim() + "]");

        logger.info(func + "Succeed End!");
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
        String inputPara = "appid = [" + str_appid + "], " + "nodeid = [" + str_nodeid + "], " + "Offset = [" + str_Offset + "], " + "accNo = [" + str_accNo + "], " + "pinFmt = [" + str_pinFmt + "], " + "pinLen = [" + str_pinLen + "], " + "decTable = [" + str_decTable + "], " + "pinValid = [" + str_pinValid + "]";
        logger.info(func + "start!\n" + inputPara);

        if (!Arrays.equals(pinFmt, "06".getBytes())) {
            if ((accNo.length < 13) || (accNo.length > 19)) {
                logger.error(func + "failed! accNo.length is wrong!\n" + inputPara);
                return -1;
            }
        } else {
            System.arraycopy("0000000000000000000".getBytes(), 0, accNo, 0, 13);
            System.arraycopy("01".getBytes(), 0, pinFmt, 0, 2);
        }

        if (pinBlock == null) {
            logger.error(func + "failed! pinBlock is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_BUF_NULL;
        }

        secbufin[offset++] = (byte) 'E';
        secbufin[offset++] = (byte) 'E';
        byte keytype = '4';
        byte tradetype = 0x63;
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
        if (nRet != 0) {
            return nRet;
        }
        byte[] tmp = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if (nRet != 0) {
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
        if (decTable[0] == 'K') {
            System.arraycopy(decTable, 0, secbufin, offset, 4);
            offset += 4;
        } else {
            System.arraycopy(decTable, 0, secbufin, offset, 16);
            offset += 16;
        }
        System.arraycopy(pinValid, 0, secbufin, offset, 12);
        offset += 12;

        logger.debug("secbufin [str] = " + new String(secbufin).trim());

        int outlen = hsmLink(secbufin, offset, secbufout);
        if (outlen < 0) {
            logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n" + inputPara);
            return -outlen;
        }

        logger.debug("secbufout [str] = " + new String(secbufout).trim());

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, pin, 0, 7);
        logger.info("pin = [" + new String(pin).trim() + "]");

        secbufin[offset1++] = (byte) 'J';
        secbufin[offset1++] = (byte) 'G';
        byte[] keytoken1 = new byte[112];
        int nRet1 = readKeyToken(appid, nodeid, keytype, tradetype, keytoken1);
        if (nRet1 != 0) {
            return nRet1;
        }
        byte[] tmp1 = new byte[224];
        nRet = DataConvert.hex2Str(keytoken1, 112, tmp1);
        if (nRet != 0) {
            return SecErr.ErrCode.API_ERR_STR_HEX;
        }
        System.arraycopy(tmp1, 0, secbufin, offset1, tmp1.length);
        offset1 += 224;

        System.arraycopy(pinFmt, 0, secbufin, offset1, 2);
        offset1 += 2;

        System.arraycopy(accNo, plen - 13, secbufin, offset1, 12);
        offset1 += 12;

        System.arraycopy(pin, 0, secbufin, offset1, 7);
        offset1 += 7;

        logger.debug("secbufin [str] = " + new String(secbufin).trim());

        int outlen1 = hsmLink(secbufin, offset1, secbufout);
        if (outlen1 < 0) {
            logger.error(func + "failed! ErrorCode = " + (-outlen1));
            return -outlen1;
        }

        logger.debug("secbufout [str] = " + new String(secbufout).trim());

        byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, pinBlock, 0, 16);
        pinBlock[16] = 0;
        logger.info("pinBlock = [" + new String(pinBlock).trim() + "]");

        logger.info(func + "Succeed End!");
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
        String inputPara = "appid = [" + str_appid + "], " + "nodeid = [" + str_nodeid + "], " + "Offset = [" + str_Offset + "], " + "accNo = [" + str_accNo + "], " + "pinFmt = [" + str_pinFmt + "], " + "decTable = [" + str_decTable + "], " + "pinValid = [" + str_pinValid + "], " + "pinBlock = [" + str_pinBlock + "]";
        logger.info(func + "start!\n" + inputPara);

        if (!Arrays.equals(pinFmt, "06".getBytes())) {
            if ((accNo.length < 13) || (accNo.length > 19)) {
                logger.error(func + "failed! accNo.length is wrong!\n" + inputPara);
                return -1;
            }
        } else {
            System.arraycopy("0000000000000000000".getBytes(), 0, accNo, 0, 13);
            System.arraycopy("01".getBytes(), 0, pinFmt, 0, 2);
        }

        if (pinBlock == null) {
            logger.error(func + "failed! pinBlock is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_BUF_NULL;
        }

        secbufin[offset++] = (byte) 'E';
        secbufin[offset++] = (byte) 'A';
        byte keytype = '4';
        byte tradetype = 0x64;
        byte[] keytoken = new byte[112];
        int nRet = readKeyToken(appid, nodeid, keytype, tradetype, keytoken);
        if (nRet != 0) {
            return nRet;
        }
        byte[] tmp = new byte[224];
        nRet = DataConvert.hex2Str(keytoken, 112, tmp);
        if (nRet != 0) {
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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

        if (decTable[0] == 'K') {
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

        logger.debug("secbufin [str] = " + new String(secbufin).trim());

        int outlen1 = hsmLink(secbufin, offset, secbufout);
        if (outlen1 < 0) {
            logger.error(func + "failed! ErrorCode = " + (-outlen1));
            return -outlen1;
        }

        logger.debug("secbufout [str] = " + new String(secbufout).trim());

        byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
        byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

        int err = DataConvert.char2Hex(err1) << 4 & 0xF0 | DataConvert.char2Hex(err2) & 0xF;
        if (err != 0) {
            logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara);
            return err;
        }

        logger.info(func + "Succeed End!");
        return 0;
    }


	/**
	 * @Description 测试PIN加密、转加密和验证流程
	 * @param appid1(6)
	 * @param nodeid1(16)
	 * @param keylen
	 * @param inAccNo1
	 * @param inPinFmt
	 * @param appid2(6)
	 * @param nodeid2(16)
	 * @param outAccNo1
	 * @param outPinFmt
	 * @param dbAccNo1
	 * @return int
	 * @throws IOException
	 */
	public int TestPinProcess(byte[] appid1, byte[] nodeid1, byte keylen,
			byte[] inAccNo1, byte[] inPinFmt, byte[] appid2, byte[] nodeid2,
			byte[] outAccNo1, byte[] outPinFmt, byte[] dbAccNo1)
			throws IOException {
		SecApi test = new SecApi();
		int nRet = -1;
		byte winopt = 1;
		byte[] elmkey = new byte[50];
		byte[] ezmkey = new byte[50];
		byte[] keycheck = new byte[17];
		byte[] pinLen = new byte[3];
		byte[] pinBlock = new byte[17];
		byte[] pinFmt = new byte[3];
		byte[] inPinBlock = new byte[17];
		byte[] pin = new byte[17];
		byte[] outPinBlock = new byte[17];
		byte[] dbPinBlock = new byte[17];
		String Pin = "927891";
		String PinLen = "06";
		String PinFmt = "01";

		// 生成逻辑保存的密钥 PIK
		byte keytype = '4';
		nRet = test.generateRanWKey(appid1, nodeid1, keytype, keylen, winopt,
				elmkey, ezmkey, keycheck);
		keylen++;
		if (0 != nRet) {
			return nRet;
		}

		// 获取加密后的 PIN BLOCK
		pinLen = PinLen.getBytes();
		pin = Pin.getBytes();
		pinFmt = PinFmt.getBytes();
		nRet = test.encryptPIN(appid1, nodeid1, pin, pinLen, inAccNo1, pinFmt,
				pinBlock);
		if (0 != nRet) {
			return nRet;
		}
		inPinBlock = pinBlock;

		// 转加密 PIN BLOCK
		nRet = test.convertPIN(appid1, nodeid1, inPinBlock, inAccNo1, inPinFmt,
				appid2, nodeid2, outAccNo1, outPinFmt, outPinBlock);
		if (0 != nRet) {
			return nRet;
		}
		dbPinBlock = outPinBlock;

		nRet = test.verifyPIN(appid1, nodeid1, inPinBlock, inAccNo1, inPinFmt,
				appid2, nodeid2, dbAccNo1, dbPinBlock);

		if (0 != nRet) {
			return nRet;
		}

		return 0;
	}

	/*
	 * function:用于测试受保护的MAK实现MAC运算和MAC验证
	 * 此示例中，MAK由generateRanWKey生成
	 */
	public int TestMacProcess(byte[] appid, byte[] nodeid, byte mode,
			byte keylen, byte[] iv, byte[] macLen, byte[] macData)
			throws IOException {
		SecApi test = new SecApi();
		int nRet = -1;
		byte winopt = 1;
		byte[] elmkey = new byte[50];
		byte[] ezmkey = new byte[50];
		byte[] keycheck = new byte[17];
		byte[] mac = new byte[17];
		byte[] vermac = new byte[17];

		// 生成逻辑保存的密钥 MAK
		byte keytype = '3';
		nRet = test.generateRanWKey(appid, nodeid, keytype, keylen, winopt,
				elmkey, ezmkey, keycheck);
		keylen++;
		if (0 != nRet) {
			return nRet;
		}

		// 生成MAC
		nRet = test.generateMAC(appid, nodeid, keytype, mode, iv, macLen,
				macData, mac);

		if (0 != nRet) {
			return nRet;
		}

		// 验证MAC
		vermac = mac;
		nRet = test.verifyMAC(appid, nodeid, keytype, mode, iv, macLen,
				macData, vermac);
		if (0 != nRet) {
			return nRet;
		}

		return 0;
	}

	/*
	 * @Description: 与加密机通讯接口
	 * 
	 * @param secbufin[in]
	 * 
	 * @param len[in]
	 * 
	 * @param secbufout[out]
	 * 
	 * @return int>=0 成功，响应长度;<0 失败，通讯错误码取负
	 */
	private int hsmLink(byte[] secbufin, int len, byte[] secbufout) {
		byte[] tmp1 = new byte[16000];
		byte[] tmp2 = new byte[16000];
		byte[] outbuf = new byte[16000];

		for (int i = 0; i < ShareVar.HsmConf.headlen; i++)
			secbufin[2 + i] = 0x41;
		for (int i = 0; i < ShareVar.HsmConf.taillen; i++)
			secbufin[len + i] = 0x42;

		len += ShareVar.HsmConf.taillen;
		secbufin[0] = (byte) ((len - 2) >> 8 & 0xff);
		secbufin[1] = (byte) ((len - 2) & 0xff);

		SecSocket ss = new SecSocket();

		int nRet = 0;
		try {
			ss.connect();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ss.connect() fail! e.getgetMessage() = ["
					+ e.getMessage() + "]");
			return -SecErr.ErrCode.API_ERR_SOCKET_CONNECT;
		}

		try {
			nRet = ss.write(secbufin, 0, len);
		} catch (IOException e1) {
			e1.printStackTrace();
			logger.error("ss.write() fail! e.getgetMessage() = ["
					+ e1.getMessage() + "]");
			return -SecErr.ErrCode.API_ERR_SOCKET_SEND;
		}

		if (nRet == -1) {
			logger.error("ss.write() failed! nRet = " + nRet);
			return -SecErr.ErrCode.API_ERR_SOCKET_SEND;
		}

		int i = 0;
		int trylen = 0;

		try {
			nRet = ss.read(outbuf, 0, outbuf.length);
			if (nRet < 0) {
				try {
					ss.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("ss.close() fail! e.getgetMessage() = ["
							+ e.getMessage() + "]");
					return -SecErr.ErrCode.API_ERR_SOCKET_CLOSE;
				}

				logger.error("ss.read() failed! nRet = " + nRet);

				return -SecErr.ErrCode.API_ERR_SOCKET_RECV;
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ss.read fail! e.getgetMessage() = ["
					+ e.getMessage() + "]");
			return -SecErr.ErrCode.API_ERR_SOCKET_RECV;
		}

		// 响应达到1460字节时再读一次剩余数据
		if (nRet == 1460) {
			trylen += nRet;

			System.arraycopy(outbuf, 0, tmp1, 0, 1460);

			try {
				i = ss.read(outbuf, 0, outbuf.length);
				if (i < 0) {
					try {
						ss.close();
					} catch (IOException e) {
						e.printStackTrace();
						logger.error("ss.close() fail! e.getgetMessage() = ["
								+ e.getMessage() + "]");
						return -SecErr.ErrCode.API_ERR_SOCKET_CLOSE;
					}
					logger.error("ss.read() fail! i = [" + i + "]");
					System.out.println();

					return -SecErr.ErrCode.API_ERR_SOCKET_RECV;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				logger.error("ss.read() fail! e.getgetMessage() = ["
						+ e1.getMessage() + "]");
				return -SecErr.ErrCode.API_ERR_SOCKET_RECV;
			}

			System.arraycopy(outbuf, 0, tmp2, 0, i);

			nRet += i;

			System.arraycopy(tmp1, 0, secbufout, 0, 1460);
			System.arraycopy(tmp2, 0, secbufout, 1460, nRet - 1460);

		} else {
			System.arraycopy(outbuf, 0, secbufout, 0, nRet);
		}

		try {
			ss.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("ss.close() fail! e.getgetMessage() = ["
					+ e.getMessage() + "]");
			return -SecErr.ErrCode.API_ERR_SOCKET_CLOSE;
		}

		return nRet;
	}

	/*
	 * @Description: 判断输入字符串是否只含数字和大写字母
	 * 
	 * @param digit
	 * 
	 * @param minlen
	 * 
	 * @param maxlen
	 * 
	 * @return int 错误2321：数据为空 错误2322：数据过长 错误2323：数据长度不合法
	 * 错误2325：数据不合法 0 正确结果
	 */
	private int CheckAscii(byte[] digit, int minlen, int maxlen) {
		int i = 0;
		int len = 0;

		if (digit == null) {
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		if (minlen == maxlen) {
			len = minlen;
		} else {
			len = digit.length;
		}

		if ((minlen == 0) && (maxlen == 0) && (len >= 4096)) {
			return SecErr.ErrCode.API_ERR_BUF_OVERFLOW;
		}

		if (minlen > len || maxlen < len) {
			return SecErr.ErrCode.API_ERR_MAX_LEN;
		}

		for (i = 0; i < len; i++) {
			// 0-9 48-57;A-Z 65-90
			if ((digit[i] > '9' || digit[i] < '0')
					&& (digit[i] > 'Z' || digit[i] < 'A')) {
				return SecErr.ErrCode.API_ERR_NOT_ASCII;
			}
		}

		return 0;

	}

	/*
	 * @Description: 判断输入字符串是否为数字
	 * 
	 * @param digit
	 * 
	 * @param minlen
	 * 
	 * @param maxlen
	 * 
	 * @return int 错误2321：数据为空 错误2322：数据过长 错误2323：数据长度不合法
	 * 错误2324：数据不合法 0 正确结果
	 */
	private int CheckDigit(byte[] digit, int minlen, int maxlen) {
		int i = 0;
		int len = 0;

		if (digit == null) {
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		if (minlen == maxlen) {
			len = minlen;
		} else {
			len = digit.length;
		}

		if ((minlen == 0) && (maxlen == 0) && (len >= 65536)) {
			return SecErr.ErrCode.API_ERR_BUF_OVERFLOW;
		}

		if (minlen > len || maxlen < len) {
			return SecErr.ErrCode.API_ERR_MAX_LEN;
		}

		for (i = 0; i < len; i++) {
			// 0-9 48-57;
			if (digit[i] > '9' || digit[i] < '0') {
				return SecErr.ErrCode.API_ERR_NOT_DIGIT;
			}
		}

		return 0;
	}

	/*
	 * @Description: 判断PIN是否属于弱PIN
	 * 
	 * @param bPIN
	 * 
	 * @param bPINLen
	 * 
	 * @return int 错误2321：数据为空 错误2337：PIN长度不合法 错误2324：PIN不合法
	 * 错误2339：弱PIN 0 正确结果
	 */
	private int CheckWeakPIN(byte[] bPIN, byte[] bPINLen) {
		int ret = -1;
		int i = 0;
		int pinlen = 0;
		int hasDiffDigit = 0;// 是否存在不同的数字;
		int isArithProgression = 0;// 是否为等差数列;
		int firstDigit = 0; // 第一个数字;
		int firstDifference = 0; // 两个数字之间的差;

		if (bPIN == null || bPINLen == null) {
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		ret = CheckDigit(bPINLen, 1, 2);
		if (ret != 0) {
			return SecErr.ErrCode.API_ERR_PIN_LEN;
		}

		pinlen = (bPINLen[0] - '0') * 10 + (bPINLen[1] - '0');
		ret = CheckDigit(bPIN, pinlen, pinlen);
		if (ret != 0) {
			return SecErr.ErrCode.API_ERR_NOT_DIGIT;
		}

		firstDigit = bPIN[0];
		hasDiffDigit = 0;
		for (i = 1; i < pinlen; i++) {
			if (firstDigit != bPIN[i]) {
				hasDiffDigit = 1;
				break;
			}
		}

		firstDifference = bPIN[1] - bPIN[0];
		isArithProgression = 1;
		for (i = 1; i < pinlen - 1; i++) {
			// 说明不是等差数列;
			if ((bPIN[i + 1] - bPIN[i]) != firstDifference) {
				isArithProgression = 0;
				break;
			}
		}

		// PIN中存在不同数字，并且PIN不是等差数列
		if (hasDiffDigit == 1 && isArithProgression == 0) {
			return 0;
		}

		return SecErr.ErrCode.API_ERR_PIN_VERIFY;
	}

	// int转4位十进制字符
	public void int2DecByte(int iValue, byte[] bOutByte) {
		String sResult = "";
		String sTemp = "";

		String sValue = Integer.toString(iValue);

		for (int i = 0; i < 4 - sValue.length(); i++) {
			sTemp = sTemp + "0";
		}

		sResult = sTemp.concat(sValue);

		System.arraycopy(sResult.getBytes(), 0, bOutByte, 0, 4);

	}

	// int转4位16进制字符
	public void int2HexByte(int iValue, byte[] bOutByte) {
		String sResult = "";
		String sTemp = "";

		String sValue = Integer.toHexString(iValue).toUpperCase();

		for (int i = 0; i < 4 - sValue.length(); i++) {
			sTemp = sTemp + "0";
		}

		sResult = sTemp.concat(sValue);

		System.arraycopy(sResult.getBytes(), 0, bOutByte, 0, 4);

	}

	/*
	 * @Description: 判断输入字符串是否为大写十六进制字符
	 * 
	 * @param digit
	 * 
	 * @param minlen
	 * 
	 * @param maxlen
	 * 
	 * @return int 错误2321：数据为空 错误2322：数据过长 错误2323：数据长度不合法
	 * 错误2327：数据不合法 0 正确结果
	 */
	private int CheckHexAscii(byte[] digit, int minlen, int maxlen) {
		int i = 0;
		int len = 0;

		if (digit == null) {
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}

		if (minlen == maxlen) {
			len = minlen;
		} else {
			len = digit.length;
		}

		if ((minlen == 0) && (maxlen == 0) && (len >= 4096)) {
			return SecErr.ErrCode.API_ERR_BUF_OVERFLOW;
		}

		if (minlen > len || maxlen < len) {
			return SecErr.ErrCode.API_ERR_MAX_LEN;
		}

		for (i = 0; i < len; i++) {
			// 0-9 48-57;A-F 65-70
			if ((digit[i] > '9' || digit[i] < '0')
					&& (digit[i] > 'F' || digit[i] < 'A')) {
				return SecErr.ErrCode.API_ERR_NOT_HEX_ASCII;
			}
		}

		return 0;
	}

	/**
	 * 根据加密机密钥类型转换响应名称
	 * 
	 * @param keytype
	 * @param keytypestr
	 */
	private int getKeyTypeStr(byte keytype, byte[] keytypestr) {
		switch (keytype) {
		case 0:
			System.arraycopy("NULL".getBytes(), 0, keytypestr, 0, "NULL"
					.length());
			break;
		case '2':
			System.arraycopy("ZMK".getBytes(), 0, keytypestr, 0, "ZMK"
					.length());
			break;
		case '3':
			System.arraycopy("MAK".getBytes(), 0, keytypestr, 0, "MAK"
					.length());
			break;
		case '4':
			System.arraycopy("PIK".getBytes(), 0, keytypestr, 0, "PIK"
					.length());
			break;
		case '5':
			System.arraycopy("CVK".getBytes(), 0, keytypestr, 0, "CVK"
					.length());
			break;
		case '6':
			System.arraycopy("PVK".getBytes(), 0, keytypestr, 0, "PVK"
					.length());
			break;
		case '7':
			System.arraycopy("VIPK".getBytes(), 0, keytypestr, 0, "VIPK"
					.length());
			break;
		case '8':
			System.arraycopy("DPMAK".getBytes(), 0, keytypestr, 0, "DPMAK"
					.length());
			break;
		case '9':
			System.arraycopy("WWK".getBytes(), 0, keytypestr, 0, "WWK"
					.length());
			break;
		case 'A':
			System.arraycopy("ZEK".getBytes(), 0, keytypestr, 0, "WWK"
					.length());
			break;
		case 'B':
			System.arraycopy("MDKAC".getBytes(), 0, keytypestr, 0, "MDKAC"
					.length());
			break;
		case 'C':
			System.arraycopy("MKENC".getBytes(), 0, keytypestr, 0, "MKENC"
					.length());
			break;
		case 'D':
			System.arraycopy("MKMAC".getBytes(), 0, keytypestr, 0, "MKMAC"
					.length());
			break;
		case 'E':
			System.arraycopy("KMC".getBytes(), 0, keytypestr, 0, "KMC"
					.length());
			break;
		default:
			return SecErr.ErrCode.API_ERR_KEY_TYPE;
		}
		return 0;
	}

	/**
	 * 生成读取密钥用的密钥结构
	 * 
	 * @param appid
	 *            密钥应用代码
	 * @param nodeid
	 *            节点代码
	 * @param keytype
	 *            密钥类型
	 * @param tradetype
	 *            交易类型
	 * @param token
	 *            16进制密钥结构
	 * @return 0：成功；其他：密钥类型错误
	 */
	private int readKeyToken(byte[] appid, byte[] nodeid, byte keytype,
			byte tradetype, byte[] token) {
		int offset = 0;

		token[offset++] = 0x01;
		System.arraycopy(nodeid, 0, token, offset, nodeid.length);
		offset += 16;
		System.arraycopy(appid, 0, token, offset, appid.length);
		offset += 6;
		byte[] tmp = new byte[5];
		int nRet = getKeyTypeStr(keytype, tmp);
		if (nRet != 0) {
			return nRet;
		}
		System.arraycopy(tmp, 0, token, offset, tmp.length);
		offset += 6;
		offset += 4; // Current key_len_type
		offset += 4; // Current key_len_data
		offset += 50; // Key data
		offset += 17; // Current key_chksum
		token[offset++] = 2;// key_status
		token[offset++] = '1';// version_num
		offset++;
		token[offset++] = tradetype; // trade_type
		return 0;
	}

	/**
	 * 保存密钥
	 * 
	 * @param appid
	 *            应用代码
	 * @param nodeid
	 *            节点代码
	 * @param keytype
	 *            密钥标识
	 * @param keylen
	 *            密钥长度
	 * @param key
	 *            密钥内容
	 * @param keycheck
	 *            密钥校验值
	 * @param winopt
	 *            写选项
	 * @param tradetype
	 *            交易唯一码
	 * @return int
	 */
	private int saveKey(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte winopt,
			byte tradetype) {
		byte[] secbufin = new byte[16000]; // 上送加密机buf
		byte[] secbufout = new byte[16000]; // 加密机响应buf
		int offset = 2 + ShareVar.HsmConf.headlen;
		int iCmdStart = offset;
		
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		
		String func = "saveKey() ";
		String inputPara = "appid = [" + str_appid + "], "
				+ "nodeid = [" + str_nodeid + "], " + "keytype = [" + keytype
				+ "], " + "keylen = [" + keylen + "], " + "winopt = ["
				+ winopt + "], " + "tradetype = [" + tradetype + "]";

		logger.info(func + "start! " + inputPara);
		
		byte keystatus;
		if (winopt == '1') {
			keystatus = '2';
		} else {
			keystatus = '1';
		}
		// 生成报文
		// 生成命令字
		System.arraycopy("WK".getBytes(), 0, secbufin, offset, 2); // 操作码
		offset += 2;
		secbufin[offset++] = 0; // 版本号

		// 密钥结构转16进制
		byte[] token = new byte[112];
		int nRet = saveKeyToken(appid, nodeid, keytype, keylen, key, keycheck,
				keystatus, tradetype, token);
		if (nRet != 0) {
			return nRet;
		}

		// 16进制密钥结构转字符串
		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(token, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;
		logger.debug("secbufin length = [" + (offset - iCmdStart) + "]");

		// 发送数据到加密机
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);

			return -outlen;
		}
		logger.debug("secbufout = ["
				+ new String(secbufout).substring(iCmdStart).trim() + "]");
		// 获取加密机错误代码
		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0)
				| (DataConvert.char2Hex(err2) & 0x0F);
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		return 0;
	}

	/*
	 * @Description: 保存密钥结构
	 * 
	 * @param appid
	 * 
	 * @param nodeid
	 * 
	 * @param keytype
	 * 
	 * @param keylen
	 * 
	 * @param key
	 * 
	 * @param keycheck
	 * 
	 * @param keystatus
	 * 
	 * @param token
	 * 
	 * @return int 0：成功 其他：错误码
	 */
	private int saveKeyToken(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte keystatus,
			byte tradetype, byte[] token) {
		String[] skeylen = { "064", "128", "192" };
		int klen = 0;
		// 密钥属性结构
		int offset = 0;

		token[offset++] = 0x02;
		System.arraycopy(nodeid, 0, token, offset, nodeid.length);
		offset += 16;
		System.arraycopy(appid, 0, token, offset, appid.length);
		offset += 6;
		byte[] tmp = new byte[5];
		int nRet = getKeyTypeStr(keytype, tmp);
		if (nRet != 0) {
			return nRet;
		}
		System.arraycopy(tmp, 0, token, offset, tmp.length);
		offset += 6;
		offset += 4; // Current key_len_type
		switch (keylen) {
		case '1':
			System.arraycopy(skeylen[0].getBytes(), 0, token, offset, skeylen[0]
					.length());
			klen = 16;
			break;
		case '2':
			System.arraycopy(skeylen[1].getBytes(), 0, token, offset, skeylen[1]
					.length());
			klen = 32;
			break;
		case '3':
			System.arraycopy(skeylen[2].getBytes(), 0, token, offset, skeylen[2]
					.length());
			klen = 48;
			break;
		default:
			return SecErr.ErrCode.API_ERR_KEY_LEN;
		}
		offset += 4; // Current key_len_data
		// 带方案标识的密钥多一个字节
		switch (key[0]) {
		case 'X':
		case 'Y':
		case 'x':
		case 'y':
			klen++;
			break;
		default:
			break;
		}
		System.arraycopy(key, 0, token, offset, klen);
		offset += 50; // Key data
		if (keycheck != null) {
			System.arraycopy(keycheck, 0, token, offset, keycheck.length);
		}
		offset += 17; // Current key_chksum
		token[offset++] = 0x02;// key_status
		token[offset++] = '1';// version_num
		offset++;
		token[offset++] = tradetype; // trade_type
		return 0;
	}

	/**
	 * <p>
	 * 把密钥结构保真数据存入服务器密钥缓冲区
	 * </p>
	 * 
	 * @param appid
	 *            密钥应用代码
	 * @param nodeid
	 *            密钥所属的节点代码
	 * @param keytype
	 *            密钥类型
	 * @param keylen
	 *            密钥长度标识:1-单倍长（8byte）密钥;2-双倍长（16byte）密钥;3-三倍长（24byte）密钥
	 * @param key
	 *            密钥内容
	 * @param keycheck
	 *            密钥校验值
	 * @param winopt
	 *            写选项
	 * @param tradetype
	 *            交易类型
	 * @return 0-存入成功;其余值-错误
	 */
	private int saveKey_2(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte winopt,
			byte tradetype) {
		byte[] secbufin = new byte[16000]; // 上送加密机buf
		byte[] secbufout = new byte[16000]; // 加密机响应buf
		int offset = 2 + ShareVar.HsmConf.headlen;
		int iCmdStart = offset;
		
		String str_appid = getStrInPara(appid);
		String str_nodeid = getStrInPara(nodeid);
		
		String func = "saveKey_2() ";
		String inputPara = "appid = [" + str_appid + "], "
				+ "nodeid = [" + str_nodeid + "], " + "keytype = [" + keytype
				+ "], " + "keylen = [" + keylen + "], " + "winopt = ["
				+ winopt + "], " + "tradetype = [" + tradetype + "]";

		logger.info(func + "start! " + inputPara);
		
		byte keystatus;
		if (winopt == '1') {
			keystatus = '2';
		} else {
			keystatus = '1';
		}
		// 密钥结构转16进制
		byte[] token = new byte[112];
		int nRet = saveKeyToken_2(appid, nodeid, keytype, keylen, key, keycheck,
				keystatus, tradetype, token);
		if (nRet != 0) {
			return nRet;
		}

		// 16进制密钥结构转字符串
		byte[] tmp = new byte[224];
		nRet = DataConvert.hex2Str(token, 112, tmp);
		if (nRet != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}

		// 生成报文
		// 生成命令字
		// 保存密钥结构
		System.arraycopy("WK".getBytes(), 0, secbufin, offset, 2); // 操作码
		offset += 2;
		secbufin[offset++] = 0; // 版本号
		System.arraycopy(tmp, 0, secbufin, offset, tmp.length);
		offset += 224;

		logger.debug("secbufin length = [" + (offset - iCmdStart) + "]");
		// 发送数据到加密机
		int outlen = hsmLink(secbufin, offset, secbufout);
		if (outlen < 0) {
			logger.error(func + "failed! ErrorCode = [" + (-outlen) + "]\n"
					+ inputPara);

			return -outlen;
		}
		logger.debug("secbufout = ["
				+ new String(secbufout).substring(iCmdStart).trim() + "]");
		// 获取加密机错误代码
		byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
		byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];
		int err = ((DataConvert.char2Hex(err1) << 4) & 0xF0)
				| (DataConvert.char2Hex(err2) & 0x0F);
		if (err != 0) {
			logger.error(func + "failed! hsm ErrorCode = [" + err + "]\n"
					+ inputPara);
			return err;
		}
		return 0;
	}

	private int saveKeyToken_2(byte[] appid, byte[] nodeid, byte keytype,
			byte keylen, byte[] key, byte[] keycheck, byte keystatus,
			byte tradetype, byte[] token) {
		String[] skeylen = { "064", "128", "192" };
		int klen = 0;
		// 密钥属性结构
		int offset = 0;

		token[offset++] = 0x03;
		System.arraycopy(nodeid, 0, token, offset, nodeid.length);
		offset += 16;
		System.arraycopy(appid, 0, token, offset, appid.length);
		offset += 6;
		byte[] tmp = new byte[5];
		int nRet = getKeyTypeStr(keytype, tmp);
		if (nRet != 0) {
			return nRet;
		}
		System.arraycopy(tmp, 0, token, offset, tmp.length);
		offset += 6;
		offset += 4; // Current key_len_type
		switch (keylen) {
		case '1':
			System.arraycopy(skeylen[0].getBytes(), 0, token, offset, skeylen[0]
					.length());
			klen = 16;
			break;
		case '2':
			System.arraycopy(skeylen[1].getBytes(), 0, token, offset, skeylen[1]
					.length());
			klen = 32;
			break;
		case '3':
			System.arraycopy(skeylen[2].getBytes(), 0, token, offset, skeylen[2]
					.length());
			klen = 48;
			break;
		default:
			return SecErr.ErrCode.API_ERR_KEY_LEN;
		}
		offset += 4; // Current key_len_data
		// 带方案标识的密钥多一个字节
		switch (key[0]) {
		case 'X':
		case 'Y':
		case 'x':
		case 'y':
			klen++;
			break;
		default:
			break;
		}
		System.arraycopy(key, 0, token, offset, klen);
		offset += 50; // Key data
		if (keycheck != null) {
			System.arraycopy(keycheck, 0, token, offset, keycheck.length);
		}
		offset += 17; // Current key_chksum
		token[offset++] = 0x02;// key_status
		token[offset++] = '1';// version_num
		offset++;
		token[offset++] = tradetype; // trade_type
		return 0;
	}

	
	
	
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
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
			return SecErr.ErrCode.API_ERR_BUF_NULL;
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
			return SecErr.ErrCode.API_ERR_ENC_FLAG;
		}
		secbufin[offset++] = (byte) 'J';
		secbufin[offset++] = (byte) 'I';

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
			return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
        }

        secbufin[offset++] = (byte) 'E';
        secbufin[offset++] = (byte) 'I';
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
			return SecErr.ErrCode.API_ERR_BUF_NULL; 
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
			return SecErr.ErrCode.API_ERR_BUF_NULL; 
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
			return SecErr.ErrCode.API_ERR_BUF_NULL; 
		}

		if(bCryptoMode!='0' && bCryptoMode!='1')
		{
	    	logger.error(func+"failed! bCryptoMode is wrong!\n"+inputPara);		    
			return SecErr.ErrCode.API_ERR_ENC_FLAG; 
		}

		if(bAlgoMode!='0' && bAlgoMode!='1')
		{
	    	logger.error(func+"failed! bAlgoMode is wrong!\n"+inputPara);		    
			return SecErr.ErrCode.API_ERR_ENC_FLAG; 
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
			return -SecErr.ErrCode.API_ERR_SOCKET_CONNECT;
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
				return SecErr.ErrCode.API_ERR_KEY_TYPE;  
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}			
			System.arraycopy(bInBlockBuf, 0, bOutBuf, i*1024, 1024);		
		}
		
		nTmpBufLen = i*1024;
		
		if(iMod > 0)
		{
			Arrays.fill(bInBlockBuf, (byte) 0);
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
				return SecErr.ErrCode.API_ERR_KEY_TYPE;  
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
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


	public int zxDecryptFile(byte[] bNodeApp,
		byte[] bNodeID,
		byte bKeyType,
		byte bCryptoMode,
		byte bAlgoMode,
		byte[] bIV,
		byte[] bInFileName,
		byte[] bOutFileName) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];

		int offset = 0;
		int ret = -1;

		int i = 0;
		int j = 0;
		byte[] bInBlockBuf = new byte[1024];
		byte[] bOutBlockBuf = new byte[2048];

		int iBlockNum = 0;
		int iMod = 0;
		int iLeftBytes = 0;
		byte tradeType = 0;
		byte[] keytoken = new byte[112];
		byte[] strkeytoken = new byte[224];
		byte[] bBufLen = new byte[5];
		byte[] bTmpKeyType = new byte[4];
		byte[] bTmpOutFileName = new byte[256];

		File inFile = null;
		File outFile = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		long lFileLen = 0;

		String str_bNodeApp = getStrInPara(bNodeApp);
		String str_bNodeID = getStrInPara(bNodeID);
		String str_bIV = getStrInPara(bIV);
		String str_bInFileName = getStrInPara(bInFileName);
		String str_bOutFileName = getStrInPara(bOutFileName);
		String func = "zxDecryptFile() ";
		String inputPara = "bNodeApp = [" + str_bNodeApp + "], " +
				"bNodeID = [" + str_bNodeID + "], " +
				"bKeyType = [" + bKeyType + "], " +
				"bCryptoMode = [" + bCryptoMode + "], " +
				"bAlgoMode = [" + bAlgoMode + "], " +
				"bIV = [" + str_bIV + "], " +
				"bInFileName = [" + str_bInFileName + "], " +
				"bOutFileName = [" + str_bOutFileName + "]";
		logger.info(func + "start!\n" + inputPara);

		/***********************************************************
		 入口参数检查
		 ***********************************************************/
		if (bOutFileName == null) {
			logger.error(func + "failed! bOutFileName cannot be NULL!\n"
				+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		} else if (bCryptoMode != '0' && bCryptoMode != '1') {
			logger.error(func + "failed! bCryptoMode is wrong!\n"
				+ inputPara);
			return SecErr.ErrCode.API_ERR_ENC_FLAG;
		} else if (bAlgoMode != '0' && bAlgoMode != '1') {
			logger.error(func + "failed! bAlgoMode is wrong!\n"
				+ inputPara);
			return SecErr.ErrCode.API_ERR_ENC_FLAG;
		} else if ((ret = CheckAscii(bIV, 16, 16)) != 0) {
			logger.error(func + "failed! bIV is wrong!\n"
				+ inputPara);
			return ret;
		}

		/***********************************************************
		 生成输出文件名
		 ***********************************************************/
		if (bOutFileName.length == 0) {
			String sTmpOutFile = new String(bInFileName);
			if (bCryptoMode == '0')
				sTmpOutFile = sTmpOutFile.concat(".dec");
			else
				sTmpOutFile = sTmpOutFile.concat(".enc");

			System.arraycopy(sTmpOutFile.getBytes(), 0, bTmpOutFileName, 0, sTmpOutFile.getBytes().length);
		} else {
			System.arraycopy(bOutFileName, 0, bTmpOutFileName, 0, bOutFileName.length);
		}

		/***********************************************************
		 获取待加解密文件大小
		 ***********************************************************/
		inFile = new File(new String(bInFileName));
		if (!inFile.exists() || !inFile.canRead()) {
			return SecErr.ErrCode.API_ERR_DATA_LENGTH;
		}

		lFileLen = inFile.length();
		iBlockNum = (int) (lFileLen / 1024);
		iMod = (int) (lFileLen % 1024);

		/***********************************************************
		 建立读文件和写文件的流通道
		 ***********************************************************/
		try {
			inStream = new FileInputStream(inFile);
			// the name buffer is zero-padded; drop the padding
			outFile = new File(new String(bTmpOutFileName).trim());
			outStream = new FileOutputStream(outFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		SecSocket ss = new SecSocket();
		ss.connect();

		/***********************************************************
		 通过密卡进行加解密
		 1. 检查文件大小是否超过密卡允许最大数据块，
		 如果超过则按最大数据块长度循环处理，直到加解密最后一块数据
		 ***********************************************************/
		for (i = 0; i < iBlockNum; i++) {
			iLeftBytes = inStream.available();
			if (iLeftBytes < 1024) {
				return SecErr.ErrCode.API_ERR_DATA_LENGTH;
			} else {
				try {
					int bytesRead = 0;
					bytesRead = inStream.read(bInBlockBuf, 0, 1024);
					if (bytesRead != 1024)
						return SecErr.ErrCode.API_ERR_DATA_LENGTH;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/***********************************************************
			 2.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;

			secbufin[offset++] = 0x42;//'B';
			secbufin[offset++] = 0x38;//'8';

			switch (bKeyType) {
				case '2': //2 - ZPK
					System.arraycopy("000".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '3': //3 - TMK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '4': //4 - TPK
					System.arraycopy("001".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '7': //7 - ZEK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '8': //8 - TEK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '9': //9 - ZAK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				default:
					logger.error(func + "failed! bKeyType is wrong!\n"
						+ inputPara);
					return SecErr.ErrCode.API_ERR_KEY_TYPE;
			}

			System.arraycopy(bTmpKeyType, 0, secbufin, offset, 3);
			offset += 3;

			if (bCryptoMode == 0x31) {
				tradeType = 1;
			} else {
				tradeType = 2;
			}

			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;

			secbufin[offset++] = bCryptoMode;
			secbufin[offset++] = bAlgoMode;
			if (bAlgoMode == 0x31) {
				System.arraycopy(bIV, 0, secbufin, offset, 16);
				offset += 16;
			}

			int2DecByte(1024, bBufLen);
			System.arraycopy(bBufLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, 1024, bOutBlockBuf);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, 2048);
			offset += 2048;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'

			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到输出文件中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bBufLen, 0, 4);
			int outbuflen = (bBufLen[0] - '0') * 1000
				+ (bBufLen[1] - '0') * 100
				+ (bBufLen[2] - '0') * 10
				+ (bBufLen[3] - '0');
			if (outbuflen < 0 || 2 * outbuflen > bOutBlockBuf.length
				|| 2 + ShareVar.HsmConf.headlen + 4 + 4 + 2 * outbuflen > secbufout.length) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + 4, bOutBlockBuf, 0, 2 * outbuflen);
			ret = DataConvert.str2Hex(bOutBlockBuf, 2 * outbuflen, bInBlockBuf);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			try {
				outStream.write(bInBlockBuf, 0, outbuflen);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/***********************************************************
		 继续处理余数据
		 ***********************************************************/
		if (iMod > 0) {
			/***********************************************************
			 1.  从文件中读取数据块
			 ***********************************************************/
			iLeftBytes = inStream.available();
			if (iLeftBytes < iMod) {
				return SecErr.ErrCode.API_ERR_DATA_LENGTH;
			} else {
				try {
					int bytesRead = 0;
					Arrays.fill(bInBlockBuf, (byte) 0);
					bytesRead = inStream.read(bInBlockBuf, 0, iMod);
					if (bytesRead != iMod)
						return SecErr.ErrCode.API_ERR_DATA_LENGTH;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/***********************************************************
			 2. 检查余数是否是8的倍数，如果不是，扩展成8的倍数
			 ***********************************************************/
			if (iMod % 8 > 0)
				iMod = iMod + 8 - (iMod % 8);

			/***********************************************************
			 3.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;
			secbufin[offset++] = 0x42;//'B';
			secbufin[offset++] = 0x38;//'8';

			switch (bKeyType) {
				case '2': //2 - ZPK
					System.arraycopy("000".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '3': //3 - TMK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '4': //4 - TPK
					System.arraycopy("001".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '7': //7 - ZEK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '8': //8 - TEK
					System.arraycopy("008".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				case '9': //9 - ZAK
					System.arraycopy("006".getBytes(), 0, bTmpKeyType, 0, 3);
					bTmpKeyType[3] = 0;
					break;
				default:
					logger.error(func + "failed! bKeyType is wrong!\n"
						+ inputPara);
					return SecErr.ErrCode.API_ERR_KEY_TYPE;
			}
			System.arraycopy(bTmpKeyType, 0, secbufin, offset, 3);
			offset += 3;

			if (bCryptoMode == 0x31) {
				tradeType = 1;
			} else {
				tradeType = 2;
			}

			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;

			secbufin[offset++] = bCryptoMode;
			secbufin[offset++] = bAlgoMode;
			if (bAlgoMode == 0x31) {
				System.arraycopy(bIV, 0, secbufin, offset, 16);
				offset += 16;
			}

			int2DecByte(iMod, bBufLen);
			System.arraycopy(bBufLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, iMod, bOutBlockBuf);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, iMod * 2);
			offset += iMod * 2;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'
			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写加密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误代码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到输出文件中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bBufLen, 0, 4);
			int outbuflen = (bBufLen[0] - '0') * 1000
				+ (bBufLen[1] - '0') * 100
				+ (bBufLen[2] - '0') * 10
				+ (bBufLen[3] - '0');
			if (outbuflen < 0 || 2 * outbuflen > bOutBlockBuf.length
				|| 2 + ShareVar.HsmConf.headlen + 4 + 4 + 2 * outbuflen > secbufout.length) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4 + 4, bOutBlockBuf, 0, 2 * outbuflen);
			ret = DataConvert.str2Hex(bOutBlockBuf, 2 * outbuflen, bInBlockBuf);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			try {
				outStream.write(bInBlockBuf, 0, outbuflen);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// closes the streams and the socket
		try {
			inStream.close();
			outStream.close();
			ss.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.info(func + "Succeed End!");
		return 0;
	}

    public int zxUMSGenMac(byte[] bNodeApp,
		byte[] bNodeID,
		byte bKeyType,
		byte bMode,
		byte[] bIV,
		int iMACDataLen,
		byte[] bMACData,
		byte[] bMAC) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];

		int offset = 0;
		int ret = -1;

		int i = 0;
		int j = 0;
		byte[] bInBlockBuf = new byte[1024];
		byte[] bOutBlockBuf = new byte[2048];

		int iBlockNum = 0;
		int iMod = 0;
		byte tradeType = 0;
		byte[] keytoken = new byte[112];
		byte[] strkeytoken = new byte[224];
		byte[] bMACDataLen = new byte[5];
		byte[] bTmpMAC = new byte[17];
		byte[] bTmpIV = new byte[17];

		String str_bNodeApp = getStrInPara(bNodeApp);
		String str_bNodeID = getStrInPara(bNodeID);
		String str_bIV = getStrInPara(bIV);
		String str_bMACData = getStrInPara(bMACData);
		String func = "zxUMSGenMac() ";
		String inputPara = "bNodeApp = [" + str_bNodeApp + "], " +
				"bNodeID = [" + str_bNodeID + "], " +
				"bKeyType = [" + bKeyType + "], " +
				"bMode = [" + bMode + "], " +
				"bIV = [" + str_bIV + "], " +
				"iMACDataLen = [" + iMACDataLen + "], " +
				"bMACData = [" + str_bMACData + "]";
		logger.info(func + "start!\n" + inputPara);

		/***********************************************************
		 入口参数检查
		 ***********************************************************/
		if (bMAC == null) {
			logger.error(func + "failed! input para cannot be NULL!\n"
				+ inputPara);
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		} else if (bMode != '1' && bMode != '2') {
			logger.error(func + "failed! bMode is wrong!\n"
				+ inputPara);
			return SecErr.ErrCode.API_ERR_MAC_MODE;
		} else if ((ret = CheckAscii(bIV, 16, 16)) != 0) {
			logger.error(func + "failed! bIV is wrong!\n"
				+ inputPara);
			return ret;
		} else if (iMACDataLen < 0) {
			logger.error(func + "failed! iMACDataLen is wrong!\n"
				+ inputPara);
			return SecErr.ErrCode.API_ERR_DATA_LENGTH;
		}

		iBlockNum = iMACDataLen / 1024;
		iMod = iMACDataLen % 1024;

		System.arraycopy(bIV, 0, bTmpIV, 0, 16);

		SecSocket ss = new SecSocket();
		ss.connect();

		/***********************************************************
		 通过密卡产生MAC
		 1. 检查iMACDataLen的大小是否超过密卡允许最大数据块，
		 如果超过则按最大数据块长度循环处理，直到计算最后一块数据的MAC
		 ***********************************************************/
		for (i = 0; i < iBlockNum; i++) {
			/***********************************************************
			 *  2. 从BUF中读取数据块
			 ***********************************************************/
			System.arraycopy(bMACData, i * 1024, bInBlockBuf, 0, 1024);

			/***********************************************************
			 3.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;
			secbufin[offset++] = 0x4D;//'M';
			secbufin[offset++] = 0x53;//'S';
			secbufin[offset++] = 0x33;//'3';
			secbufin[offset++] = 0x31;//'1';
			if (bMode == '1')
				secbufin[offset++] = 0x30;//'0';
			else
				secbufin[offset++] = 0x31;//'1';
			secbufin[offset++] = 0x31;//'1';

			tradeType = 49;
			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, strkeytoken.length);
			offset += 224;

			System.arraycopy(bTmpIV, 0, secbufin, offset, 16);
			offset += 16;

			int2HexByte(1024, bMACDataLen);
			System.arraycopy(bMACDataLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, 1024, bOutBlockBuf);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, 2048);
			offset += 2048;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'
			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收加密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误代码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到MAC中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bTmpMAC, 0, 16);
			bTmpMAC[16] = 0;
			System.arraycopy(bTmpMAC, 0, bTmpIV, 0, 16);
			bTmpIV[16] = 0;
		}

		/***********************************************************
		 继续处理余数据
		 1.  从BUF中读取数据块
		 ***********************************************************/
		if (iMod > 0) {
			Arrays.fill(bInBlockBuf, (byte) 0);
			System.arraycopy(bMACData, i * 1024, bInBlockBuf, 0, iMod);

			/***********************************************************
			 2. 检查余数是否是8的倍数，如果不是，扩展成8的倍数
			 ***********************************************************/
			if (iMod % 8 > 0)
				iMod = iMod + 8 - (iMod % 8); //入参长度必须是8字节的倍数

			/***********************************************************
			 3.  生成密卡报文命令头
			 ***********************************************************/
			offset = ShareVar.HsmConf.headlen + 2;
			secbufin[offset++] = 0x4D;//'M';
			secbufin[offset++] = 0x53;//'S';
			secbufin[offset++] = 0x33;//'3';
			secbufin[offset++] = 0x31;//'1';
			if (bMode == '1')
				secbufin[offset++] = 0x30;//'0';
			else
				secbufin[offset++] = 0x31;//'1';
			secbufin[offset++] = 0x31;//'1';

			tradeType = 49;
			if ((ret = readKeyToken(bNodeApp, bNodeID, bKeyType, tradeType, keytoken)) != 0)
				return ret;

			secbufin[offset++] = 0;
			ret = DataConvert.hex2Str(keytoken, 112, strkeytoken);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}
			System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
			offset += 224;

			System.arraycopy(bTmpIV, 0, secbufin, offset, 16);
			offset += 16;

			int2HexByte(iMod, bMACDataLen);
			System.arraycopy(bMACDataLen, 0, secbufin, offset, 4);
			offset += 4;

			ret = DataConvert.hex2Str(bInBlockBuf, iMod, bOutBlockBuf);
			if (ret != 0) {
				return SecErr.ErrCode.API_ERR_STR_HEX;
			}

			System.arraycopy(bOutBlockBuf, 0, secbufin, offset, iMod * 2);
			offset += iMod * 2;

			/***********************************************************
			 4.  填写表头表尾
			 ***********************************************************/
			for (j = 0; j < ShareVar.HsmConf.headlen; j++)
				secbufin[2 + j] = 0x41; //'A'
			for (j = 0; j < ShareVar.HsmConf.taillen; j++)
				secbufin[offset + j] = 0x42; //'B'
			offset += ShareVar.HsmConf.taillen;

			/***********************************************************
			 5.  填写密卡通讯报文报文头
			 ***********************************************************/
			secbufin[0] = (byte) ((offset - 2) >> 8 & 0XFF);
			secbufin[1] = (byte) ((offset - 2) & 0XFF);

			byte[] outbuf = new byte[16000];
			/***********************************************************
			 6.  将报文发送到密卡，并等待接收密卡返回数据
			 ***********************************************************/
			ret = ss.write(secbufin, 0, offset);
			if (ret == -1) {
				return ret;
			}
			ret = ss.read(outbuf, 0, outbuf.length);
			if (ret == -1) {
				return ret;
			}

			System.arraycopy(outbuf, 0, secbufout, 0, outbuf.length);

			/***********************************************************
			 7.  检查返回数据中的错误代码
			 ***********************************************************/
			byte err1 = secbufout[2 + ShareVar.HsmConf.headlen + 2];
			byte err2 = secbufout[2 + ShareVar.HsmConf.headlen + 2 + 1];

			int err = (((DataConvert.char2Hex(err1) << 4) & 0xF0) | (DataConvert.char2Hex(err2) & 0xF));
			if (err != 0) {
				return err;
			}

			/***********************************************************
			 8.  解析返回数据并写到MAC中
			 ***********************************************************/
			System.arraycopy(secbufout, 2 + ShareVar.HsmConf.headlen + 4, bTmpMAC, 0, 16);
			bTmpMAC[16] = 0;
		}

		System.arraycopy(bTmpMAC, 0, bMAC, 0, 16);

		ss.close();
		logger.info(func + "Succeed End!");
		return 0;
	}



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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
        }

        if(0x31 != bMode && 0x32 != bMode){
            logger.error(func + "failed! bMode is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_MAC_MODE;
        }

        if(0 != (ret = CheckAscii(bIV,16,16))){
            logger.error(func + "failed! bIV is wrong!\n" + inputPara);
            return ret;
        }

        if(iStartPos < 0 || iEndPos <= 0){
            logger.error(func + "failed! iStartPos or iEndPos is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_BUF_NULL;
        }

        if(iStartPos >= iEndPos){
            logger.error(func + "failed! iStartPos >= iEndPos !");
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
        }
        /************************ 检查输入参数合法性 end ************************/


        /************************ 检查文件属性 start ************************/
        inFile = new File(new String(bInFileName)) ;
        if(!inFile.exists() || !inFile.canRead()){
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
        }

        lFileLen = inFile.length() ;
        if(iStartPos >= lFileLen){
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
                return SecErr.ErrCode.API_ERR_STR_HEX;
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
                return SecErr.ErrCode.API_ERR_STR_HEX;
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
                Arrays.fill(bInBlockBuf, (byte) 0);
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
                return SecErr.ErrCode.API_ERR_STR_HEX;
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
                return SecErr.ErrCode.API_ERR_STR_HEX;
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
                    return SecErr.ErrCode.API_ERR_PIN_LEN ;
                }
                break;
            case 0x31: //0x31 = '1'
                if(48 != pin.length){
                    logger.error(func + "failed! 48 != pin.length!");
                    return SecErr.ErrCode.API_ERR_PIN_LEN ;
                }

                int ret = DataConvert.str2Hex(pin, pin.length, pin);
                if (ret != 0) {
                    logger.error(func + "failed! convert pin from str to hex failed!");
                    return SecErr.ErrCode.API_ERR_STR_HEX;
                }
                break;
            default :
                logger.error(func + "failed! cryptMode[0] is wrong!\n" + inputPara);
                return SecErr.ErrCode.API_ERR_ENC_FLAG ;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
                int pinlen = (secbufout[2+ShareVar.HsmConf.headlen+4]-0x30) * 10 + secbufout[2+ShareVar.HsmConf.headlen+4+1]-0x30;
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
            return SecErr.ErrCode.API_ERR_PIN_LEN ;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_PIN_LEN ;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
 //log4j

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
    		return SecErr.ErrCode.API_ERR_PIN_LEN;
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
			return SecErr.ErrCode.API_ERR_STR_HEX;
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
    		return SecErr.ErrCode.API_ERR_PIN_LEN;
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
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
				return SecErr.ErrCode.API_ERR_STR_HEX;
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
			return SecErr.ErrCode.API_ERR_BUF_NULL;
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
			return SecErr.ErrCode.API_ERR_KEY_TYPE;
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
			return SecErr.ErrCode.API_ERR_STR_HEX;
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
                return SecErr.ErrCode.API_ERR_BUF_NULL;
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
			return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
                return SecErr.ErrCode.API_ERR_BUF_NULL;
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
               return SecErr.ErrCode.API_ERR_BUF_NULL;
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
			return SecErr.ErrCode.API_ERR_BUF_NULL;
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
			return SecErr.ErrCode.API_ERR_KEY_TYPE;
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
			return SecErr.ErrCode.API_ERR_STR_HEX;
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
			return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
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
                return SecErr.ErrCode.API_ERR_KEY_TYPE;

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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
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
                return SecErr.ErrCode.API_ERR_KEY_TYPE;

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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
                return SecErr.ErrCode.API_ERR_BUF_NULL;
            }

            if (pbIV.length < 16) {
                logger.error(func + "failed! pbIV.length cannot be NULL!\n" + inputPara);
                return SecErr.ErrCode.API_ERR_DATA_LENGTH;
            }

            System.arraycopy(pbIV, 0, secbufin, offset, 16);
            offset += 16;
        }

        if (pbInData.length < nInLen * 2) {
            logger.error(func + "failed! pbInData.length is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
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
                return SecErr.ErrCode.API_ERR_KEY_TYPE;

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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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


    // 声明日志类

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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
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
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
        }
        System.arraycopy(strkeytoken, 0, secbufin, offset, 112 * 2);
        offset += 112 * 2;

        // 1.2PIN块加密算法
        if (16 == pinblock.length) {
            // 输入pinblockFormat
            if (pinblockFormat == null) {
                logger.error(func + "failed! pinblockFormat cannot be NULL!\n" + inputPara);
                return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
                    return SecErr.ErrCode.API_ERR_BUF_NULL;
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
                    return SecErr.ErrCode.API_ERR_PIN_FORMAT;
                }
                break;
            case '4':
                // 输入accountNumber
                if (accountNumber == null) {
                    logger.error(func + "failed! accountNumber = 4, accountNumber cannot be NULL!\n" + inputPara);
                    return SecErr.ErrCode.API_ERR_BUF_NULL;
                }

                if (12 == accountNumber.length) {
                    System.arraycopy(accountNumber, 0, secbufin, offset, 12);
                    offset += 12;
                }
                else {
                    // 参数错误
                    logger.error(func + "failed! accountNumber.length = [" + accountNumber.length + "] is wrong!\n"
                                 + inputPara);
                    return SecErr.ErrCode.API_ERR_PIN_FORMAT;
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
            return SecErr.ErrCode.API_ERR_DATA_INPUT;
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
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
            return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_STR_HEX;
        }
        System.arraycopy(strkeytoken, 0, secbufin, offset, 112 * 2);
        offset += 112 * 2;

        // 1.2PIN块加密算法
        if (pinblock.length == 16) {
            // 输入pinblockFormat
            if (pinblockFormat == null) {
                logger.error(func + "failed! pinblockFormat cannot be NULL!\n" + inputPara);
                return SecErr.ErrCode.API_ERR_BUF_NULL;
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
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
                    return SecErr.ErrCode.API_ERR_BUF_NULL;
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
                    return SecErr.ErrCode.API_ERR_PIN_FORMAT;
                }
                break;
            case '4':
                // 输入accountNumber
                if (accountNumber == null) {
                    logger.error(func + "failed! accountNumber = 4, accountNumber cannot be NULL!\n" + inputPara);
                    return SecErr.ErrCode.API_ERR_BUF_NULL;
                }

                if (12 == accountNumber.length) {
                    System.arraycopy(accountNumber, 0, secbufin, offset, 12);
                    offset += 12;
                }
                else {
                    // 参数错误
                    logger.error(func + "failed! accountNumber.length = [" + accountNumber.length + "] is wrong!\n"
                                 + inputPara);
                    return SecErr.ErrCode.API_ERR_PIN_FORMAT;
                }
                break;
        }

        // 1.5HASH算法
        if (hashAlgorithm[0] != '1' && hashAlgorithm[0] != '2') {
            // 参数错误
            logger.error(func + "failed! hashAlgorithm = [" + str_hashAlgorithm + "] is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_DATA_INPUT;
        }
        secbufin[offset] = hashAlgorithm[0];
        offset += 1;

        // 1.6salt
        int iRandomLen = salt.length;
        if (iRandomLen <= 0 || iRandomLen > 256 || iRandomLen % 2 != 0) {
            // 参数错误
            logger.error(func + "failed! salt.length is wrong!\n" + inputPara);
            return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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


	/** 
	<h3>Generate PINPAD key</h3>
	Features: Imports a ZMK received from the host application encrypted under an RSA key and saves it \n
	<b>Parameters:</b>\n
	PrivateKeyLen   RSA private key length\n
	PrivateKey      RSA Private key                                                
	RsaMode         RSA mode                                 
	DataLen         ZMK key ciphertext length                                        
	InData          ZMK key ciphertext                                               
	KeyLen          Keys length: 1 single-length; 2 Double-length; 3 Three-length        
	nodeApp         Key ID App ID                                          
	nodeID          Node key ID                                            
	DesMode         Des mode: '1' requires an IV                                    
	iv              IV                                                         
	Outzmk          ZMK key information string to export (key + CKV) \n
	*/
	public int generatePINPADKey(byte[] PrivateKeyLen, byte[] PrivateKey, byte RsaMode, byte[] DataLen, byte[] InData, byte KeyLen, byte[] nodeApp, byte[] nodeID, byte DesMode, byte[] iv, byte[] OutZmk) throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
	
		int offset = 2 + ShareVar.HsmConf.headlen;
		int iRet = -1;
		int iCmdStart = offset;
		int keylen = 0;
		int datalen = 0;
		
	    String str_bPrivateKeyLen = getStrInPara(PrivateKeyLen);
	    String str_bPrivateKey = getStrInPara(PrivateKey);
	    String str_bInDataLen = getStrInPara(DataLen);
	    String str_bInData = getStrInPara(InData);
	    String str_nodeApp = getStrInPara(nodeApp);
	    String str_nodeID = getStrInPara(nodeID);
	    String str_iv = getStrInPara(iv);
	    
	    String func = "generatePINPADKey() ";
		String inputPara = "PrivateKeyLen = [" + str_bPrivateKeyLen + "], " + "PrivateKey = [" + str_bPrivateKey + "], " + "RsaMode = ["
		        + RsaMode + "], " + "DataLen = [" + str_bInDataLen + "], " + "InData = [" + str_bInData + "], " + "keyLen = ["
		        + KeyLen + "], " + "nodeApp = [" + str_nodeApp + "], " + "nodeID = [" + str_nodeID + "], " + "DesMode = ["
		        + DesMode + "], " + "iv = [" + str_iv + "]";
		
		logger.info ( func + "start! " + inputPara );


		if(PrivateKeyLen == null || PrivateKey == null || DataLen == null || InData == null || nodeApp == null || nodeID == null || OutZmk == null) {
			logger.error( func + "failed! input para cannot be NULL!\n" + inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		
		//HSM protocol header	
		secbufin[offset++] = 'G';
		secbufin[offset++] = 'S';
		secbufin[offset++] = RsaMode;		
		System.arraycopy("99".getBytes(), 0, secbufin, offset, 2);	//RSA key index (two)
		offset += 2;
		secbufin[offset++] = KeyLen;		//Key length flag
		secbufin[offset++] = DesMode;
	
		if(DesMode == '1') {
			if(iv == null) {
				logger.error( func + "failed! input iv para cannot be NULL!\n" + inputPara );
				return SecErr.ErrCode.API_ERR_DATA_LENGTH;
			}
			System.arraycopy(iv, 0, secbufin, offset, 16);
			offset += 16;
		}
		
		//Data Set
		System.arraycopy(PrivateKeyLen, 0, secbufin, offset, 4);    //Key length
		offset += 4;
		keylen = (PrivateKeyLen[0]-'0')*1000 + (PrivateKeyLen[1]-'0')*100 + (PrivateKeyLen[2]-'0')*10 + (PrivateKeyLen[3]-'0');
		System.arraycopy(PrivateKey, 0, secbufin, offset, keylen*2);   //RSA private key
		offset += keylen*2;
	
		System.arraycopy(DataLen, 0, secbufin, offset, 4);           //ZMK key length
		offset += 4;
		datalen = (DataLen[0]-'0')*1000 + (DataLen[1]-'0')*100 + (DataLen[2]-'0')*10 + (DataLen[3]-'0');
		System.arraycopy(InData, 0, secbufin, offset, datalen*2);    //ZMK key ciphertext
		offset += datalen*2;
		
		String strTmp = new String(secbufin).substring(iCmdStart).trim();
		logger.debug ( "secbufin = [" + strTmp + "]" );

		//	Send to HsmLink Execute
		iRet = this.hsmLink( secbufin , offset,  secbufout );	
		
		if(iRet < 0) {
			//If fail to return
			logger.error ( func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara );
			return (-iRet);
		} else {
			//If success to return
			strTmp = new String(secbufout).substring(iCmdStart).trim();
			logger.debug ( "secbufout = [" + strTmp + "]" );


			//* Determine whether the error code is correct *
			byte err1 = secbufout[iCmdStart+2];//error code		
			byte err2 = secbufout[iCmdStart+2+1];//error code		
			int err = ((DataConvert.char2Hex(err1)<<4)&0xf0)|(DataConvert.char2Hex(err2)&0x0f);
			
			//* If not, output the error message and exit *
			if(err != 0) {
				logger.error ( func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara );	
				return err;
			}
			offset = iCmdStart+4;
			
			byte[] ZmkByLmk = new byte[49];
			datalen = (KeyLen - '0')* 8 * 2;
			if(16 == datalen) {
				System.arraycopy(secbufout, offset, ZmkByLmk, 0, datalen);
				offset += datalen;
			} else {
				System.arraycopy(secbufout, offset, ZmkByLmk, 0, 1+datalen);
				offset += 1+datalen;
			}
			
			System.arraycopy(secbufout, offset, OutZmk, 0, datalen+16);
			offset += datalen+16;
			strTmp = new String(ZmkByLmk).trim();
			logger.info ( "ZmkByLmk = [" + strTmp + "], OutZmk = [" + new String(OutZmk).trim() + "]" );

			// Save the ZMK key
			byte tradetype = 0;
			byte keyType = '2';		// key
			byte winOpt = '0';
			byte[] ZmkCkv = new byte[16];
			System.arraycopy(OutZmk, datalen, ZmkCkv, 0, 16);
			iRet = saveKey_2(nodeApp, nodeID, keyType, KeyLen, ZmkByLmk, ZmkCkv, winOpt, tradetype);
			if(iRet != 0)
			{
				logger.error ( func + "saveKey() failed! hsm ErrorCode = [" + iRet + "]\n" + inputPara );
				return iRet;
			}
			logger.info ( func + "Succeed End!\n");
			return (0);
		}
	}
	
	/** 
	<h3>A6 input key</h3>
	Features: Translates a key encrypted under the ZMK to encryption under the LMK \n
	<b>Parameters:</b>\n
	inzmkkey  ZMK key \n
	KeyType   Key Type (3 characters) \n
	keybyzmk  Key encrypted under the ZMK \n
	outkeybylmk Key encrypted under the LMK (33 characters) \n
	outchk    Key check value (16 characters)
	*/
	
	public int CmdA6_inKey(byte[] inzmkkey,byte[] KeyType,byte[] keybyzmk,byte[] outkeybylmk,byte[] outchk) throws IOException {
		byte[] secbufin  = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen+2;
		int iRet = -1;
		int iCmdStart = offset;

		//	Display input parameters
		String str_inkey = getStrInPara(inzmkkey);
		String str_KeyType = getStrInPara(KeyType);
		String str_keybyzmk = getStrInPara(keybyzmk);
		String func = Thread.currentThread().getStackTrace()[2].getMethodName() + "() ";
		String inputPara = "inzmkkey = [" + str_inkey + "], " + "KeyType = [" + str_KeyType + "], "
		        + "keybyzmk = [" + str_keybyzmk + "]";
		logger.info ( func + "start! " + inputPara );
		
		
		if(inzmkkey == null || KeyType == null || keybyzmk == null) {
			logger.error( func + "failed! input para cannot be NULL!\n" + inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
				
		//Command Code
		secbufin[offset++] = 'A';
		secbufin[offset++] = '6';
		
		//Key Type
		System.arraycopy(KeyType,0,secbufin,offset,3);
		offset+=3;
		
		//ZMK Key Length Mark
		switch(inzmkkey.length)
		{
			case 16:    //Single
				secbufin[offset++] = 'Z';
				break;
			case 32:	//Double
				secbufin[offset++] = 'X';
				break;
			case 33:	//Key Scheme already included
				break;
			case 48:	//Triple
				secbufin[offset++] = 'Y';
				break;
			default:
				logger.error ( func + "failed! keybyzmk.length is wrong !\n" + inputPara );
				return -3;
		}
		
		//ZMK Encryption Key
		System.arraycopy(inzmkkey,0,secbufin,offset,inzmkkey.length);
		offset += inzmkkey.length;

		//Encrypted Key Length Mark
		switch(keybyzmk.length)
		{
			case 16:    //Single
				secbufin[offset++] = 'Z';
				break;
			case 32:	//Double
				secbufin[offset++] = 'X';
				break;
			case 33:	//Key Scheme already included
				break;
			case 48:	//Triple
				secbufin[offset++] = 'Y';
				break;
			default:
				logger.error ( func + "failed! keybyzmk.length is wrong !\n" + inputPara );
				return -3;
		}
		
		//Key encrypted under the ZMK
		System.arraycopy(keybyzmk,0,secbufin,offset,keybyzmk.length);
		offset+=keybyzmk.length;
		
		//	Key Scheme flag
		secbufin[offset++] = 'X';

		String strTmp = new String(secbufin).substring(iCmdStart).trim();
		logger.debug ( "secbufin [str] = [" + strTmp + "]" );

		//	Send to HsmLink Execuation
		iRet = this.hsmLink( secbufin , offset,  secbufout );

		if(iRet < 0) {
			//If fail to return
			logger.error ( func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara );
			return (-iRet);
		} else {
			//If success to return
			strTmp = new String(secbufout).substring(iCmdStart).trim();
			logger.debug ( "secbufout [str] = [" + strTmp + "]" );

			//* Determine whether the error code is correct *
			byte err1 = secbufout[iCmdStart+2];//error code		
			byte err2 = secbufout[iCmdStart+2+1];//error code		
			byte[] errcode = new byte[2];
			errcode[0] = err1;
			errcode[1] = err2;
			int err = ((DataConvert.char2Hex(err1)<<4)&0xf0)|(DataConvert.char2Hex(err2)&0x0f);
		
			//* If not, output the error message and exit *
			if(err != 0) {
				logger.error ( func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara );
				return err;
			}
		}
		offset = iCmdStart+4;
		
		System.arraycopy(secbufout,offset,outkeybylmk,0,33);
		offset += 33;
		System.arraycopy(secbufout,offset,outchk,0,16);
		
		logger.info( "key by lmk = [" + new String(outkeybylmk).trim() + "]" );
		logger.info( func + "Succeed End!");
		return (0);
	}
	
	/** 
	<h3>A8 input key</h3>
	Features: Translates a key encrypted under the LMK to encryption under the specified ZMK \n
	<b>Parameters:</b>\n
	inzmkkey  ZMK key \n
	KeyType 	Key Type (3 characters) \n
	keybylmk  LMK encrypted  key \n
	outkeybylmk Output key (33 characters) \n
	outchk     	Key check value (16 characters)
	*/
	public int CmdA8_inKey(byte[] inzmkkey,byte[] KeyType,byte[] keybylmk,byte[] outkeybylmk,byte[] outchk) throws IOException {
		byte[] secbufin  = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen+2;
		int iRet = -1;
		int iCmdStart = offset;

		//	Display input parameters
		String str_inkey = getStrInPara(inzmkkey);
		String str_KeyType = getStrInPara(KeyType);
		String str_keybylmk = getStrInPara(keybylmk);
		String func = Thread.currentThread().getStackTrace()[2].getMethodName() + "() ";
		String inputPara = "inzmkkey = [" + str_inkey + "], " + "KeyType = [" + str_KeyType + "], "
		        + "keybylmk = [" + str_keybylmk + "]";
		logger.info ( func + "start! " + inputPara );


		if(inzmkkey == null || KeyType == null || keybylmk == null) {
			logger.error( func + "failed! input para cannot be NULL!\n" + inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
				
		
		//Command Code
		secbufin[offset++] = 'A';
		secbufin[offset++] = '8';
		
		//Key Type
		System.arraycopy(KeyType, 0, secbufin, offset, 3);
		offset+=3;
		
		//ZMK Key Length Mark
		switch(inzmkkey.length)
		{
			case 16:    // Single
				secbufin[offset++] = 'Z';
				break;
			case 32:	// Double
				secbufin[offset++] = 'X';
				break;
			case 33:	// Key Scheme already included
				break;
			case 48:	// Triple
				secbufin[offset++] = 'Y';
				break;
			default:
				logger.error ( func + "failed! keybyzmk.length is wrong !\n" + inputPara );
				return -3;
		}
		
		//ZMK Encryption Key
		System.arraycopy(inzmkkey,0,secbufin,offset,inzmkkey.length);
		offset += inzmkkey.length;

		//Encrypted Key Length Mark
		switch(keybylmk.length)
		{
			case 16:    // Single
				secbufin[offset++] = 'Z';
				break;
			case 32:	// Double
				secbufin[offset++] = 'X';
				break;
			case 33:	// Key Scheme already included
				break;
			case 48:	// Triple
				secbufin[offset++] = 'Y';
				break;
			default:
				logger.error ( func + "failed! keybyzmk.length is wrong !\n" + inputPara );
				return -3;
		}
		
		//Key encrypted under the LMK
		System.arraycopy(keybylmk,0,secbufin,offset,keybylmk.length);
		offset+=keybylmk.length;
		 
		//Key Scheme flag
		secbufin[offset++] = 'X';

		String strTmp = new String(secbufin).substring(iCmdStart).trim();
		logger.debug ( "secbufin [str] = [" + strTmp + "]" );

		//	Send to HsmLink Execuation
		iRet = this.hsmLink( secbufin , offset,  secbufout );
	
		if(iRet < 0) {
			//If fail to return
			logger.error ( func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara );
			return (-iRet);
		} else {
			//If success to return
			strTmp = new String(secbufout).substring(iCmdStart).trim();
			logger.debug ( "secbufout [str] = [" + strTmp + "]" );
		
			//* Determine whether the error code is correct *
			byte err1 = secbufout[iCmdStart+2];//error code		
			byte err2 = secbufout[iCmdStart+2+1];//error code		
			byte[] errcode = new byte[2];
			errcode[0] = err1;
			errcode[1] = err2;
			int err = ((DataConvert.char2Hex(err1)<<4)&0xf0)|(DataConvert.char2Hex(err2)&0x0f);
		
			//* If not, output the error message and exit *
			if(err != 0) {
				logger.error ( func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara );
				return err;
			}
		}
		offset = iCmdStart+4;
		
		System.arraycopy(secbufout,offset,outkeybylmk,0,33);
		offset += 33;
		System.arraycopy(secbufout,offset,outchk,0,16);
		
		logger.info( "key by lmk = [" + new String(outkeybylmk).trim() + "]" );
		logger.info( func + "Succeed End!");
		return (0);
	}
	
	/** 
	<h3>A8 input key with stored KEK</h3>
	Features: Same as A8, with the key taken from the stored key token of the given node \n
	<b>Parameters:</b>\n
	inzmkkey  ZMK key \n
	KeyType 	Key Type (3 characters) \n
	kekappid  KEK App ID \n 
	keknodeid KEK node ID \n
	outkeybylmk Output key (33 characters) \n
	outchk    Key check value (16 characters)
	*/
	public int CmdA8_node(byte[] inzmkkey,byte[] KeyType,byte[] kekappid,byte[] keknodeid,byte[] outkeybylmk,byte[] outchk) throws IOException {
		byte[] secbufin  = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen+2;
		int iRet = -1;
		int iCmdStart = offset;

		//	Display input parameters
		String str_inkey = getStrInPara(inzmkkey);
		String str_KeyType = getStrInPara(KeyType);
		String str_appid = getStrInPara(kekappid);
		String str_keyid = getStrInPara(keknodeid);
		String func = Thread.currentThread().getStackTrace()[2].getMethodName() + "() ";
		String inputPara = "inzmkkey = [" + str_inkey + "], " + "KeyType = [" + str_KeyType + "], "
		        + "appid = [" + str_appid + "], " + "nodeid = [" + str_keyid + "]";
		logger.info ( func + "start! " + inputPara );
		

		if(inzmkkey == null || KeyType == null || kekappid == null || keknodeid == null) {
			logger.error( func + "failed! input para cannot be NULL!\n" + inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		
		//Command Code
		secbufin[offset++] = 'A';
		secbufin[offset++] = '8';
		
		//Key Type
		System.arraycopy(KeyType,0,secbufin,offset,3);
		offset+=3;
		
		//Separator
		secbufin[offset++] = 0;
		//Key-token
		
		byte tradeType = 35;
		byte[] keytoken = new byte[112];
		iRet = readKeyToken(kekappid, keknodeid, (byte)'2', tradeType, keytoken);

		if(iRet != 0) {
			return iRet;
		}

		byte[] strkeytoken = new byte[224];
		iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
		if(iRet != 0)
		{
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
		offset+=224;
		
		//ZMK Key Length Mark
		switch(inzmkkey.length)
		{
			case 16:    // Single
				secbufin[offset++] = 'Z';
				break;
			case 32:	// Double
				secbufin[offset++] = 'X';
				break;
			case 33:	// Key Scheme already included
				break;
			case 48:	// Triple
				secbufin[offset++] = 'Y';
				break;
			default:
				logger.error ( func + "failed! keybyzmk.length is wrong !\n" + inputPara );
				return -3;
		}
		
		//ZMK Encryption Key
		System.arraycopy(inzmkkey,0,secbufin,offset,inzmkkey.length);
		offset += inzmkkey.length;

		//Key Scheme flag
		secbufin[offset++] = 'X';

		String strTmp = new String(secbufin).substring(iCmdStart).trim();
		logger.debug ( "secbufin [str] = [" + strTmp + "]" );

		//	Send to HsmLink Execuation
		iRet = this.hsmLink( secbufin , offset,  secbufout );

		if(iRet < 0) {
			//If fail to return
			logger.error ( func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara );
			return (-iRet);
		} else {
			//If success to return
			strTmp = new String(secbufout).substring(iCmdStart).trim();
			logger.debug ( "secbufout [str] = [" + strTmp + "]" );
		
			//* Determine whether the error code is correct *
			byte err1 = secbufout[iCmdStart+2];//error code		
			byte err2 = secbufout[iCmdStart+2+1];//error code		
			byte[] errcode = new byte[2];
			errcode[0] = err1;
			errcode[1] = err2;
			int err = ((DataConvert.char2Hex(err1)<<4)&0xf0)|(DataConvert.char2Hex(err2)&0x0f);
		
			//* If not, output the error message and exit *
			if(err != 0) {
				logger.error ( func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara );
				return err;
			}
		}
		offset = iCmdStart+4;
		
		System.arraycopy(secbufout,offset,outkeybylmk,0,33);
		offset += 33;
		System.arraycopy(secbufout,offset,outchk,0,16);
		
		logger.info( "key by lmk = [" + new String(outkeybylmk).trim() + "]" );
		logger.info( func + "Succeed End!");
		return (0);
	}
	
	
	/** 
	<h3>RI Instruction </h3>
	<b>Parameters:</b>\n
	NodeApp			TOKEN Key ID App ID \n
	NodeID 			TOKEN Key ID node key ID \n
	KeyFlag 		Key flag \n
	KeyData		Key data \n	
	OutKeyType	Out-going key type \n
	OutKeyScheme		Out-going LMK Encryption type \n
	OutKey			Out-going key \n
	OutKeyCheck		Out-going key check value \n
	*/	
	public int RI_token(byte[] NodeApp, byte[] NodeID, byte KeyFlag, byte[] KeyData, byte[] OutKeyType, byte OutKeyScheme, byte[] OutKey, byte[] OutKeyCheck) throws IOException {
		byte[] secbufin  = new byte[16000];
		byte[] secbufout = new byte[16000];
		int offset = ShareVar.HsmConf.headlen+2;
		int iRet = -1;
		int iCmdStart = offset;

		byte[] keybylmk = new byte[33];
		byte[] keybylmkchk = new byte[16];
		
		//	Display input parameters
		String str_KekNodeAp    = getStrInPara(NodeApp);
		String str_KekNodeID = getStrInPara(NodeID);
		String str_KeyData   = getStrInPara(KeyData);
		String str_OutKeyType	 = getStrInPara(OutKeyType);
		String func = Thread.currentThread().getStackTrace()[2].getMethodName() + "() ";
		String inputPara = "nodeApp = [" + str_KekNodeAp + "], " + "nodeID = [" + str_KekNodeID + "], "
		        + "KeyData = [" + str_KeyData + "], " + "OutKeyType = [" + str_OutKeyType + "]";
		logger.info(func + "start! " + inputPara);

		
		if(NodeApp == null || NodeID == null || KeyData == null || OutKeyType == null)  
		{
			logger.error( func + "failed! input para cannot be NULL!\n" + inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		
		
		//Command Code
		secbufin[offset++] = 'R';
		secbufin[offset++] = 'I';
		//Key flag
		secbufin[offset++] = KeyFlag;
		//Algorithm flag and modulus
		System.arraycopy("00A".getBytes(), 0, secbufin, offset, 3);
		offset += 3;
		//Separator
		secbufin[offset++] = 0;
		
		//Read the stored key token of the node
		byte tradeType = 35;
		byte[] keytoken = new byte[112];
		iRet = readKeyToken(NodeApp, NodeID, (byte)'E', tradeType, keytoken);
		if(0 != iRet)
		{
			return iRet;
		}
		//The key token is converted from binary to double-length ASCII
		byte[] strkeytoken = new byte[224];
		iRet = DataConvert.hex2Str(keytoken, 112, strkeytoken);
		if(0 != iRet)
		{
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		//Key token (ASCII)
		System.arraycopy(strkeytoken, 0, secbufin, offset, 224);
		offset += 224;
		
		//Flag
		secbufin[offset++] = '1';
		//Key data 
		System.arraycopy(KeyData, 0, secbufin, offset, KeyData.length);
		offset += KeyData.length;
		//Out   Export key type
		System.arraycopy(OutKeyType, 0, secbufin, offset, OutKeyType.length);
		offset += OutKeyType.length;
		//LMK Encryption Type
		secbufin[offset++] = 'X';
		
		String strTmp = new String(secbufin).substring(iCmdStart).trim();
		logger.debug ( "secbufin [str] = [" + strTmp + "]" );

		//	Send to HsmLink Execuation
		iRet = this.hsmLink( secbufin , offset,  secbufout );

		if(iRet < 0) {
			//If fail to return
			logger.error ( func + "failed! ErrorCode = [" + (-iRet) + "]\n" + inputPara );
			return (-iRet);
		} else {
			//If success to return
			strTmp = new String(secbufout).substring(iCmdStart).trim();
			logger.debug ( "secbufout [str] = [" + strTmp + "]" );
		
			//* Determine whether the error code is correct *
			byte err1 = secbufout[iCmdStart+2];//error code		
			byte err2 = secbufout[iCmdStart+2+1];//error code		
			int err = ((DataConvert.char2Hex(err1)<<4)&0xf0)|(DataConvert.char2Hex(err2)&0x0f);
		
			//* If not, output the error message and exit *
			if(err != 0) {
				logger.error ( func + "failed! hsm ErrorCode = [" + err + "]\n" + inputPara );
				return err;
			}
		}
	
		offset = iCmdStart+4;
		//Out key data
		System.arraycopy(secbufout, offset, OutKey, 0, 33);
		offset += 33;
		//Out key check value
		System.arraycopy(secbufout, offset, OutKeyCheck, 0, 16);
		offset += 16;

		logger.info( "OutKey = [" + new String(OutKey).trim() + "]" );
		logger.info( func + "Succeed End!");
		return (0);
	}

	public int CmdA6_token(byte[] nodeApp, byte[] nodeID, byte[] keyType,
			byte[] keyinzmk, byte[] outkeyinlmk, byte[] outchk)
			throws IOException {
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int count1 = 0;
		int headlen = ShareVar.HsmConf.headlen;
		int ipos = headlen + 2;
		int ret = -1;
		int cmdstart = ipos;	

		String str_NodeApp = getStrInPara(nodeApp);
		String str_NodeID = getStrInPara(nodeID);
		String str_KeyType = getStrInPara(keyType);
		String str_keybyzmk = getStrInPara(keyinzmk);
		String fn = Thread.currentThread().getStackTrace()[2].getMethodName()+"() ";
		String inputPara = "nodeApp = ["+str_NodeApp+"], "
							+"NodeID = ["+str_NodeID+"], "
							+"KeyType = ["+str_KeyType+"], "
							+"keybyzmk = ["+str_keybyzmk+"]";
		logger.info(fn+"start! "+inputPara);
		if ((nodeApp == null) || (nodeID == null) || (keyType == null) ||( keyinzmk == null)) {
			logger.error(fn + "failed! input para cannot be NULL!\n"+ inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		// cmd
		secbufin[ipos++] = 'A';
		secbufin[ipos++] = '6';
		// algorithm flag
		System.arraycopy(keyType, 0, secbufin, ipos, 3);
		ipos += 3;// keyType
		secbufin[ipos++] = 0;// split

		// read key token
		byte keyflag = '2';// zmk
		byte[] token3des = new byte[112];// key token
		byte trantype = '#';
		ret = readKeyToken(nodeApp, nodeID, keyflag, trantype, token3des);
		if (ret != 0) {
			return ret;
		}
		byte[] strkeytoken = new byte[224];
		ret = DataConvert.hex2Str(token3des, 112, strkeytoken);
		if (ret != 0) {
			return SecErr.ErrCode.API_ERR_STR_HEX;
		}
		System.arraycopy(strkeytoken, 0, secbufin, ipos, 224);
		ipos += 224;

		// key zmk
		switch (keyinzmk.length) {
		case 16:
			secbufin[ipos++] = 'Z';//8byte
			break;
		case 32:
			secbufin[ipos++] = 'X';//16byte
			break;
		case 48:
			secbufin[ipos++] = 'Y';//24byte
			break;
		default:
			logger.error(fn + "failed! keybyzmk.length is wrong !\n"+ inputPara );
			return -3;
		}
		// keyLenFlag Spec
		System.arraycopy(keyinzmk, 0, secbufin, ipos, keyinzmk.length);
		ipos += keyinzmk.length;
		// output keyflag
		secbufin[ipos++] = 'X';
		String stobuf = new String(secbufin).substring(cmdstart).trim();
		logger.debug("secbufin [str] = ["+stobuf+"]");
		
		ret = hsmLink(secbufin, ipos, secbufout);
		if (ret < 0) {
			logger.error(fn + "failed! ErrorCode = ["+(-ret)+"]\n"+inputPara);
			return (-ret);
		} else {
			stobuf = new String(secbufout).substring(cmdstart).trim();
			logger.debug("secbufout [str] = ["+stobuf+"]");
		}
		byte errcode[] = new byte[2];
		// error code
		errcode[0] = secbufout[cmdstart + 2];
		errcode[1] = secbufout[cmdstart + 2 + 1];
		int err = (DataConvert.char2Hex(errcode[0]) << 4) & 0xF0;
		err |= DataConvert.char2Hex(errcode[1]) & 0X0F;
		if (0 != err) {
			logger.error(fn + "failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		} else {
			count1 = cmdstart + 4;
			System.arraycopy(secbufout, count1, outkeyinlmk, 0, 33);
			count1 += 33;
			System.arraycopy(secbufout, count1, outchk, 0, 16);

			logger.info("key by lmk = ["+(new String(outkeyinlmk)).trim()+"]");
			logger.info(fn+"Succeed End!");
			return 0;
		}
	}
	
	public int GetDvsKey(byte[] KekNodeApp, byte[] KekNodeID,byte KeyFlag, byte[] KmcByKek,byte[] KeyData, byte[] OutKeyType, byte OutKeyScheme, byte[] OutKey, byte[] OutKeyCheck) throws IOException
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int count1 = 0;
		int headlen = ShareVar.HsmConf.headlen;
		int ipos = headlen + 2;
		int ret = -1;
		int cmdstart = ipos;	
		byte[] keyinlmk=new byte[33];
		byte[] chkinlmk= new byte[16];
		String str_KekNodeAp = getStrInPara(KekNodeApp);
		String str_KekNodeID = getStrInPara(KekNodeID);
		String str_KmcByKek = getStrInPara(KmcByKek);
		String str_KeyData = getStrInPara(KeyData);
		String str_OutKeyType = getStrInPara(OutKeyType);
		String fn = Thread.currentThread().getStackTrace()[2].getMethodName()+"() ";
		String inputPara = "nodeApp = ["+str_KekNodeAp+"], "
							+"nodeID = ["+str_KekNodeID+"], "
							+"KmcByKek = ["+str_KmcByKek+"], "
							+"KeyData = ["+str_KeyData+"], "
							+"OutKeyType = ["+str_OutKeyType+"]";
		logger.info(fn+"start! "+inputPara);
		if ((KekNodeApp == null) || (KekNodeApp == null) || (KmcByKek == null) || (KeyData == null)|| (OutKeyType == null)) {
			logger.error(fn + "failed! input para cannot be NULL!\n"+ inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		ret = CmdA6_token(KekNodeApp,KekNodeID,"00A".getBytes(),KmcByKek,keyinlmk,chkinlmk);
		if(ret!=0)
		{
			logger.error(fn + "failed! CmdA6_token() failed!\n    "+ inputPara );
			return ret;
		}
		// cmd
		secbufin[ipos++] = 'R';
		secbufin[ipos++] = 'I';
		// algorithm flag
		secbufin[ipos++] = KeyFlag;
		System.arraycopy("00A".getBytes(), 0, secbufin, ipos, 3);
		ipos += 3;
		System.arraycopy(keyinlmk, 0, secbufin, ipos, keyinlmk.length);
		ipos += keyinlmk.length;
		secbufin[ipos++] = '1';
		// KeyFlag Spec
		System.arraycopy(KeyData, 0, secbufin, ipos, KeyData.length);
		ipos += KeyData.length;
		System.arraycopy(OutKeyType, 0, secbufin, ipos, OutKeyType.length);
		ipos += OutKeyType.length;
		// output keyflag
		secbufin[ipos++] = 'X';
		String stobuf = new String(secbufin).substring(cmdstart).trim();
		logger.debug("secbufin [str] = ["+stobuf+"]");
		
		ret = hsmLink(secbufin, ipos, secbufout);
		if (ret < 0) {
			logger.error(fn + "failed! ErrorCode = ["+(-ret)+"]\n"+inputPara);
			return (-ret);
		} else {
			stobuf = new String(secbufout).substring(cmdstart).trim();
			logger.debug("secbufout [str] = ["+stobuf+"]");
		}
		byte errcode[] = new byte[2];
		// error code
		errcode[0] = secbufout[cmdstart + 2];
		errcode[1] = secbufout[cmdstart + 2 + 1];
		int err = (DataConvert.char2Hex(errcode[0]) << 4) & 0xF0;
		err |= DataConvert.char2Hex(errcode[1]) & 0X0F;
		if (0 != err) {
			logger.error(fn + "failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		} else {
			count1 = cmdstart + 4;
			System.arraycopy(secbufout, count1, OutKey, 0, 33);
			count1 += 33;
			System.arraycopy(secbufout, count1, OutKeyCheck, 0, 16);
			count1 += 16;
			logger.info("OutKey = [" + (new String(OutKey)).trim()+"]");
			logger.info(fn+"Succeed End!");
			return 0;
		}
	}
	
	
	public int GenSessionKey(byte[] KeyType, byte[] InKey,byte Flag, byte[] SessionData, byte[] IV, byte[] OutKeyType, byte[] OutKey, byte[] OutKeyCheck) throws IOException
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int count1 = 0;
		int headlen = ShareVar.HsmConf.headlen;
		int ipos = headlen + 2;
		int ret = -1;
		int cmdstart = ipos;	
		byte[] keyinlmk=new byte[33];
		byte[] chkinlmk= new byte[16];
		String str_KeyType = getStrInPara(KeyType);
		String str_InKey_Type = getStrInPara(InKey);
		String str_SessionData = getStrInPara(SessionData);
		String str_IV = getStrInPara(IV);
		String str_OutKeyType = getStrInPara(OutKeyType);
		String fn = Thread.currentThread().getStackTrace()[2].getMethodName()+"() ";
		String inputPara = "KeyType = ["+str_KeyType+"], "
							+"InKey  = ["+str_InKey_Type+"], "
							+"SessionData = ["+str_SessionData+"], "
							+"IV = ["+str_IV+"], "
							+"OutKeyType = ["+str_OutKeyType+"]";
		logger.info(fn+"start! "+inputPara);
		if ((KeyType == null) || (InKey == null) || (SessionData == null) || (IV == null) || (OutKeyType == null)) {
			logger.error(fn + "failed! input para cannot be NULL!\n"+ inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		// cmd
		secbufin[ipos++] = 'R';
		secbufin[ipos++] = 'M';
		// algorithm flag
		System.arraycopy(KeyType, 0, secbufin, ipos, 3);
		ipos += 3;// key type
		System.arraycopy(InKey, 0, secbufin, ipos, 33);
		ipos += 33;// key
		secbufin[ipos++] = '2';
		// KeyFlag Spec
		System.arraycopy(SessionData, 0, secbufin, ipos, 32);
		ipos += 32;// session data
		System.arraycopy(IV, 0, secbufin, ipos, 16);
		ipos += 16;// IV
		System.arraycopy(OutKeyType, 0, secbufin, ipos, OutKeyType.length);
		ipos += OutKeyType.length;
		String stobuf = new String(secbufin).substring(cmdstart).trim();
		logger.debug("secbufin [str] = ["+stobuf+"]");
		
		ret = hsmLink(secbufin, ipos, secbufout);
		if (ret < 0) {
			logger.error(fn + "failed! ErrorCode = ["+(-ret)+"]\n"+inputPara);
			return (-ret);
		} else {
			stobuf = new String(secbufout).substring(cmdstart).trim();
			logger.debug("secbufout [str] = ["+stobuf+"]");
		}
		byte errcode[] = new byte[2];
		// error code
		errcode[0] = secbufout[cmdstart + 2];
		errcode[1] = secbufout[cmdstart + 2 + 1];
		int err = (DataConvert.char2Hex(errcode[0]) << 4) & 0xF0;
		err |= DataConvert.char2Hex(errcode[1]) & 0X0F;
		if (0 != err) {
			logger.error(fn + "failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		} else {
			count1 = cmdstart + 4;
			System.arraycopy(secbufout, count1, OutKey, 0, 33);
			count1 += 33;
			System.arraycopy(secbufout, count1, OutKeyCheck, 0, 16);
			count1 += 16;
			logger.info("OutKey = [" + (new String(OutKey)).trim()+"]");
			logger.info(fn+"Succeed End!");
			return 0;
		}
	}
		
	public int transdncdata(byte[] DecKeyType, byte[] DecKey,byte DecFlag, byte[] DecIV, byte[] EncKeyType, byte[] EncKey, byte EncFlag, byte[] EncIV, byte[] DataLen, byte[] Data, byte[] OutDataLen, byte[] OutData) throws IOException
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int count1 = 0;
		int headlen = ShareVar.HsmConf.headlen;
		int ipos = headlen + 2;
		int ret = -1;
		int cmdstart = ipos;	
		int len = 0;
		String str_DecKeyType = getStrInPara(DecKeyType);
		String str_DecKey = getStrInPara(DecKey);
		String str_DecIV = getStrInPara(DecIV);
		String str_EncKeyType = getStrInPara(EncKeyType);
		String str_EncKey = getStrInPara(EncKey);
		String str_EncIV = getStrInPara(EncIV);
		String str_DataLen = getStrInPara(DataLen);
		String str_Data = getStrInPara(Data);
		String fn = Thread.currentThread().getStackTrace()[2].getMethodName()+"() ";
		String inputPara = "DecKeyType = ["+str_DecKeyType+"], "
							+"DecKey  = ["+str_DecKey+"], "
							+"DecIV = ["+str_DecIV+"], "
							+"EncKeyType = ["+str_EncKeyType+"], "
							+"EncKey = ["+str_EncKey+"], "
							+"EncIV = ["+str_EncIV+"], "
							+"DataLen = ["+str_DataLen+"], "
							+"Data = ["+str_Data+"]";
		logger.info(fn+"start! "+inputPara);
		if ((DecKeyType == null) || (DecKey == null) || (DecIV == null) || (EncKeyType == null)|| (EncKey == null)|| (EncIV == null)|| (DataLen == null)|| (Data == null)) {
			logger.error(fn + "failed! input para cannot be NULL!\n"+ inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		// cmd
		secbufin[ipos++] = 'V';
		secbufin[ipos++] = 'S';
		// algorithm flag
		System.arraycopy(DecKeyType, 0, secbufin, ipos, 3);
		ipos += 3;// decrypt key type
		System.arraycopy(DecKey, 0, secbufin, ipos, 33);
		ipos += 33;// decrypt key
		secbufin[ipos++] = DecFlag;
		// KeyFlag Spec
		if('1' ==DecFlag)
		{
			System.arraycopy(DecIV, 0, secbufin, ipos,16);
			ipos += 16;
		}
		
		System.arraycopy(EncKeyType, 0, secbufin, ipos, 3);
		ipos += 3;// encrypt key type
		System.arraycopy(EncKey, 0, secbufin, ipos, 33);
		ipos += 33;// encrypt key
		secbufin[ipos++] = EncFlag;
		if('1' ==EncFlag)
		{
			System.arraycopy(EncIV, 0, secbufin, ipos,16);
			ipos += 16;
		}
		
		System.arraycopy(DataLen, 0, secbufin, ipos, 4);
		ipos += 4;
		len = (DataLen[0]-'0')*1000+(DataLen[1]-'0')*100+(DataLen[2]-'0')*10+(DataLen[3]-'0');
		System.arraycopy(Data, 0, secbufin, ipos, len*2);
		ipos += len*2;
		String stobuf = new String(secbufin).substring(cmdstart).trim();
		logger.debug("secbufin [str] = ["+stobuf+"]");
		ret = hsmLink(secbufin, ipos, secbufout);
		if (ret < 0) {
			logger.error(fn + "failed! ErrorCode = ["+(-ret)+"]\n"+inputPara);
			return (-ret);
		} else {
			stobuf = new String(secbufout).substring(cmdstart).trim();
			logger.debug("secbufout [str] = ["+stobuf+"]");
		}
		byte errcode[] = new byte[2];
		// error code
		errcode[0] = secbufout[cmdstart + 2];
		errcode[1] = secbufout[cmdstart + 2 + 1];
		int err = (DataConvert.char2Hex(errcode[0]) << 4) & 0xF0;
		err |= DataConvert.char2Hex(errcode[1]) & 0X0F;
		if (0 != err) {
			logger.error(fn + "failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		} else {
			count1 = cmdstart + 4;
			System.arraycopy(secbufout, count1, OutDataLen, 0, 4);
			count1 += 4;
			len = (OutDataLen[0]-'0')*1000+(OutDataLen[1]-'0')*100+(OutDataLen[2]-'0')*10+(OutDataLen[3]-'0');
			System.arraycopy(secbufout, count1, OutData, 0, len*2);
			logger.info("OutData = [" + (new String(OutData)).trim()+"]");
			logger.info(fn+"Succeed End!");
			return 0;
		}
	}
	
	public int GenMAC(byte[] MacKeyType, byte[] MacKey,byte MacFlag, byte[] MacIV, byte BlockFlag, byte[] MacDataLen, byte[] MacData, byte[] Mac) throws IOException
	{
		byte[] secbufin = new byte[16000];
		byte[] secbufout = new byte[16000];
		int count1 = 0;
		int headlen = ShareVar.HsmConf.headlen;
		int ipos = headlen + 2;
		int ret = -1;
		int cmdstart = ipos;	
		int len = 0;
		String str_MacKeyType = getStrInPara(MacKeyType);
		String str_MacKey = getStrInPara(MacKey);
		String str_MacIV = getStrInPara(MacIV);
		String str_MacDataLen = getStrInPara(MacDataLen);
		String str_MacData = getStrInPara(MacData);
		String fn = Thread.currentThread().getStackTrace()[2].getMethodName()+"() ";
		String inputPara = "MacKeyType = ["+str_MacKeyType+"], "
							+"MacKey  = ["+str_MacKey+"], "
							+"MacIV = ["+str_MacIV+"], "
							+"MacDataLen = ["+str_MacDataLen+"], "
							+"MacData = ["+str_MacData+"]";
		logger.info(fn+"start! "+inputPara);
		if ((MacKeyType == null) || (MacKey == null) || (MacIV == null) || (MacDataLen == null)|| (MacData == null)) {
			logger.error(fn + "failed! input para cannot be NULL!\n"+ inputPara );
			return SecErr.ErrCode.API_ERR_BUF_NULL;
		}
		// cmd
		secbufin[ipos++] = 'R';
		secbufin[ipos++] = 'K';
		// algorithm flag
		System.arraycopy(MacKeyType, 0, secbufin, ipos, 3);
		ipos += 3;// key type
		System.arraycopy(MacKey, 0, secbufin, ipos, 33);
		ipos += 33;// key
		secbufin[ipos++] = '0';
		// KeyFlag Spec
		secbufin[ipos++] = MacFlag;
		
		System.arraycopy(MacIV, 0, secbufin, ipos, 16);
		ipos += 16;// IV
		secbufin[ipos++] = BlockFlag;
		System.arraycopy(MacDataLen, 0, secbufin, ipos, 4);
		ipos += 4;
		len = (MacDataLen[0]-'0')*1000+(MacDataLen[1]-'0')*100+(MacDataLen[2]-'0')*10+(MacDataLen[3]-'0');
		System.arraycopy(MacData, 0, secbufin, ipos, len*2);
		ipos += len*2;
		String stobuf = new String(secbufin).substring(cmdstart).trim();
		logger.debug("secbufin [str] = ["+stobuf+"]");
		
		ret = hsmLink(secbufin, ipos, secbufout);
		if (ret < 0) {
			logger.error(fn + "failed! ErrorCode = ["+(-ret)+"]\n"+inputPara);
			return (-ret);
		}else {
			stobuf = new String(secbufout).substring(cmdstart).trim();
			logger.debug("secbufout [str] = ["+stobuf+"]");
		}
		byte errcode[] = new byte[2];
		// error code
		errcode[0] = secbufout[cmdstart + 2];
		errcode[1] = secbufout[cmdstart + 2 + 1];
		int err = (DataConvert.char2Hex(errcode[0]) << 4) & 0xF0;
		err |= DataConvert.char2Hex(errcode[1]) & 0X0F;
		if (0 != err) {
			logger.error(fn + "failed! hsm ErrorCode = ["+err+"]\n"+inputPara);
			return err;
		} else {
			count1 = cmdstart + 4;
			System.arraycopy(secbufout, count1, Mac, 0, 16);
			logger.info("Mac = [" + (new String(Mac)).trim()+"]");
			logger.info(fn+"Succeed End!");
		}
		return 0;
	}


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
	    	return SecErr.ErrCode.API_ERR_DATA_INPUT;
	    }
		
		// 判断加解密标志是否正确
		if( encOpt != '0' && encOpt != '1' )
		{
			logger.error(
				"cryptData() failed! encOpt is wrong!"+"\n"+inputPara);
			return SecErr.ErrCode.API_ERR_ENC_FLAG;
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
			return SecErr.ErrCode.API_ERR_DATA_LENGTH;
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
		String keyLMK = "X7D6E2A90C3B41F58E6A0D2C7953B8F14";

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
