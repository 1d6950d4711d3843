/*
 * Sends one changePassword call per invocation: builds a SOAP envelope as a DOM tree, POSTs it to
 * the endpoint, parses the reply and copies its first responseCode and responseMsg into a
 * WsWorkspaceManagerResponse. Only the endpoint is kept between calls, and every failure on the
 * way comes out as a RemoteException.
 */
package vn.lansaria.jackrabbit.workspace.ws;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SOAP 1.1 client of the WorkspaceManager web service that stands beside the repository.
 */
public class WorkspaceManagerProxy {
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WS_NS = "http://ws.workspace.jackrabbit.lansaria.vn/";
	private String endpoint;

	public WorkspaceManagerProxy(String endpoint) {
		super();
		this.endpoint = endpoint;
	}

	public WsWorkspaceManagerResponse changePassword(String workspace, String loginId, String loginPsw, String userId,
			String newPsw) throws RemoteException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The same factory parses the reply, and getElementsByTagNameNS below matches nothing
			// in a document parsed without namespace awareness.
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().newDocument();
			Element envelope = request.createElementNS(SOAP_NS, "soapenv:Envelope");
			Element body = request.createElementNS(SOAP_NS, "soapenv:Body");
			Element call = request.createElementNS(WS_NS, "ws:changePassword");
			String[][] params = { { "workspace", workspace }, { "loginId", loginId }, { "loginPsw", loginPsw },
					{ "userId", userId }, { "newPsw", newPsw } };
			for (String[] param : params) {
				Element value = request.createElement(param[0]);
				value.setTextContent(param[1]);
				call.appendChild(value);
			}
			// appendChild returns the node it appended, so this one chain nests Envelope, Body and
			// the call.
			request.appendChild(envelope).appendChild(body).appendChild(call);

			HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 over HTTP expects a SOAPAction header; an empty quoted value is sent.
			connection.setRequestProperty("SOAPAction", "\"\"");
			try (OutputStream out = connection.getOutputStream()) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(out));
			}
			// getInputStream throws for HTTP statuses of 400 and above, so a reply sent with an
			// error status ends in the catch without being parsed.
			Document reply = factory.newDocumentBuilder().parse(connection.getInputStream());
			// A missing element makes item(0) null and getTextContent throw; a non-numeric code
			// fails parseInt; both become a RemoteException.
			String code = reply.getElementsByTagNameNS("*", "responseCode").item(0).getTextContent();
			String msg = reply.getElementsByTagNameNS("*", "responseMsg").item(0).getTextContent();
			return new WsWorkspaceManagerResponse(Integer.parseInt(code.trim()), msg);
		} catch (Exception e) {
			throw new RemoteException("WorkspaceManager call to " + endpoint + " failed", e);
		}
	}

}
