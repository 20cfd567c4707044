package selrito;
import java.io.IOException;

import org.apache.log4j.Logger;

//-------------------------------------------------------------------------------

@SuppressWarnings("all")

public class SecApi
{
	static Logger logger=Logger.getLogger(SecApi.class.getName());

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
			return 2337;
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
			return 2321;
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
			return 2326;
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
			return 2326;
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
			return 2321;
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
			return 2326;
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
			return 2326;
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

		switch (ifmt)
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

		switch(ofmt)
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
}
//-------------------------------------------------------------------------------
