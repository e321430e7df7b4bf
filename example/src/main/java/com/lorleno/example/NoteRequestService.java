/*
 * Keeps a shared registry of result-callback requests keyed by request id. On each bind or rebind
 * it connects back to the requester's result address with the requester's credentials and pushes
 * the current note count. Because bind delegates to rebind, both replace any earlier entry with
 * the same id, and unbind only removes the entry.
 */
package com.lorleno.example;

import com.lorleno.core.server.rmi.RemoteServiceFactory;
import com.lorleno.core.server.rmi.RmiUser;
import com.lorleno.core.server.rmi.result.IRMIResultListener;
import com.lorleno.core.server.rmi.result.service.IRMIRequestService;
import com.lorleno.core.server.rmi.result.service.RmiRequest;
import com.lorleno.core.server.service.ServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RMI 结果回调的注册服务: 客户端注册(rebind)后, 立即把便签数量回调给它监听的每个key
 */
public class NoteRequestService implements IRMIRequestService<String> {

	/**
	 * Static and concurrent, so every instance shares one registry that simultaneous RMI calls can
	 * update.
	 */
	private static final Map<String, RmiRequest<String>> requests = new ConcurrentHashMap<String, RmiRequest<String>>();

	@Override
	public void bind(RmiRequest<String> obj) {
		rebind(obj);
	}

	@Override
	public void rebind(RmiRequest<String> obj) {
		// The request is stored before the callback, so it stays registered even if counting or
		// calling back fails below.
		requests.put(obj.getId(), obj);
		RemoteServiceFactory f = new RemoteServiceFactory(obj.getResultAddress(), obj.getResultPort());
		RmiUser user = new RmiUser();
		user.setUserName(obj.getResultUserName());
		user.setPassword(obj.getResultPassword());
		f.setUser(user);
		IRMIResultListener<String, Integer> listener = f.instanceService(IRMIResultListener.class);
		try {
			int count = ServiceFactory.instance(INoteService.class).countNotes();
			// Every key receives the same count: with a count of 5 and keys a and b, the listener
			// gets (a, 5) and then (b, 5).
			for (String key : obj.getKeys()) {
				listener.invoke(key, count);
			}
		} catch (Exception e) {
			// Failures are rethrown unchecked because rebind declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean unbind(String id) {
		return requests.remove(id) != null;
	}
}
