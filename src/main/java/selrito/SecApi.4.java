package selrito;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SecApi {
    static Logger logger = Logger.getLogger(SecApi.class.getName());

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
    		return 2321;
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
			return 2326;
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
			return 2337;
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
			return 2326;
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
			return 2337;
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
    		return 2321;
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
			return 2326;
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
			return 2326;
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
}
