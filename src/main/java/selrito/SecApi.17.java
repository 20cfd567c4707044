package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <h3>HSM interface functions</h3>
*/

public class SecApi
{
	static Logger logger = Logger.getLogger(SecApi.class.getName());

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
			return 2321;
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
				return 2402;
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
			return 2321;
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
			return 2321;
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
			return 2321;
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
			return 2326;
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
			return 2321;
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
			return 2326;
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
}
