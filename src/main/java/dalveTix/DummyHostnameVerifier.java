/*
 * Hostname verifier whose two verify methods both return true for any hostname and session.
 */
package dalveTix;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class DummyHostnameVerifier implements HostnameVerifier {
    public boolean verify(String hostname, String session) {
        return true;
    }

	@Override
	public boolean verify(String hostname, SSLSession session) {
		
		return true;
	}

}
