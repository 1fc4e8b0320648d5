package net.teltavia.update;

/**
 * Where the DFU API is reached: protocol, host and port of its root url.
 */
public class DFUConfig {

	private String protocol;
	private String host;
	private int port;

	public DFUConfig(String protocol, String host, int port) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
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
