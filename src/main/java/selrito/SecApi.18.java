package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
	static Logger logger = Logger.getLogger(SecApi.class.getName());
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
			return 2321;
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
			return 2326;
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
			return 2321;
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
			return 2321;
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
			return 2321;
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
			return 2321;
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
}
