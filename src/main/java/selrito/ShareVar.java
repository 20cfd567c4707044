/*
 * Static HSM settings shared across the selrito package; each starts at null or zero until
 * assigned.
 */
package selrito;

class ShareVar {
	static class HsmConf {
		static String ip;
		static String bip;
		static String clientip;
		static String logpath;
		static int port;
		static int timeout;
		static int errlv;
		static int headlen;
		static int taillen;
	}
}
