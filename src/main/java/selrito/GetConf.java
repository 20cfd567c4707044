/*
 * Loads HSM connection settings from a properties file into the static fields of ShareVar.HsmConf,
 * which the three constructors fill in the same way and differ only in where the file comes from.
 * Construction works only by side effect: the new object holds no state, and each successful call
 * overwrites the shared settings. On any failure the constructors set port to 0 and throw
 * IllegalStateException. SwitchMainAndBackIP then swaps the main and backup addresses, updating
 * the shared settings, the given socket and the file at confFilePath.
 */
package selrito;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GetConf {

	static Logger logger = Logger.getLogger(SecApi.class.getName());

	/**
	 * Relative path read and rewritten only by SwitchMainAndBackIP; the constructors take their
	 * path from an argument or the environment.
	 */
	public static String confFilePath = "hsmapi.conf";
	/**
	 * Reads settings from a file path. The keys PORT, TIMEOUT, ERRLV, HEADLEN and TAILLEN must
	 * hold integers; a missing key makes Integer.parseInt throw NumberFormatException.
	 */
	public GetConf(String sFile) {
		InputStream inputStream = null;

		try {
			logger.debug("GetConf() start! " + "sFile = [" + sFile+"]");

			inputStream = new FileInputStream(sFile);

			Properties pr = new Properties();

			pr.load(inputStream);

			String sDigit = pr.getProperty("PORT");
			ShareVar.HsmConf.port = Integer.parseInt(sDigit);

			ShareVar.HsmConf.ip = pr.getProperty("CSMP");
			// The main and backup addresses both start as the CSMP value; only SwitchMainAndBackIP
			// later gives them different values.
			ShareVar.HsmConf.bip = pr.getProperty("CSMP");

			ShareVar.HsmConf.clientip = pr.getProperty("CLNT");

			sDigit = pr.getProperty("TIMEOUT");
			ShareVar.HsmConf.timeout = Integer.parseInt(sDigit);
			// Caps the timeout at 1200 with no lower bound, so TIMEOUT=3000 becomes 1200 while 0
			// or a negative value is kept as is.
			if (ShareVar.HsmConf.timeout > 1200)
				ShareVar.HsmConf.timeout = 1200;

			sDigit = pr.getProperty("ERRLV");
			ShareVar.HsmConf.errlv = Integer.parseInt(sDigit);

			sDigit = pr.getProperty("HEADLEN");
			ShareVar.HsmConf.headlen = Integer.parseInt(sDigit);

			sDigit = pr.getProperty("TAILLEN");
			ShareVar.HsmConf.taillen = Integer.parseInt(sDigit);

			ShareVar.HsmConf.logpath = pr.getProperty("LOGPATH");

			logger.debug("port = [" + ShareVar.HsmConf.port + "], "
					+ "ip = [" + ShareVar.HsmConf.ip + "], "
					+ "bip = [" + ShareVar.HsmConf.bip + "], "
					+ "clientip = [" + ShareVar.HsmConf.clientip + "], "
					+ "timeout = [" + ShareVar.HsmConf.timeout + "], "
					+ "errlv = [" + ShareVar.HsmConf.errlv + "], "
					+ "headlen = [" + ShareVar.HsmConf.headlen + "], "
					+ "taillen = [" + ShareVar.HsmConf.taillen + "], "
					+ "logpath = [" + ShareVar.HsmConf.logpath + "]");

		} catch (Exception e) {
			logger.error("GetConf() fail! " + e.getMessage());
			e.printStackTrace();
			// Fields assigned before the failing key keep their new values; only port is reset, so
			// a caller can treat port 0 as a failed load.
			ShareVar.HsmConf.port = 0;
			throw new IllegalStateException("GetConf() fail! " + e.getMessage(), e);
		} finally {
			// A failure to close is only logged, so it never hides the result or exception of the
			// load.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ee) {
					logger.error("inputStream.close() fail! " + ee.getMessage());
				}
			}
		}
	}

	/**
	 * With iFlag equal to 1 sFile is a file path; any other value looks sFile up as a class-path
	 * resource.
	 */
	public GetConf(int iFlag, String sFile) {
		FileInputStream fileInputStream = null;
		InputStream inputStream = null;

		try {
			logger.debug("GetConf() start! " + "iFlag = [" + iFlag + "], sFile = [" + sFile+"]");

			Properties pr = new Properties();

			if (1 == iFlag)
			{
				fileInputStream = new FileInputStream(sFile);
				pr.load(fileInputStream);
			}
			else
			{
				// getResourceAsStream returns null for a missing resource, which makes load throw
				// NullPointerException; the catch below turns that into IllegalStateException.
				inputStream = GetConf.class.getClassLoader().getResourceAsStream(sFile);
				pr.load(inputStream);
			}

			String sDigit = pr.getProperty("PORT");
			ShareVar.HsmConf.port = Integer.parseInt(sDigit);

			ShareVar.HsmConf.ip = pr.getProperty("CSMP");
			ShareVar.HsmConf.bip = pr.getProperty("CSMP");

			ShareVar.HsmConf.clientip = pr.getProperty("CLNT");

			sDigit = pr.getProperty("TIMEOUT");
			ShareVar.HsmConf.timeout = Integer.parseInt(sDigit);
			if (ShareVar.HsmConf.timeout > 1200)
				ShareVar.HsmConf.timeout = 1200;

			sDigit = pr.getProperty("ERRLV");
			ShareVar.HsmConf.errlv = Integer.parseInt(sDigit);

			sDigit = pr.getProperty("HEADLEN");
			ShareVar.HsmConf.headlen = Integer.parseInt(sDigit);

			sDigit = pr.getProperty("TAILLEN");
			ShareVar.HsmConf.taillen = Integer.parseInt(sDigit);

			ShareVar. HsmConf.logpath = pr.getProperty("LOGPATH");

			logger.debug("port = [" + ShareVar.HsmConf.port + "], "
					+ "ip = [" + ShareVar.HsmConf.ip + "], "
					+ "bip = [" + ShareVar.HsmConf.bip + "], "
					+ "clientip = [" + ShareVar.HsmConf.clientip + "], "
					+ "timeout = [" + ShareVar.HsmConf.timeout + "], "
					+ "errlv = [" + ShareVar.HsmConf.errlv + "], "
					+ "headlen = [" + ShareVar.HsmConf.headlen + "], "
					+ "taillen = [" + ShareVar.HsmConf.taillen + "], "
					+ "logpath = [" + ShareVar.HsmConf.logpath + "]");

		} catch (Exception e) {
			logger.error("GetConf() fail! " + e.getMessage());
			e.printStackTrace();
			ShareVar.HsmConf.port = 0;
			throw new IllegalStateException("GetConf() fail! " + e.getMessage(), e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ee) {
					logger.error("fileInputStream.close() fail! " + ee.getMessage());
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ee) {
					logger.error("inputStream.close() fail! " + ee.getMessage());
				}
			}
		}
	}

	/**
	 * Finds hsmapi.conf in the directory named by HSM_API_CFG_PATH, or in the working directory
	 * when that variable is unset.
	 */
	public GetConf() {
		InputStream inputStream = null;

		try {
			String Env = null;
			String ConfigFile = null;

			Env = System.getenv("HSM_API_CFG_PATH");
			if (Env == null) {
				ConfigFile = "hsmapi.conf";
			} else {
				// A value such as C:\cfg\ already ends in a separator and gives
				// C:\cfg\hsmapi.conf, while /etc/hsm gets a slash added and gives
				// /etc/hsm/hsmapi.conf.
				if (Env.endsWith("\\")) {
					ConfigFile = Env.concat("hsmapi.conf");
				} else {
					ConfigFile = Env.concat("/hsmapi.conf");
				}
			}

			logger.debug("GetConf() start! " + "ConfigFile = [" + ConfigFile+"]");

			inputStream = new FileInputStream(ConfigFile);

			Properties pr = new Properties();

			pr.load(inputStream);

			String sDigit = pr.getProperty("PORT");
			ShareVar.HsmConf.port = Integer.parseInt(sDigit);

			ShareVar.HsmConf.ip = pr.getProperty("CSMP");
			ShareVar.HsmConf.bip = pr.getProperty("CSMP");

			ShareVar.HsmConf.clientip = pr.getProperty("CLNT");

			sDigit = pr.getProperty("TIMEOUT");
			ShareVar.HsmConf.timeout = Integer.parseInt(sDigit);
			if (ShareVar.HsmConf.timeout > 1200)
				ShareVar.HsmConf.timeout = 1200;

			sDigit = pr.getProperty("ERRLV");
			ShareVar.HsmConf.errlv = Integer.parseInt(sDigit);

			sDigit = pr.getProperty("HEADLEN");
			ShareVar.HsmConf.headlen = Integer.parseInt(sDigit);

			sDigit = pr.getProperty("TAILLEN");
			ShareVar.HsmConf.taillen = Integer.parseInt(sDigit);

			ShareVar.HsmConf.logpath = pr.getProperty("LOGPATH");

			logger.debug("port = [" + ShareVar.HsmConf.port + "], "
					+ "ip = [" + ShareVar.HsmConf.ip + "], "
					+ "bip = [" + ShareVar.HsmConf.bip + "], "
					+ "clientip = [" + ShareVar.HsmConf.clientip + "], "
					+ "timeout = [" + ShareVar.HsmConf.timeout + "], "
					+ "errlv = [" + ShareVar.HsmConf.errlv + "], "
					+ "headlen = [" + ShareVar.HsmConf.headlen + "], "
					+ "taillen = [" + ShareVar.HsmConf.taillen + "], "
					+ "logpath = [" + ShareVar.HsmConf.logpath + "]");
		} catch (Exception e) {
			logger.error("GetConf() fail! " + e.getMessage());
			e.printStackTrace();
			ShareVar.HsmConf.port = 0;
			throw new IllegalStateException("GetConf() fail! " + e.getMessage(), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ee) {
					logger.error("inputStream.close() fail! " + ee.getMessage());
				}
			}
		}
	}
	
	
	
	/**
	 * Synchronized on the class, so two callers cannot read and rewrite the file at the same time.
	 * It uses the keys MAIN_HSM and BACK_HSM rather than the CSMP key the constructors read.
	 */
	public static synchronized void  SwitchMainAndBackIP(SecSocket secSocket) throws IOException{
		File propFile =new File(confFilePath);
		if(!propFile.exists() || !propFile.isFile()){
			throw new IOException("未找到待更新的配置文件："+confFilePath);
		}
		FileInputStream fis = new FileInputStream(propFile);
		Properties prop = new Properties();
		try {
			prop.load(fis);
		} finally {
			fis.close();
		}

		String mainIP = prop.getProperty("MAIN_HSM");
		String backIP = prop.getProperty("BACK_HSM");
		System.out.println("ShareVar.HsmConf.ip"+ShareVar.HsmConf.ip);
		System.out.println("ShareVar.HsmConf.bip"+ShareVar.HsmConf.bip);
		System.out.println("mainIP"+mainIP);
		System.out.println("backIP"+backIP);
		// If the socket currently points at the main address, the two are swapped. For example,
		// with MAIN_HSM=A, BACK_HSM=B and the socket at A, the file and settings become main B and
		// backup A.
		if(mainIP.equalsIgnoreCase( secSocket.getServerAddress()))
		{
			prop.setProperty("MAIN_HSM", backIP);
			prop.setProperty("BACK_HSM", mainIP);
			ShareVar.HsmConf.ip = backIP;
			ShareVar.HsmConf.bip = mainIP;
		}
		else{	
			// When the socket is not on the main address, the settings are only reset to the
			// file's values, so the socket is pointed back at the main address and the file keeps
			// its order.
			ShareVar.HsmConf.ip = mainIP;
			ShareVar.HsmConf.bip = backIP;				
		}
		// Passes the new main and backup addresses and the current shared port to the socket.
		secSocket.setServerAddress(ShareVar.HsmConf.ip, ShareVar.HsmConf.bip, ShareVar.HsmConf.port);
		// Writes the file back in both branches, replacing its contents with the loaded properties
		// and their updated values.
		FileOutputStream fos = new FileOutputStream(confFilePath);
		prop.store(fos, "");
		fos.close();
	}
}
