/*
 * Wraps one TCP connection in buffered streams: a constructor stores the address and port,
 * connect() opens the socket, write() and read() move bytes, and close() releases everything. read
 * and write require connect first, since the streams stay null until then.
 */
package selrito;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SecSocket {
	protected Socket socket = null;
	String m_strServerAddress = null;
	String b_m_strServerAddress = null;
	int m_iServerPort = 0;
	BufferedInputStream bis = null;
	BufferedOutputStream bos = null;

	public SecSocket(String _serverAddress, String _b_serverAddress, int _serverPort) {

		setServerAddress(_serverAddress, _b_serverAddress, _serverPort);

	}

	public SecSocket() {

		this(ShareVar.HsmConf.ip, ShareVar.HsmConf.bip, ShareVar.HsmConf.port);

	}

	public void connect() throws IOException {

		socket = new Socket(m_strServerAddress, m_iServerPort);

		bis = new BufferedInputStream(this.socket.getInputStream());
		bos = new BufferedOutputStream(this.socket.getOutputStream());

		// getSoLinger returns -1 when lingering is off; a zero linger makes close drop unsent data
		// and reset the connection.
		if (this.socket.getSoLinger() == -1) {
			this.socket.setSoLinger(true, 0);
		}
		this.socket.setReuseAddress(true);

	}

	public int write(byte[] bs, int pos, int length) throws IOException {
		bos.write(bs, pos, length);
		// Flushing on every call sends each message at once; the return value is always 0.
		bos.flush();
		return 0;
	}

	public int read(byte[] bs, int pos, int length) throws IOException {
		// A single read may return fewer than length bytes, or -1 at end of stream.
		int count = bis.read(bs, pos, length);
		return count;
	}

	public int getServerPort() {
		return m_iServerPort;
	}

	public String getServerAddress() {
		return m_strServerAddress;
	}

	public void setServerPort(int port) {
		m_iServerPort = port;
	}

	public void setServerAddress(String ip, String bip, int port) {
		m_strServerAddress = ip;
		b_m_strServerAddress = bip;
		m_iServerPort = port;
	}

	public void close() throws IOException {

		// Output closes first so buffered bytes get flushed; the null checks let close run before
		// connect.
		if (bos != null) {
			bos.close();
		}
		if (bis != null) {
			bis.close();
		}
		if (socket != null) {
			socket.close();
		}
	}
}
