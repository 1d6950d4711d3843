/*
 * Plain holder for a manager's host, login, workspace and folder prefix; the session and
 * per-folder file limits come from JCRConfigSystem through getMaxSession and getMaxFileInFolder.
 */
package vn.lansaria.jackrabbit.function;

import java.util.Objects;

/**
 * Connection settings of one manager. getInstance keys its managers by hashCode, which covers all
 * seven values.
 */
public class JCRConfig extends JCRConfigSystem {
	private String host;
	private String userID;
	private String password;
	private String folderPrefix;
	private String workSpaceName;

	public JCRConfig() {
		super();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFolderPrefix() {
		return folderPrefix;
	}

	public void setFolderPrefix(String folderPrefix) {
		this.folderPrefix = folderPrefix;
	}

	public String getWorkSpaceName() {
		return workSpaceName;
	}

	public void setWorkSpaceName(String workSpaceName) {
		this.workSpaceName = workSpaceName;
	}

	@Override
	public int hashCode() {
		// Two configs built separately with equal values hash alike, so getInstance gives the same
		// manager for both; changing any value, the password included, gives a different hash.
		// Objects.hash accepts null fields.
		return Objects.hash(host, userID, password, folderPrefix, workSpaceName, getMaxSession(), getMaxFileInFolder());
	}

}
