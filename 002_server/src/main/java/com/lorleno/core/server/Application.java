/*
 * Keeps one process-wide instance that reads the module XML files when it is built and looks up
 * named sections under any root "settings" element, caching each lookup. initSystem and
 * initSystem2 read the system section's single rmi element. They may open an RMI endpoint through
 * RmiService, and they collect remote users and remote addresses into lists this instance keeps;
 * initSystem2 also registers each user with RmiService. initService creates every class listed
 * under initService sections and runs its init inside a ServiceUtil transaction.
 * getDefaultLbsFactory builds and caches a RemoteServiceFactory from the lbs section.
 */
package com.lorleno.core.server;

import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.server.rmi.RemoteServiceFactory;
import com.lorleno.core.server.rmi.RmiService;
import com.lorleno.core.server.rmi.RmiUser;
import com.lorleno.core.server.service.ServiceUtil;
import com.lorleno.core.server.servlet.IWSFilter;
import com.lorleno.core.server.servlet.load.LoadListen;
import com.lorleno.core.server.servlet2.IServletDestroyListener;
import com.lorleno.core.service.InitService;
import com.lorleno.core.service.Service;
import com.lorleno.core.utils.plain.Log;
import com.lorleno.core.utils.xml.IReadXML;
import com.lorleno.core.utils.xml.IXMLNode;
import com.lorleno.core.utils.xml.IXMLParse;
import com.lorleno.core.utils.xml.impl.ReadXML;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Application {
	/**
	 * Created eagerly when the class initializes, so the constructor's init() reads the XML files
	 * once, before any caller can use getApplication.
	 */
	private static Application app = new Application();
	private static final Object lock = new Object();
	private RemoteServiceFactory lbsRemote;
	
	/**
	 * Filled by initRmi and initRmi2 from remote elements; each call appends again rather than
	 * replacing, and the list has no synchronization.
	 */
	private final List<RemoteAddress> remoteAddress = new ArrayList<Application.RemoteAddress>();
	private final List<RemoteUser> remoteUser = new ArrayList<Application.RemoteUser>();
	
	@Deprecated
	public static void addWSFilter(IWSFilter f) {
		filters.add(f);
	}
	
	/**
	 * Inner, not static, so it needs an enclosing Application; it is built from one remote element
	 * whose values are child elements, not attributes.
	 */
	public class RemoteAddress {
		private int id;
		private String ip;
		private int port;
		private String username;
		private String password;
		/*
		<remote>
			<id>1</id>
			<ip>192.168.1.1</ip>
			<port>9700</port>
			<username>...</username>
			<password>...</password>
		</remote>
		 */
		public RemoteAddress(IXMLNode r) {
			// When the child is absent or repeated, getStr gives null and id or port keeps 0; text
			// that is not a number throws NumberFormatException out of the constructor.
			String ids = getStr(r.getChilds("id"));
			if(ids != null) {
				this.id = Integer.parseInt(ids);
			}
			this.ip = getStr(r.getChilds("ip"));
			String ports = getStr(r.getChilds("port"));
			if(ports != null) {
				this.port = Integer.parseInt(ports);
			}
			this.username = getStr(r.getChilds("username"));
			this.password = getStr(r.getChilds("password"));
		}
		/**
		 * Text is returned only when exactly one child has that name; two port elements, for
		 * example, give null.
		 */
		private String getStr(List<IXMLNode> ns) {
			if(ns == null || ns.size() != 1) {
				return null;
			}
			return ns.get(0).getText();
		}
		public RemoteAddress() {
			super();
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public String getIp() {
			return ip;
		}
		public void setIp(String ip) {
			this.ip = ip;
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
	}
	
	/**
	 * Reads its credentials and limit from attributes, and its allowed addresses from ip child
	 * elements.
	 */
	public static class RemoteUser {
		private String username;
		private String password;
		protected final List<String> lockIps = new ArrayList<String>();
		private Integer maxConnectionCount;
		
		public RemoteUser(String username, String password) {
			super();
			this.username = username;
			this.password = password;
		}
		
		public RemoteUser(IXMLNode user) {
			this.username = user.getAttribute("username");
			this.password = user.getAttribute("password");
			// Stays null when the attribute is missing, so callers must tell "no value" apart from
			// a number.
			String count = user.getAttribute("maxConnectionCount");
			if(count != null) {
				this.maxConnectionCount = Integer.parseInt(count);
			}
			// The loop uses getChilds directly, so that call must return a list, empty when there
			// are no ip children.
			List<IXMLNode> ns = user.getChilds("ip");
			for(IXMLNode n : ns) {
				this.lockIps.add(n.getText());
			}
		}

		public RemoteUser() {
			super();
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		/**
		 * Returns the live list, so changes made by a caller alter what valiIp accepts.
		 */
		public List<String> getLockIps() {
			return lockIps;
		}

		/**
		 * An empty list allows every ip, null included; otherwise the string must equal an entry
		 * exactly, so no prefix or range matching is done.
		 */
		public boolean valiIp(String ip) {
			if(lockIps.isEmpty()) {
				return true;
			}
			return lockIps.contains(ip);
		}
		
		public void addLockIp(String ip) {
			lockIps.add(ip);
		}

		public Integer getMaxConnectionCount() {
			return maxConnectionCount;
		}

		public void setMaxConnectionCount(Integer maxConnectionCount) {
			this.maxConnectionCount = maxConnectionCount;
		}
	}

	public List<RemoteAddress> getRemoteAddress() {
		return remoteAddress;
	}

	public List<RemoteUser> getRemoteUser() {
		return remoteUser;
	}

	@Deprecated
	private static LoadListen uploadAdapter;
	@Deprecated
	private static final List<IWSFilter> filters = new ArrayList<IWSFilter>();
	
	@Deprecated
	public static List<IWSFilter> getFilters() {
		return filters;
	}
	
	@Deprecated
	public static void setOnLoadListen(LoadListen ad) {
		uploadAdapter = ad;
	}
	
	@Deprecated
	public static LoadListen getLoadListen() {
		return uploadAdapter;
	}
	
	public static Application getApplication() {
		return app;
	}
	
	private Application() {
		init();
	}
	
	/**
	 * Visits every initService section in order. The thread context class loader loads each
	 * service element's class attribute without initializing it. Classes that do not implement
	 * InitService are skipped. For an interface, the impl named by its Service annotation is
	 * created instead, and an interface without the annotation is skipped.
	 */
	public void initService() {
		System.out.println("开始初始化init service");
		List<IXMLNode> initServiceNodes = getInitServiceProperties();
		for(IXMLNode initServiceNode : initServiceNodes) {
			List<IXMLNode> serviceNodes = initServiceNode.getChilds("service");
			for(IXMLNode n : serviceNodes) {
				String className = n.getAttribute("class");
				if(className != null) {
					try {
						System.out.println("初始化init service:\t" + className);
						Class<?> serviceClass = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
						if(InitService.class.isAssignableFrom(serviceClass)) {
							InitService service;
							if(serviceClass.isInterface()) {
								Service annotation = serviceClass.getAnnotation(Service.class);
								if(annotation == null) {
									continue;
								}
								String impl = annotation.impl();
								Class<?> implClass = Class.forName(impl, false, Thread.currentThread().getContextClassLoader());
								if(implClass == null) {
									continue;
								}
								service = (InitService) implClass.newInstance();
							} else {
								service = (InitService) serviceClass.newInstance();
							}
							
							// A ServiceUtil already bound to the thread is reused; otherwise a
							// BaseManagerUtil binds itself through utils.set in its constructor
							// and opens a pooled connection only when asked.
							ServiceUtil util = ServiceUtil.getInstance();
							if(util == null) {
								util = new BaseManagerUtil();
							}
							// Order is pre action, init, success action, commit. Any throwable
							// rolls back, fires the exception action and is rethrown; close runs
							// in both cases. The outer catch then logs it and carries on, so one
							// failing service does not stop the rest.
							try {
								if(util.getPreAction() != null) {
									util.getPreAction().action();
								}
								service.init();
								if(util.getSucceedAction() != null) {
									util.getSucceedAction().action();
								}
								util.commit();
							} catch (Throwable e) {
								util.rollback();
								if(util.getExceptionAction() != null) {
									util.getExceptionAction().action(e);
								}
								throw e;
							} finally {
								util.close();
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
						Log.getLog(Application.this.getClass()).w(e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null on SQLException, so getConnection gives null and tries the pool again on its
	 * next call.
	 */
	private Connection newConnection() {
		try {
			return DBPool.getInstance().getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * commit, rollback and close skip the connection when getConnection was never called, so a
	 * service that never touches the database opens no connection.
	 */
	private final class BaseManagerUtil extends ServiceUtil {
		private Connection connection;
		public BaseManagerUtil() {
			utils.set(this);
		}
		@Override
		public Connection getConnection() {
			if(connection == null) {
				connection = newConnection();
			}
			return connection;
		}
		
		@Override
	    public void commit() throws Exception{
	    	if(connection != null) {
	    		connection.commit();
	    	}
	    }
	    
		@Override
	    public void rollback() throws Exception{
	    	if(connection != null) {
	    		connection.rollback();
	    	}
	    }
	    
		@Override
	    public void close() throws Exception{
	    	super.dispose();
	    	if(connection != null) {
	    		connection.close();
	    	}
	    }
	}
	
	/**
	 * Acts only when the system section has exactly one rmi child; zero or several are ignored
	 * without notice.
	 */
	public void initSystem() {
		IXMLNode system = getSystemProperties();
		if(system == null) {
			return;
		}
		List<IXMLNode> rmis = system.getChilds("rmi");
		if(rmis != null && rmis.size() == 1) {
			initRmi(rmis.get(0));
		}
	}
	
	
	/**
	 * Same as initSystem but goes through initRmi2, which also hands each user to RmiService.
	 */
	public void initSystem2() {
		IXMLNode system = getSystemProperties();
		if(system == null) {
			return;
		}
		List<IXMLNode> rmis = system.getChilds("rmi");
		if(rmis != null && rmis.size() == 1) {
			initRmi2(rmis.get(0));
		}
	}
	
	/**
	 * <settings>
		  <system>
		    <rmi open="true" port="9700">
		      <users>
		        <user username="rmi" password="rmi" maxConnectionCount="100">
		          <ip>127.0.0.1</ip>
		        </user>
		      </users>
		    </rmi>
		  </system>
		</settings>
	 * @param n
	 */
	private void initRmi2(IXMLNode n) {
		// The endpoint is opened only when open is present and parses to true, ignoring case;
		// otherwise users and remotes are still read. A missing or empty port gives 9700, ip may
		// be null and is passed as it is, and a RemoteException is printed while parsing
		// continues.
		String open = n.getAttribute("open");
		String port = n.getAttribute("port");
		String ip = n.getAttribute("ip");
		
		if(open != null) {
			if(Boolean.parseBoolean(open)) {
				int p;
				if(port == null || port.isEmpty()) {
					p = 9700;
				} else {
					p = Integer.parseInt(port);
				}
				try {
					RmiService.openRmi(ip, p);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Only one users element is accepted; each of its user children is kept here and
		// registered with RmiService.
		List<IXMLNode> users = n.getChilds("users");
		if(users != null && 1 == users.size()) {
			List<IXMLNode> us = users.get(0).getChilds("user");
			for(IXMLNode u : us) {
				RemoteUser ru = new RemoteUser(u);
				remoteUser.add(ru);
				RmiService.addUser(ru);
			}
		}
		// remote elements sit directly under rmi, not under users.
		List<IXMLNode> remotes = n.getChilds("remote");
		for(IXMLNode r : remotes) {
			remoteAddress.add(new RemoteAddress(r));
		}
	}
	
	/**
	 * Parses the same shape as initRmi2, but users are only kept in remoteUser and are not passed
	 * to RmiService.
	 */
	private void initRmi(IXMLNode n) {
		String open = n.getAttribute("open");
		String port = n.getAttribute("port");
		String ip = n.getAttribute("ip");
		
		if(open != null) {
			if(Boolean.parseBoolean(open)) {
				int p;
				if(port == null || port.isEmpty()) {
					p = 9700;
				} else {
					p = Integer.parseInt(port);
				}
				try {
					RmiService.openRmi(ip, p);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		List<IXMLNode> users = n.getChilds("users");
		if(users != null && 1 == users.size()) {
			List<IXMLNode> us = users.get(0).getChilds("user");
			for(IXMLNode u : us) {
				remoteUser.add(new RemoteUser(u));
			}
		}
		List<IXMLNode> remotes = n.getChilds("remote");
		for(IXMLNode r : remotes) {
			remoteAddress.add(new RemoteAddress(r));
		}
	}
	
	/**
	 * If readModXML throws IOException, list stays null and each later settings lookup fails when
	 * it iterates list.
	 */
	protected void init() {
		IReadXML read = new ReadXML();
		try {
			list = read.readModXML();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The node fields below cache lookups, with null meaning not found yet, so a section missing
	 * from every file is searched for again on each call.
	 */
	private List<IXMLParse> list;
	private IXMLNode dbXml;
	private IXMLNode rmiXml;
	private IXMLNode sysXml;
	private IXMLNode smsXml;
	private IXMLNode lbsXml;
	private List<IXMLNode> initServiceXml;
	
	public IXMLNode getDBProperties() {
		if(dbXml == null) {
			dbXml = getXMLNodeBySettings("db");
		}
		return dbXml;
	}

	/**
	 * Returns the first child with that name from the first settings-rooted document that has one,
	 * in list order; the same section in later documents is ignored.
	 */
	private IXMLNode getXMLNodeBySettings(String nodeName) {
		for(IXMLParse p : list) {
			IXMLNode root = p.getRootNode();
			if(root.getNodeName().equals("settings")) {
				List<IXMLNode> s = root.getChilds(nodeName);
				if(!s.isEmpty()) {
					return s.get(0);
				}
			}
		}
		return null;
	}
	
	public IXMLNode getSystemProperties() {
		if(sysXml == null) {
			sysXml = getXMLNodeBySettings("system");
		}
		return sysXml;
	}
	
	public IXMLNode getRmiProperties() {
		if(rmiXml == null) {
			// Depends on getSystemProperties returning a node; rmiXml stays null while system has
			// no rmi child.
			List<IXMLNode> childs = getSystemProperties().getChilds("rmi");
			if(!childs.isEmpty()) {
				rmiXml = childs.get(0);
			}
		}
		return rmiXml;
	}
	
	public IXMLNode getSmsProperties() {
		if(smsXml == null) {
			smsXml = getXMLNodeBySettings("sms");
		}
		return smsXml;
	}
	
	public IXMLNode getLbsProperties() {
		if(lbsXml == null) {
			lbsXml = getXMLNodeBySettings("lbs");
		}
		return lbsXml;
	}
	
	/**
	 * Unlike the single-section getters, this collects the first initService child of every
	 * settings document, so services can be declared across several files; the result is cached
	 * even when empty.
	 */
	public List<IXMLNode> getInitServiceProperties() {
		final String nodeName = "initService";
		if(initServiceXml == null) {
			initServiceXml = new ArrayList<IXMLNode>();
			for(IXMLParse p : list) {
				IXMLNode root = p.getRootNode();
				if(root.getNodeName().equals("settings")) {
					List<IXMLNode> s = root.getChilds(nodeName);
					if(!s.isEmpty()) {
						initServiceXml.add(s.get(0));
					}
				}
			}
		}
		return initServiceXml;
	}

	/**
	 * Built once and cached; with no lbs section it returns null without caching. The lbs node
	 * needs at least one user child, because get(0) throws on an empty list. A missing port uses
	 * the one-argument factory constructor.
	 */
	public RemoteServiceFactory getDefaultLbsFactory() {
		if(lbsRemote == null) {
			IXMLNode p = getLbsProperties();
			if(p == null) {
				return null;
			}
			String ip = p.getAttribute("ip");
			String port = p.getAttribute("port");
			IXMLNode user = p.getChilds("user").get(0);
			String username = user.getAttribute("username");
			String password = user.getAttribute("password");
			new RemoteUser(user);
			if(port == null) {
				lbsRemote = new RemoteServiceFactory(ip);
			} else {
				lbsRemote = new RemoteServiceFactory(ip, Integer.parseInt(port));
			}
			RmiUser u = new RmiUser();
			u.setUserName(username);
			u.setPassword(password);
			// When this process has opened its own RMI endpoint, that ip and port are given to the
			// user through openRemoteResult.
			if(RmiService.isOpenRmi()) {
				u.openRemoteResult(RmiService.getOpenRmiIp(), RmiService.getOpenRmiPort());
			}
			lbsRemote.setUser(u);
		}
		return lbsRemote;
	}
	
	/**
	 * A Vector, so each add or remove is synchronized; the field is also public and can be reached
	 * directly.
	 */
	public final List<IServletDestroyListener> dListener = new Vector<IServletDestroyListener>();
	
	public void addServletDestroyListener(IServletDestroyListener listener) {
		dListener.add(listener);
	}
	
	public void removeServletDestroyListener(IServletDestroyListener listener) {
		dListener.remove(listener);
	}
}
