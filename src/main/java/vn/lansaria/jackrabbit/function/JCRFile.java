/*
 * Mutable value object passed between the manager and its upload and download tasks. Callers fill
 * filePath, mimeType and stream for an upload. The tasks return a new instance holding identifier,
 * metadata, path and name read from the repository, and the manager then adds folderName and
 * folderPrefix.
 */
package vn.lansaria.jackrabbit.function;

import java.io.InputStream;

public class JCRFile {
	private String uuid;
	private String mimeType;
	private String lastModified;
	private String lastModifiedBy;
	/**
	 * For an upload this is the name of the new nt:file node; in returned instances it is the full
	 * repository path of the jcr:content node.
	 */
	private String filePath;
	private String fileName;
	/**
	 * Transient, so serializers that honour the modifier leave the open stream out.
	 */
	private transient InputStream stream;
	private String host;
	private String folderName;
	private String folderPrefix;

	public JCRFile() {
		super();
	}

	public void setUuid(String jcrUuid) {
		uuid = jcrUuid;
	}

	public void setMimeType(String jcrMimeType) {
		mimeType = jcrMimeType;
	}

	public void setLastModified(String jcrLastModified) {
		lastModified = jcrLastModified;
	}

	public void setLastModifiedBy(String jcrLastModifiedBy) {
		lastModifiedBy = jcrLastModifiedBy;
	}

	public void setFilePath(String jcrFilePath) {
		filePath = jcrFilePath;
	}

	public void setStream(InputStream jcrStream) {
		stream = jcrStream;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public String getFilePath() {
		return filePath;
	}

	public InputStream getStream() {
		return stream;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderPrefix() {
		return folderPrefix;
	}

	public void setFolderPrefix(String folderPrefix) {
		this.folderPrefix = folderPrefix;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	

}
