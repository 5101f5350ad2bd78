package com.jalmedex.applications.duplo.ftp;

/**
 * The server address of an FTP or SFTP call: protocol://host:port, where the
 * protocol defaults to ftp and the port to that of the protocol.
 */
public class FtpEndpoint {
	public final static String DEFAULT_PROTOCOL = "ftp";

	private String protocol;
	private String host;
	private int port;

	/**
	 * Parses ftp://host:port, sftp://host:port, host:port or host.
	 */
	public FtpEndpoint(String address) {
		int schemeEnd = address.indexOf("://");
		protocol = schemeEnd == -1 ? DEFAULT_PROTOCOL : address.substring(0, schemeEnd).toLowerCase();
		host = schemeEnd == -1 ? address : address.substring(schemeEnd + 3);

		int colon = host.indexOf(':');
		if (colon == -1) {
			port = "sftp".equals(protocol) ? 22 : 21;
		} else {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
