/*
 * Immutable reply pair: both values are set once by the constructor, with no setters.
 */
package vn.lansaria.jackrabbit.workspace.ws;

/**
 * Reply of the WorkspaceManager service: responseCode 200 on success, else the error's message.
 */
public class WsWorkspaceManagerResponse {
	private int responseCode;
	private String responseMsg;

	public WsWorkspaceManagerResponse(int responseCode, String responseMsg) {
		super();
		this.responseCode = responseCode;
		this.responseMsg = responseMsg;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

}
