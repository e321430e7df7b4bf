/*
 * Writes result objects as JSON through JsonUtils and installs the servlet's handler or the
 * default handler's service; the two setters synchronize on this class, so they do not overlap.
 */
package com.lorleno.core.module.open;

import com.lorleno.core.module.open.impl.DefaultResult;
import com.lorleno.core.module.open.impl.IPubService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;

public class PubUtils {
	public static void returnResp(ServletResponse resp, Object result) throws IOException {
		if (null == result) {
			// A null result is written as an empty DefaultResult.
			result = new DefaultResult();
		}
		PrintWriter writer = resp.getWriter();
		writer.write(JsonUtils.toJson(result));
		writer.flush();
		// The writer is closed after the write, so nothing else can be written to this response.
		writer.close();
	}

	public final static synchronized IPubService setPubService(IPubService pubService) {
		// The default handler is installed only when none is set; an existing handler stays in
		// place while the service is still stored in SimplePubHandler.
		if (PubServlet.handler == null) {
			PubServlet.handler = new SimplePubHandler();
		}
		return SimplePubHandler.setPubService(pubService);
	}

	public final static synchronized IPubHandler setPubHandler(IPubHandler pubHandler) {
		return PubServlet.setPubHandler(pubHandler);
	}
}
