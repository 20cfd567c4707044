package selrito;

import java.lang.reflect.Method;
import java.net.Socket;

/** Starts the stand-in HSM (stubs/HsmStub.java) once per test run, on the port of ./hsmapi.conf. */
class StandIn {
	private static boolean started;
	private static SecApi api;

	static synchronized SecApi api() throws Exception {
		if (!started) {
			final Method main = Class.forName("HsmStub").getMethod("main", String[].class);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						main.invoke(null, (Object) new String[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.setDaemon(true);
			t.start();
			api = new SecApi();
			// Up to 100 tries, 100 ms apart. If all of them fail, started stays false and the next
			// call launches the server again.
			for (int i = 0; i < 100 && !started; i++) {
				try {
					new Socket(ShareVar.HsmConf.ip, ShareVar.HsmConf.port).close();
					started = true;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
		}
		return api;
	}
}
