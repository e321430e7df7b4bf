/*
 * Servlet for every request under /open. It sets UTF-8 on both request and response, strips the
 * URI through the /open prefix and passes the rest to the static handler. With no handler set it
 * writes a DefaultResult with code 99. A PubDataStyleError from the handler becomes a result with
 * code 5.
 */
package com.lorleno.core.module.open;

import com.lorleno.core.module.open.exception.PubDataStyleError;
import com.lorleno.core.module.open.impl.DefaultResult;
import com.lorleno.core.utils.plain.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(asyncSupported = true, urlPatterns = { PubServlet.PubPath + "/*" })
public class PubServlet extends HttpServlet {

	private static final long serialVersionUID = -5331055276048016786L;
	public static final String PubPath = "/open";

	// Static, so one handler serves every instance of this servlet; it is replaced through
	// PubUtils.
	static IPubHandler handler;

	@Override
	public void init() throws ServletException {
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("utf8");
		resp.setCharacterEncoding("utf8");
		String method = req.getRequestURI();
		int index = method.indexOf(PubPath);
		// A URI lacking /open is only logged, and the response is left without a body.
		if (index < 0) {
			Log.getLog(getClass())
					.e("很诡异的错误请求uri" + method);
			return;
		}
		// For "/app/open/user/get", index is 4, so method becomes "/user/get".
		method = method.substring(index + PubPath.length());

		if (null == handler) {
			DefaultResult dr = new DefaultResult();
			dr.setCreateDate();
			dr.setRecid();
			dr.setErrorMsg("服务未开启");
			dr.setResultCode(99);
			PubUtils.returnResp(resp, dr);
		} else {
			try {
				handler.handler(method, req, resp);
			} catch (PubDataStyleError e) {
				returnDataStyleError(resp);
			}
		}
	}

	// Also used by SimplePubHandler's async path.
	static void returnDataStyleError(HttpServletResponse resp) throws IOException {
		// Each error result gets its own creation time and random id before being written as JSON.
		DefaultResult dr = new DefaultResult();
		dr.setCreateDate();
		dr.setRecid();
		dr.setErrorMsg("请求数据格式错误");
		dr.setResultCode(5);
		PubUtils.returnResp(resp, dr);
	}

	static IPubHandler setPubHandler(IPubHandler pubHandler) {
		// Returns the replaced handler, which may be null.
		IPubHandler old = handler;
		handler = pubHandler;
		return old;
	}

}
