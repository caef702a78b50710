package tw.com.aten.bean;

/**
 * Replacement of the iKVM client library's settings of one capture (the library can't be had).
 */
public class InfoRepository {

	private final ConnInfo connInfo = new ConnInfo();
	private final UserInfo userInfo = new UserInfo();
	public String captureFilename;
	public boolean isDisplayAfterCapture;
	public boolean wakeUp;

	public ConnInfo getConnInfo() {
		return connInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
}
