/*
 * Service contract for a generic paged query by entity class and key. The @Service annotation
 * names the implementing class.
 */
package com.lorleno.core.server.web.service;

import com.lorleno.core.server.web.modules.list.PagingResult;
import com.lorleno.core.server.web.modules.list.PrivateKey;
import com.lorleno.core.service.Service;

@Service(impl = "com.lorleno.core.server.web.service.impl.PagingServiceImpl")
public interface IPagingService {
	public <T> PagingResult<T> pagingQuery(Class<T> clazz, PrivateKey key);
}
