/*
 * Receives server callbacks, finds the registered listener class by the runtime class name of the
 * first result, and hands the call to a fresh instance of it.
 */
package com.lorleno.core.server.rmi.result;

public final class RMIResultListenerImpl<K, T> implements IRMIResultListener<K, T>{

	/**
	 * 系统接口.
	 * 服务器回调接口实现.
	 */
	public void invoke(K key, T...results) {
		if (results == null || results.length == 0) {
			return;
		}
		RMIResultListener.RMIResultBean rrb = RMIResultListener.table.get(results[0].getClass().getName());
		if (rrb != null) {
			IRMIResultListener rs = null;
			try {
				rs = rrb.getC().newInstance();
				rs.invoke(key, results);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Throwable t) {
				// A listener whose doException returns true gets exactly one retry; an exception
				// from that retry is not caught here.
				if (rs != null && rs.doException(t)) {
					// 继续回调
					rs.invoke(key, results);
				}
			}
		}
	}

	public boolean doException(Throwable t) {
		return false;
	}

}
