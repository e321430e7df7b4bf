/*
 * Contract for answering one request under the open servlet path, where method is the URI
 * remainder after that path; PubServlet answers a thrown PubDataStyleError with result code 5.
 */
package com.lorleno.core.module.open;

import com.lorleno.core.module.open.exception.PubDataStyleError;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IPubHandler {

	void handler(String method, HttpServletRequest req, HttpServletResponse resp) throws PubDataStyleError, IOException;
}
