/*
 * Gives callers upload and download of files in a Jackrabbit repository, running each transfer as
 * a task on a fixed-size thread pool. Uploads are spread over sibling folder nodes under the
 * workspace root whose names start with a configured prefix. Construction picks the prefixed
 * folder with the latest lastModified as current, and counterFile counts its files. When a
 * reservation pushes the count past maxFileInFolder, a new folder named prefix plus a random UUID
 * is created under a static lock. Each pool thread caches a folder node from its own session in
 * threadFolders and swaps it once the shared folderName moves on, and getInstance keeps one
 * manager per config hash code.
 */
package vn.lansaria.jackrabbit.function;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.jcr.InvalidItemStateException;
import javax.jcr.LoginException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Workspace;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vn.lansaria.jackrabbit.workspace.ws.WorkspaceManagerProxy;
import vn.lansaria.jackrabbit.workspace.ws.WsWorkspaceManagerResponse;

public class JCRManager {
	final static Logger LOGGER = LoggerFactory.getLogger(JCRManager.class);
	final static int HTTP_OK = 200;
	private ThreadPoolExecutor pool;
	/**
	 * Roll-over limit: with 100, the reservation that lifts counterFile from 100 to 101 starts a
	 * new folder.
	 */
	private int maxFileInFolder;
	/**
	 * File slots taken in the current folder. Each isCreateNewFolder call increments it, and a new
	 * folder resets it to 1 because the file that caused the roll-over goes there.
	 */
	private AtomicLong counterFile;
	/**
	 * Volatile because pool threads read it without the lock to notice a folder created by another
	 * thread.
	 */
	private volatile String folderName;
	private String folderPrefix;
	private Repository repository;
	private SimpleCredentials rwCredentials;
	private String workspaceName;
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * Managers keyed by JCRConfig.hashCode(); configs with equal hash codes share one manager.
	 */
	private static ConcurrentHashMap<Integer, JCRManager> instanceList = new ConcurrentHashMap<Integer, JCRManager>();
	/**
	 * Folder node per pool thread name, each obtained through a session opened when that thread
	 * was created, so threads do not share node objects.
	 */
	private ConcurrentHashMap<String, Node> threadFolders = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, Boolean> needReload = new ConcurrentHashMap<>();
	private String wsdlUrl;
	volatile Node nodeToUse;

	/**
	 * Uses the given repository or, when it is null, looks one up by host URL. Unlike the private
	 * constructor it creates no folder, so with no prefixed folder folderName stays null and the
	 * counter starts at 1.
	 */
	public JCRManager(JCRConfig jcrConfig, Repository repository) throws RepositoryException {
		super();
		if (repository != null) {
			this.repository = repository;
		} else {
			this.repository = JcrUtils.getRepository(jcrConfig.getHost());
		}

		this.rwCredentials = new SimpleCredentials(jcrConfig.getUserID(), jcrConfig.getPassword().toCharArray());
		this.folderPrefix = jcrConfig.getFolderPrefix();
		this.maxFileInFolder = jcrConfig.getMaxFileInFolder();
		this.workspaceName = jcrConfig.getWorkSpaceName();
		this.pool = newPool(jcrConfig.getMaxSession());
		// Baseline date, so any folder with a later lastModified wins.
		Calendar nodeModifier = new GregorianCalendar(1900, Calendar.NOVEMBER, 11);
		Session session = getSession();

		// Children without a lastModified date are skipped; among the rest the latest wins.
		NodeIterator childNodes = session.getRootNode().getNodes(this.folderPrefix + "*");
		while (childNodes.hasNext()) {
			Node nd = childNodes.nextNode();
			Calendar ndModifier = JcrUtils.getLastModified(nd);
			LOGGER.debug("Node: " + nd.getName() + " " + nd.getPath() + " modifier at: " + ndModifier);
			if (ndModifier != null) {
				if (ndModifier.after(nodeModifier)) {
					this.nodeToUse = nd;
					nodeModifier = ndModifier;
				}
			}
		}
		if (this.nodeToUse != null) {
			this.folderName = nodeToUse.getName();
			// The counter resumes at the folder's child count: 40 files with a limit of 100 leave
			// 60 uploads before roll-over.
			this.counterFile = new AtomicLong(nodeToUse.getNodes().getSize());
		} else {
			this.counterFile = new AtomicLong(1L);
		}
	}

	private JCRManager(JCRConfig jcrConfig) throws RepositoryException, MalformedURLException {
		System.setProperty("org.apache.commons.logging.LogFactory", "org.apache.commons.logging.impl.LogFactoryImpl");
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
		wsdlUrl = jcrConfig.getHost().replaceFirst("/server", "/WorkspaceManager?wsdl");
		this.repository = JcrUtils.getRepository(jcrConfig.getHost());
		this.rwCredentials = new SimpleCredentials(jcrConfig.getUserID(), jcrConfig.getPassword().toCharArray());
		this.folderPrefix = jcrConfig.getFolderPrefix();
		this.maxFileInFolder = jcrConfig.getMaxFileInFolder();
		this.workspaceName = jcrConfig.getWorkSpaceName();

		this.pool = newPool(jcrConfig.getMaxSession());

		Session session = getSession();

		NodeIterator childNodes = session.getRootNode().getNodes(this.folderPrefix + "*");
		Calendar nodeModifier = new GregorianCalendar(1900, Calendar.NOVEMBER, 11);
		while (childNodes.hasNext()) {
			Node nd = childNodes.nextNode();
			Calendar ndModifier = JcrUtils.getLastModified(nd);
			LOGGER.debug("Node: " + nd.getName() + " " + nd.getPath() + " modifier at: " + ndModifier);
			if (ndModifier != null) {
				if (ndModifier.after(nodeModifier)) {
					this.nodeToUse = nd;
					nodeModifier = ndModifier;
				}
			}
		}
		if (this.nodeToUse != null) {
			this.folderName = nodeToUse.getName();
			this.counterFile = new AtomicLong(nodeToUse.getNodes().getSize());
		} else {
			String nodeName = this.folderPrefix + UUID.randomUUID().toString();
			LOGGER.debug("Add Node with name .... " + nodeName);
			Node wsNode = session.getRootNode();
			nodeToUse = wsNode.addNode(nodeName, "nt:unstructured");
			Calendar now = Calendar.getInstance();
			nodeToUse.setProperty(Property.JCR_LAST_MODIFIED, now);
			wsNode.getSession().save();
			this.folderName = nodeName;
			this.counterFile = new AtomicLong(0L);
		}

	}

	/**
	 * Builds the transfer pool of either constructor; each new thread caches the folder node in its
	 * own session.
	 */
	private ThreadPoolExecutor newPool(int coreSize) {
		// Core and maximum sizes match and the queue is unbounded, so at most coreSize transfers
		// run at once and extra ones wait.
		return new ThreadPoolExecutor(coreSize, coreSize, 60, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					private AtomicLong sequence = new AtomicLong(0);

					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						String tName = "JCR Pool-thread-" + sequence.incrementAndGet();
						t.setName(tName);
						try {
							// Opens a new session per thread. A RepositoryException here is only
							// printed, leaving that thread without a cached folder.
							threadFolders.put(tName, getSession().getRootNode().getNode(folderName));
						} catch (RepositoryException e) {
							e.printStackTrace();
						}
						return t;
					}
				});
	}

	/**
	 * Double-checked lookup: the unlocked read serves cached managers, and the re-check under the
	 * lock stops two callers from building one. A failed build caches nothing and is rethrown with
	 * the create-instance code, so later calls retry.
	 */
	public static JCRManager getInstance(JCRConfig jcrConfig) throws JCRException {
		final Integer key = jcrConfig.hashCode();
		if (instanceList.containsKey(key)) {
			return instanceList.get(key);
		}
		lock.lock();
		if (instanceList.containsKey(key)) {
			// Released by hand here because the finally below covers only the build branch.
			lock.unlock();
			return instanceList.get(key);
		} else {
			JCRManager instance = null;
			try {
				instance = new JCRManager(jcrConfig);
				instanceList.put(key, instance);
			} catch (Exception e) {
				e.printStackTrace();
				throw new JCRException(JCRException.CREATE_INSTANCE_ERROR,
						" An error occurs when crate JCRManager instance with JCRConfig: " + jcrConfig.getHost()
								+ " due to " + e.getClass().getName() + ": " + e.getMessage());
			} finally {
				lock.unlock();
			}

			return instance;
		}

	}

	/**
	 * Logs in with the given admin credentials rather than the stored ones, and logs that session
	 * out whether or not creation succeeds.
	 */
	public boolean createWorkspace(String adminId, String adminPsw, String workspaceName) throws JCRException {
		Session adminSession = null;
		try {
			SimpleCredentials admin = new SimpleCredentials(adminId, adminPsw.toCharArray());
			adminSession = repository.login(admin);
			Workspace ws = adminSession.getWorkspace();
			ws.createWorkspace(workspaceName);
			return true;
		} catch (RepositoryException e) {
			e.printStackTrace();
			LOGGER.error("Error when create workspace, caused by: {}", e.getMessage());
			throw new JCRException(JCRException.CREATE_WORKSPACE_ERROR,
					" An error occurs when crate workspace, caused by " + e.getClass().getName() + ": " + e.getMessage());
		} finally {
			if (adminSession != null) {
				adminSession.logout();
			}
		}

	}

	/**
	 * Calls the remote workspace-manager service at wsdlUrl for the default workspace and admin
	 * user. A remote failure or any code other than 200 becomes a JCRException with the
	 * change-password code, so the only normal return is true.
	 */
	public boolean changPasswordAdmin(String oldPsw, String newPsw) throws JCRException {
		WorkspaceManagerProxy wsManagerProxy = new WorkspaceManagerProxy(wsdlUrl);
		WsWorkspaceManagerResponse response = null;
		try {
			response = wsManagerProxy.changePassword("default", "admin", oldPsw, "admin", newPsw);
		} catch (RemoteException e) {
			e.printStackTrace();
			LOGGER.error("Error when change password-admin, caused by: {}", e.getMessage());
			throw new JCRException(JCRException.CHANGE_PSW_ERROR,
					" Error when change password-admin, caused by " + e.getClass().getName() + ": " + e.getMessage());
		}

		if (response.getResponseCode() == HTTP_OK) {
			return true;
		} else {
			throw new JCRException(JCRException.CHANGE_PSW_ERROR,
					" Error when change password-admin, caused by: " + response.getResponseMsg());
		}
	}

	public boolean changPasswordForWorkspace(String workspace, String loginId, String loginPsw, String userId,
			String newPsw) throws JCRException {
		WorkspaceManagerProxy wsManagerProxy = new WorkspaceManagerProxy(wsdlUrl);
		WsWorkspaceManagerResponse response = null;
		try {
			response = wsManagerProxy.changePassword(workspace, loginId, loginPsw, userId, newPsw);
		} catch (RemoteException e) {
			e.printStackTrace();
			LOGGER.error("Error when change password, caused by: {}", e.getMessage());
			throw new JCRException(JCRException.CHANGE_PSW_ERROR,
					" Error when change password, caused by " + e.getClass().getName() + ": " + e.getMessage());
		}
		if (response.getResponseCode() == HTTP_OK) {
			return true;
		} else {
			throw new JCRException(JCRException.CHANGE_PSW_ERROR,
					" Error when change password, caused by: " + response.getResponseMsg());
		}
	}

	/**
	 * Opens a new session on every call, so nodes from separate calls belong to separate sessions.
	 */
	Session getSession() throws LoginException, RepositoryException {
		return repository.login(this.rwCredentials, this.workspaceName);
	}

	Node getThreadFolder(String threadName) throws LoginException, RepositoryException {
		return threadFolders.get(threadName);
	}

	@SuppressWarnings("deprecation")
	User createUser(String username, String password) throws Exception {
		Session session = getSession();
		JackrabbitSession jsession = (JackrabbitSession) session;
		UserManager userManager = jsession.getUserManager();
		User user = userManager.createUser(username, password);
		session.save();
		return user;
	}

	/**
	 * Blocks until the task finishes, and task failures arrive as ExecutionException and are
	 * rewrapped with the download code. The folder fields added name the current upload folder,
	 * not necessarily the one holding this file.
	 */
	public JCRFile downloadJCR(String uuid) throws JCRException {
		try {
			JCRDowloadTask jcrDowloadTask = new JCRDowloadTask(this, uuid);
			Future<JCRFile> dowload = pool.submit(jcrDowloadTask);
			JCRFile response = dowload.get();
			response.setFolderName(this.folderName);
			response.setFolderPrefix(this.folderPrefix);
			return response;
		} catch (InterruptedException | ExecutionException e) {
			throw new JCRException(JCRException.DOWNLOAD_FILE_ERROR, e.getMessage());
		}
	}

	public JCRFile uploadJCR(JCRFile jcrFile) throws JCRException {
		try {
			JCRUploadTask jcrUploadTask = new JCRUploadTask(this, jcrFile);
			Future<JCRFile> upload = pool.submit(jcrUploadTask);
			JCRFile response = upload.get();
			response.setFolderName(this.folderName);
			response.setFolderPrefix(this.folderPrefix);
			return response;
		} catch (InterruptedException | ExecutionException e) {
			throw new JCRException(JCRException.UPLOAD_FILE_ERROR, e.getMessage());
		}
	}

	/**
	 * The argument is ignored. Each call tests and reserves at once: with limit 3 and counter 3 it
	 * bumps the counter to 4 and returns true, while a null folderName returns true without
	 * incrementing.
	 */
	private boolean isCreateNewFolder(Node root) throws RepositoryException {
		if (this.folderName == null || this.counterFile.incrementAndGet() > maxFileInFolder) {
			return true;
		}
		return false;

	}

	private boolean isCreateNewFolder() throws RepositoryException {
		if (this.nodeToUse == null || this.counterFile.incrementAndGet() > maxFileInFolder) {
			return true;
		}
		return false;

	}

	/**
	 * Lock-free check, then a re-check under the lock before adding the next prefixed folder
	 * beside the current one. Both checks increment the counter, and when a folder is created the
	 * reset to 1 overwrites them.
	 */
	Node getNodeToUpload() throws InvalidItemStateException, RepositoryException {
		if (isCreateNewFolder()) {
			lock.lock();
			try {
				if (isCreateNewFolder()) {
					String nodeName = this.folderPrefix + UUID.randomUUID().toString();
					LOGGER.debug("Add Node with name .... " + nodeName);
					Node wsNode = this.nodeToUse.getParent();
					nodeToUse = wsNode.addNode(nodeName, "nt:unstructured");
					Calendar now = Calendar.getInstance();
					nodeToUse.setProperty(Property.JCR_LAST_MODIFIED, now);
					wsNode.getSession().save();
					this.folderName = nodeName;
					this.counterFile.set(1L);
				}
			} catch (RepositoryException e) {
				throw e;
			} finally {
				lock.unlock();
			}
		}
		return nodeToUse;
	}

	/**
	 * Used by JCRUploadTask: returns a folder node from the calling thread's own session. On
	 * roll-over the winner creates the folder through that session. A thread losing the race loads
	 * the new folder by name instead, refreshing once if it is not yet visible.
	 */
	Node getNodeToUpload(String tName) throws InvalidItemStateException, RepositoryException {
		Node nodeInUse = getThreadFolder(tName);
		Node response = null;
		if (isCreateNewFolder(null)) {
			Node root = nodeInUse.getParent();
			lock.lock();
			try {
				if (isCreateNewFolder(null)) {
					String nodeName = this.folderPrefix + UUID.randomUUID().toString();
					response = root.addNode(nodeName, "nt:unstructured");
					Calendar now = Calendar.getInstance();
					response.setProperty(Property.JCR_LAST_MODIFIED, now);
					root.save();

					// The thread's cached entry is left alone; its next call sees the name
					// mismatch and caches the new folder.
					this.nodeToUse = response;
					this.folderName = nodeName;
					this.counterFile.set(1L);
				} else {
					try {
						response = root.getNode(this.folderName);
					} catch (RepositoryException e) {
						LOGGER.error("Not found node: " + this.folderName + ", refresh to load new node ...");
						// refresh(true) keeps this session's pending changes while pulling in
						// saves from other sessions.
						root.refresh(true);
						response = root.getNode(this.folderName);
					}
				}
			} catch (RepositoryException e) {
				throw e;
			} finally {
				lock.unlock();
			}
		} else {
			/**
			 * Nếu nodeName đang dùng khác với nodeName trong nodeInUse thì Get node vs name
			 * mới
			 */
			if (!nodeInUse.getName().equals(this.nodeToUse.getName())) {
				Node root = nodeInUse.getParent();
				try {
					response = root.getNode(this.folderName);
				} catch (RepositoryException e) {
					LOGGER.error("Not found node: " + this.folderName + ", refresh to load new node ...");
					root.refresh(true);
					try {
						response = root.getNode(this.folderName);
					} catch (PathNotFoundException ex) {
						LOGGER.error("Not found node: " + this.folderName + " after refresh, create it...");
						// Still missing after the refresh, so this thread creates the folder under
						// the current name itself.
						response = root.addNode(this.folderName, "nt:unstructured");
						Calendar now = Calendar.getInstance();
						response.setProperty(Property.JCR_LAST_MODIFIED, now);
						root.save();
						this.nodeToUse = response;
					}

				}

				threadFolders.put(tName, response);
			} else {
				response = nodeInUse;
			}
		}
		return response;

	}

	void reloadNodeInUse(String tName, Node nodeInUse) {
		needReload.put(tName, false);
		threadFolders.put(tName, nodeInUse);

	}

	private Node createFolder(Node parent) throws RepositoryException {
		String nodeName = this.folderPrefix + UUID.randomUUID().toString();
		Node response = parent.addNode(nodeName, "nt:unstructured");
		Calendar now = Calendar.getInstance();
		JcrUtils.setLastModified(response, now);
		this.folderName = nodeName;
		this.counterFile.set(1l);
		return response;
	}

	public AtomicLong getCounterFile() {
		return counterFile;
	}

	public String getFolderName() {
		return folderName;
	}

	public void destroy() {
		this.pool.shutdown();
		// A stopped manager leaves the cache, so getInstance builds a new one.
		instanceList.values().remove(this);
	}
	/**
	 * Each destroy removes its manager from the map during iteration, which ConcurrentHashMap
	 * allows.
	 */
	public static void destroyAllJCR() {
		instanceList.forEach((k,v)-> v.destroy());
	}
}
