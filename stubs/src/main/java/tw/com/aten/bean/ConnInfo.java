package tw.com.aten.bean;

/**
 * Replacement of the iKVM client library's connection bean (the library can't be had): where the
 * BMC's KVM listens.
 */
public class ConnInfo {

	private String ip;
	private int port;
	private String hostName;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
