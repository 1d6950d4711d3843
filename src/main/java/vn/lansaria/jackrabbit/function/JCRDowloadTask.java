/*
 * Reads one stored file back out of the repository as a task that JCRManager runs on its pool.
 * downloadJCR opens a fresh session from the manager and looks the node up by identifier. It
 * copies that node's jcr properties, path, binary stream and parent name into a new JCRFile. call
 * turns any failure into a JCRException with the download error code.
 */
package vn.lansaria.jackrabbit.function;

import java.util.concurrent.Callable;

import javax.jcr.ItemNotFoundException;
import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCRDowloadTask implements Callable<JCRFile> {
	final static Logger LOGGER = LoggerFactory.getLogger(JCRDowloadTask.class);
	private JCRManager jcrManager;
	private String uuid;

	public JCRDowloadTask(JCRManager jcrManager, String uuid) {
		super();
		this.jcrManager = jcrManager;
		this.uuid = uuid;
	}

	@Override
	public JCRFile call() throws JCRException {
		try {

			return downloadJCR();
		} catch (Exception e) {
			JCRException jcrException = new JCRException(JCRException.DOWNLOAD_FILE_ERROR,
					" An error occurs when download file [" + uuid + "] due to " + e.getMessage());
			LOGGER.error("JCRException: ", e);
			throw jcrException;
		}

	}

	public JCRFile downloadJCR()
			throws LoginException, ItemNotFoundException, RepositoryException {
		JCRFile file = new JCRFile();
		Session session = jcrManager.getSession();
		Node content = session.getNodeByIdentifier(uuid);
		file.setUuid(content.getProperty(Property.JCR_UUID).getString());
		file.setMimeType(content.getProperty(Property.JCR_MIMETYPE).getString());
		file.setLastModified(content.getProperty(Property.JCR_LAST_MODIFIED).getString());
		file.setLastModifiedBy(content.getProperty(Property.JCR_LAST_MODIFIED_BY).getString());
		file.setFilePath(content.getPath());
		file.setStream(content.getProperty(Property.JCR_DATA).getBinary().getStream());
		// Upload returns the identifier of the jcr:content node, so its parent is the nt:file node
		// whose name is the file name.
		file.setFileName(content.getParent().getName());
		session.save();
		return file;
	}

}
