/*
 * Checked exception carrying one of the numeric codes below. The constructor prefixes the message
 * with the diagnostic text, so for a message "disk full" both getMessage and getMsg return "JCR
 * Exception: disk full".
 */
package vn.lansaria.jackrabbit.function;

public class JCRException extends Exception {
	public static final int CREATE_INSTANCE_ERROR = 1;
	public static final int UPLOAD_FILE_ERROR = 2;
	public static final int DOWNLOAD_FILE_ERROR = 3;
	public static final int CREATE_WORKSPACE_ERROR = 4;
	public static final int CHANGE_PSW_ERROR = 5;

	private static final long serialVersionUID = -7367113248296925665L;
	private int code;
	private String msg;
	protected static String diagnostic = "JCR Exception";

	public JCRException(int code, String msg) {
		super(diagnostic + ": " + msg);
		this.code = code;
		this.msg = diagnostic + ": " + msg;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
