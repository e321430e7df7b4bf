/*
 * Client-side base for server callbacks: a subclass fixes TResult, collects keys with addListener,
 * and calls rebind to send its request to the remote IRMIRequestService. The first rebind creates
 * random result-user credentials, registers them with RmiService and records the subclass in the
 * static table under TResult's class name, which is how RMIResultListenerImpl finds the class to
 * instantiate. flush and interrupt rely on state that rebind sets.
 */
package com.lorleno.core.server.rmi.result;

import com.lorleno.core.server.Application;
import com.lorleno.core.server.rmi.RemoteServiceFactory;
import com.lorleno.core.server.rmi.RmiService;
import com.lorleno.core.server.rmi.RmiUser;
import com.lorleno.core.server.rmi.result.service.IRMIRequestService;
import com.lorleno.core.server.rmi.result.service.RmiRequest;
import com.lorleno.core.utils.TypeArgFinder;
import com.lorleno.core.utils.plain.StringUtils;

import java.util.Hashtable;
import java.util.UUID;

public abstract class RMIResultListener<TKey, TResult> implements IRMIResultListener<TKey, TResult>{

	// 保存监听类, 回调时才实例化
	static class RMIResultBean {

		public RMIResultBean(Class<? extends RMIResultListener> c,
				RmiRequest request) {
			super();
			this.c = c;
			this.request = request;
		}
		private Class<? extends RMIResultListener> c;
		private RmiRequest request;

		public Class<? extends RMIResultListener> getC() {
			return c;
		}
		public void setC(Class<? extends RMIResultListener> c) {
			this.c = c;
		}
		public RmiRequest getRequest() {
			return request;
		}
		public void setRequest(RmiRequest request) {
			this.request = request;
		}
	}

	/**
	 * Shared by all listeners with one entry per TResult class name, so a second listener for the
	 * same result type replaces the first.
	 */
	final static Hashtable<String, RMIResultBean> table = new Hashtable<String, RMIResultBean>();
	private final RmiRequest<TKey> request = new RmiRequest<TKey>();
	private String serviceAddress;
	private int servicePort;
	private RmiUser rmiUser;
	private RemoteServiceFactory rsf;

	public RMIResultListener() {
		// init() runs from this constructor, so an override of it sees subclass fields not yet
		// initialised.
		request.setObjClass(getTResultClass());
		init();
	}

	private Class<TResult> tResultClass;

	protected Class<TResult> getTResultClass() {
		if (tResultClass == null) {
			// Type argument index 1 of RMIResultListener is TResult; the result is cached after
			// the first lookup.
			tResultClass = TypeArgFinder.find(getClass(), RMIResultListener.class, 1);
		}
		return tResultClass;
	}

	protected void init() {};

	public synchronized String rebind(String serviceAddress, int servicePort, RmiUser rmiUser) {

		// An empty result user name means this is the first call; later calls skip setup and only
		// resend the existing request.
		if (StringUtils.isEmpty(request.getResultUserName(), true)) {
			String userName = UUID.randomUUID().toString();
			String password = UUID.randomUUID().toString();
			// rmiUser must not be null here; without a result address on it, callbacks go to this
			// process's own open RMI address and port.
			if (StringUtils.isEmpty(rmiUser.getResultAddress(), true)) {
				request.setResultAddress(RmiService.getOpenRmiIp());
				request.setResultPort(RmiService.getOpenRmiPort());
			}else {
				request.setResultAddress(rmiUser.getResultAddress());
				request.setResultPort(rmiUser.getResultPort());
			}
			request.setResultUserName(userName);
			request.setResultPassword(password);
			request.setId();

			// 服务地址
			this.serviceAddress = serviceAddress;
			this.servicePort = servicePort;
			this.rmiUser = rmiUser;
			table.put(getTResultClass().getName(), new RMIResultBean(getClass(), request));
			Application.RemoteUser ru = new Application.RemoteUser(userName, password);
			RmiService.addUser(ru);
		}
		rsf = new RemoteServiceFactory(serviceAddress, servicePort);
		rsf.setUser(rmiUser);
		IRMIRequestService requestService = rsf.instanceService(IRMIRequestService.class);
		requestService.rebind(request);
		return request.getId();
	}

	/**
	 * Pushes keys added since the last send; returns false if rebind has never run, since rsf is
	 * only set there.
	 */
	public final boolean flush() {
		if (rsf != null) {
			IRMIRequestService requestService = rsf.instanceService(IRMIRequestService.class);
			requestService.rebind(request);
			return true;
		}
		return false;
	}

	protected final void addListener(TKey key) {
		request.addKey(key);
	}

	/**
	 * 中断注册.
	 */
	protected final void interrupt() {
		table.remove(getTResultClass().getName());
		RemoteServiceFactory rsf = new RemoteServiceFactory(this.serviceAddress, this.servicePort);
		rsf.setUser(rmiUser);
		IRMIRequestService requestService = rsf.instanceService(IRMIRequestService.class);
		requestService.unbind(request.getId());
		RmiService.remoteUser(request.getResultUserName());
	}

	public boolean doException(Throwable t) {
		return false;
	}

}
