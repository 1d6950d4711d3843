/*
 * Stores one file in the repository as a task run on JCRManager's pool. uploadJCR asks the manager
 * for the folder assigned to the current pool thread. It adds an nt:file node named by the
 * caller's filePath, with an nt:resource content child holding the stream and MIME type, then
 * saves. It returns a fresh JCRFile describing the content node, and call turns any failure into a
 * JCRException with the upload error code.
 */
package vn.lansaria.jackrabbit.function;

import java.util.concurrent.Callable;

import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCRUploadTask implements Callable<JCRFile> {
	final static Logger LOGGER = LoggerFactory.getLogger(JCRUploadTask.class);
	private JCRManager jcrManager;
	private JCRFile jcrFile;

	public JCRUploadTask(JCRManager jcrManager, JCRFile jcrFile) {
		super();
		this.jcrManager = jcrManager;
		this.jcrFile = jcrFile;
	}

	@Override
	public JCRFile call() throws JCRException {
		try {
			return uploadJCR();
		} catch (Exception e) {
			e.printStackTrace();
			JCRException jcrException = new JCRException(JCRException.UPLOAD_FILE_ERROR,
					" An error occurs when upload file " + jcrFile.getFilePath() + " due to " + e.getMessage());
			LOGGER.error("JCRException: ", e);
			throw jcrException;
		}

	}

	public JCRFile uploadJCR() throws LoginException, RepositoryException {
		// The thread name is the key under which the pool's thread factory cached this thread's
		// folder node.
		Node folder = jcrManager.getNodeToUpload(Thread.currentThread().getName());
		Node file = folder.addNode(jcrFile.getFilePath(), "nt:file");
		Node content = file.addNode(Node.JCR_CONTENT, "nt:resource");
		content.setProperty(Property.JCR_DATA, jcrFile.getStream());
		content.setProperty(Property.JCR_MIMETYPE, jcrFile.getMimeType());
		folder.getSession().save();
		String path = content.getPath();
		JCRFile referFile = new JCRFile();
		referFile.setUuid(content.getProperty(Property.JCR_UUID).getString());
		referFile.setMimeType(content.getProperty(Property.JCR_MIMETYPE).getString());
		referFile.setLastModified(content.getProperty(Property.JCR_LAST_MODIFIED).getString());
		referFile.setLastModifiedBy(content.getProperty(Property.JCR_LAST_MODIFIED_BY).getString());
		referFile.setFilePath(path);
		// path is /<folder>/<file>/jcr:content, so index 2 is the file node name
		referFile.setFileName(path.split("/")[2]);
		return referFile;
	}

}
