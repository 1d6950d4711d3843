/*
 * Shows the call order a client needs: configure, get the manager, upload a JCRFile holding a
 * name, MIME type and open stream, download by the identifier the upload returned, and destroy the
 * managers last, since destroyed managers reject further calls.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import vn.lansaria.jackrabbit.function.JCRConfig;
import vn.lansaria.jackrabbit.function.JCRFile;
import vn.lansaria.jackrabbit.function.JCRManager;

/**
 * Uploads the file named on the command line to the repository at http://localhost:8080/server,
 * downloads it back by the returned identifier and prints what came back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		JCRConfig config = new JCRConfig();
		config.setHost("http://localhost:8080/server");
		config.setUserID("admin");
		config.setPassword("admin");
		config.setWorkSpaceName("default");
		config.setFolderPrefix("folder_");
		config.setMaxSession(2);
		config.setMaxFileInFolder(100);
		JCRManager manager = JCRManager.getInstance(config);

		File source = new File(args[0]);
		JCRFile upload = new JCRFile();
		upload.setFilePath(source.getName());
		String mimeType = URLConnection.guessContentTypeFromName(source.getName());
		// guessContentTypeFromName returns null for names it cannot map, such as one without an
		// extension, hence the generic fallback.
		upload.setMimeType(mimeType != null ? mimeType : "application/octet-stream");
		try (InputStream in = new FileInputStream(source)) {
			upload.setStream(in);
			// The returned JCRFile replaces the request, since only it carries the identifier and
			// folder name read below.
			upload = manager.uploadJCR(upload);
		}

		JCRFile download = manager.downloadJCR(upload.getUuid());
		long length;
		try (InputStream in = download.getStream()) {
			// transferTo discards the bytes and returns their count, which is the printed length.
			length = in.transferTo(OutputStream.nullOutputStream());
		}
		System.out.println("name:       " + download.getFileName());
		System.out.println("mime type:  " + download.getMimeType());
		System.out.println("identifier: " + download.getUuid());
		System.out.println("folder:     " + upload.getFolderName());
		System.out.println("length:     " + length + " bytes");
		JCRManager.destroyAllJCR();
	}
}
