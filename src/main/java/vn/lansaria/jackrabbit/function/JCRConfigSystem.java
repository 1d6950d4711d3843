/*
 * Plain mutable holder for two integer limits, a session count and a per-folder file count, both
 * zero until their setters are called.
 */
package vn.lansaria.jackrabbit.function;

public class JCRConfigSystem {
	private int maxSession;
	private int maxFileInFolder;

	public JCRConfigSystem() {
		super();
	}

	public int getMaxSession() {
		return maxSession;
	}

	public void setMaxSession(int maxSession) {
		this.maxSession = maxSession;
	}

	public int getMaxFileInFolder() {
		return maxFileInFolder;
	}

	public void setMaxFileInFolder(int maxFileInFolder) {
		this.maxFileInFolder = maxFileInFolder;
	}

	
}
