/*
 * Defines the package's integer error codes as compile-time constants, grouped by their middle hex
 * digit.
 */
package selrito;

class SecErr {
	/**
	 * The constants are package-private, so only code inside selrito can name them.
	 */
	static class ErrCode {
		/**
		 * 0x90x covers environment, config file and time errors.
		 */
		final static int API_ERR_GET_ENV = 0x901;
		final static int API_ERR_CFG_FILE = 0x902;
		final static int API_ERR_WIN_TIME = 0x903;
		final static int API_ERR_INVALID_TIME = 0x904;

		/**
		 * 0x91x covers buffer and input-format checks.
		 */
		final static int API_ERR_BUF_NULL          = 0x911;
		final static int API_ERR_BUF_OVERFLOW      = 0x912;
		final static int API_ERR_MAX_LEN           = 0x913;
		final static int API_ERR_NOT_DIGIT         = 0x914;
		final static int API_ERR_NOT_ASCII         = 0x915;
		final static int API_ERR_STR_HEX           = 0x916;
		final static int API_ERR_NOT_HEX_ASCII     = 0x917;

		/**
		 * 0x92x covers PIN length, format and verification.
		 */
		final static int API_ERR_PIN_LEN           = 0x921;
		final static int API_ERR_PIN_FORMAT        = 0x922;
		final static int API_ERR_PIN_VERIFY        = 0x923;

		/**
		 * 0x93x covers MAC mode and verification.
		 */
		final static int API_ERR_MAC_MODE          = 0x931;
		final static int API_ERR_MAC_VERIFY        = 0x932;

		/**
		 * 0x94x covers node, application and key identity, type, length and check.
		 */
		final static int API_ERR_NODE_ID           = 0x941;
		final static int API_ERR_APP_ID            = 0x942;
		final static int API_ERR_KEY_VALUE         = 0x943;
		final static int API_ERR_KEY_TYPE          = 0x944;
		final static int API_ERR_KEY_LEN           = 0x945;
		final static int API_ERR_KEY_CHEKC         = 0x946;

		/**
		 * 0x95x covers key writing; 0x96x, below, covers PIN decryption and data checks.
		 */
		final static int API_ERR_WRITE_KEY         = 0x951;
		final static int API_ERR_AUTH_DECRYPT_PIN  = 0x961;

		final static int API_ERR_DATA_LENGTH       = 0x962;
		final static int API_ERR_DATA_INPUT        = 0x963;
		final static int API_ERR_ENC_FLAG          = 0x964;

		/**
		 * 0x99x covers socket connect, send, receive and close failures.
		 */
		final static int API_ERR_SOCKET_CONNECT    = 0x991;
		final static int API_ERR_SOCKET_SEND       = 0x992;
		final static int API_ERR_SOCKET_RECV       = 0x993;
		final static int API_ERR_SOCKET_CLOSE      = 0x994;
	}
}
