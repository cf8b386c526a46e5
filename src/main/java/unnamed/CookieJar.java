package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The browser's cookies, kept in memory per host. A Set-Cookie header's first name=value pair is
 * stored under the host of the page that set it (its attributes are not used; an empty value
 * removes the cookie), and sent back to that host as "n1=v1; n2=v2". The boolean arguments are
 * not used.
 */
public final class CookieJar {
	/** host -> (name -> value) */
	private Hashtable hosts = new Hashtable();

	/** The Cookie header value for host, or null when it has no cookies. */
	public final synchronized String getCookies(String host, boolean forRequest) {
		Hashtable jar = host == null ? null : (Hashtable) hosts.get(host.toLowerCase());
		if (jar == null || jar.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = jar.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(name).append('=').append((String) jar.get(name));
		}
		return sb.toString();
	}

	/** Stores the cookie of a Set-Cookie header value received from url. */
	public final synchronized void store(String url, String setCookie, boolean persistent) {
		String host = PayloadDecoder.getHost(url);
		int end = setCookie.indexOf(';');
		String pair = (end >= 0 ? setCookie.substring(0, end) : setCookie).trim();
		int eq = pair.indexOf('=');
		if (host == null || eq <= 0) {
			return;
		}
		host = host.toLowerCase();
		Hashtable jar = (Hashtable) hosts.get(host);
		if (jar == null) {
			jar = new Hashtable();
			hosts.put(host, jar);
		}
		String name = pair.substring(0, eq).trim();
		String value = pair.substring(eq + 1).trim();
		if (value.length() == 0) {
			jar.remove(name);
		} else {
			jar.put(name, value);
		}
	}
}
