/*
 * Callback contract for results pushed back from a server: invoke receives a key plus result
 * values, and doException decides whether to retry.
 */
package com.lorleno.core.server.rmi.result;

import com.lorleno.core.service.RMI;
import com.lorleno.core.service.Service;

@Service(impl = "com.lorleno.core.server.rmi.result.RMIResultListenerImpl")
@RMI
public interface IRMIResultListener<TKey, TResult> {

	@RMI
	public void invoke(TKey key, TResult...datas);

	/**
	 * 服务器方法回调发生异常,是否继续回调
	 * @return true 继续回调; false 不继续方法回调.
	 */
	public boolean doException(Throwable t);

}
