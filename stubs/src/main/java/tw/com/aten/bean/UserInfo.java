package tw.com.aten.bean;

/**
 * Replacement of the iKVM client library's user bean (the library can't be had): who logs in.
 */
public class UserInfo {

	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
