/*
 * Stand-in for the Jackrabbit web application with its WorkspaceManager service: a real embedded
 * Jackrabbit repository (jackrabbit-core) served over WebDAV remoting at /server, and a small SOAP
 * endpoint at /WorkspaceManager whose changePassword changes a repository user's password.
 */
package standin;

import java.io.File;
import java.io.IOException;

import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.server.remoting.davex.JcrRemotingServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JackrabbitStandIn {
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private final RepositoryImpl repository;
	private final Server server;

	/**
	 * Creates (or reopens) the repository in folder and serves it on port; port 0 takes a free one.
	 */
	public JackrabbitStandIn(int port, String folder) throws Exception {
		repository = RepositoryImpl.create(RepositoryConfig.install(new File(folder)));
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder remoting = new ServletHolder(new JcrRemotingServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Repository getRepository() {
				return repository;
			}
		});
		remoting.setInitParameter("resource-path-prefix", "/server");
		context.addServlet(remoting, "/server/*");
		context.addServlet(new ServletHolder(new WorkspaceManagerServlet()), "/WorkspaceManager");
		server.setHandler(context);
		server.start();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public RepositoryImpl getRepository() {
		return repository;
	}

	public void stop() throws Exception {
		server.stop();
		repository.shutdown();
	}

	public static void main(String[] args) throws Exception {
		JackrabbitStandIn standIn = new JackrabbitStandIn(Integer.parseInt(args[0]), args[1]);
		System.out.println("Repository at http://localhost:" + standIn.getPort() + "/server, WorkspaceManager at http://localhost:"
				+ standIn.getPort() + "/WorkspaceManager (login admin/admin)");
		standIn.server.join();
	}

	/**
	 * SOAP 1.1 changePassword(workspace, loginId, loginPsw, userId, newPsw): logs in to the
	 * workspace and changes the user's password through the repository's UserManager.
	 */
	class WorkspaceManagerServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			int code = 200;
			String msg;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document request = factory.newDocumentBuilder().parse(req.getInputStream());
				String workspace = value(request, "workspace");
				String userId = value(request, "userId");
				Session session = repository.login(
						new SimpleCredentials(value(request, "loginId"), value(request, "loginPsw").toCharArray()), workspace);
				try {
					User user = (User) ((JackrabbitSession) session).getUserManager().getAuthorizable(userId);
					if (user == null) {
						throw new IllegalArgumentException("No user " + userId + " in workspace " + workspace);
					}
					user.changePassword(value(request, "newPsw"));
					session.save();
					msg = "Password of " + userId + " changed";
				} finally {
					session.logout();
				}
			} catch (Exception e) {
				code = e instanceof LoginException ? 401 : 500;
				msg = e.toString();
			}
			try {
				Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element body = reply.createElementNS(SOAP_NS, "soapenv:Body");
				Element result = reply.createElement("return");
				reply.appendChild(reply.createElementNS(SOAP_NS, "soapenv:Envelope")).appendChild(body)
						.appendChild(reply.createElement("changePasswordResponse")).appendChild(result);
				result.appendChild(reply.createElement("responseCode")).setTextContent(String.valueOf(code));
				result.appendChild(reply.createElement("responseMsg")).setTextContent(msg);
				resp.setContentType("text/xml; charset=utf-8");
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply),
						new StreamResult(resp.getOutputStream()));
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		private String value(Document request, String name) {
			return request.getElementsByTagNameNS("*", name).item(0).getTextContent();
		}
	}
}
