/*
 * Public request handler in two steps. login issues a random UUID token when both user and
 * password are pub, and keeps it in a static set. invoke echoes text back to holders of such a
 * token. login answers 1 for a wrong user, 2 for a wrong password and 0 on success. invoke answers
 * 4 for an unknown token, 5 for any method other than /echo and 0 on success, and turns malformed
 * JSON into PubDataStyleError.
 */
package com.lorleno.example;

import com.google.gson.JsonParseException;
import com.lorleno.core.module.open.JsonUtils;
import com.lorleno.core.module.open.client.Request;
import com.lorleno.core.module.open.exception.PubDataStyleError;
import com.lorleno.core.module.open.impl.BasePubService;
import com.lorleno.core.module.open.impl.DefaultResult;
import com.lorleno.core.module.open.impl.GetTokenResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 公共请求示例: /open/gettoken?username=pub&password=pub, 然后 /open/echo?access_token=... (POST {"text":...} 或 GET text=...)
 */
public class ExamplePubService extends BasePubService {

	/**
	 * Read and written from request threads, hence a concurrent set; in the code shown, only login
	 * adds to it.
	 */
	private static final Set<String> Tokens = ConcurrentHashMap.newKeySet();

	public static class EchoRequest extends Request {
		public String text;
	}

	public static class EchoResult extends DefaultResult {
		public String text;
	}

	@Override
	protected GetTokenResult login(String username, String password, HttpServletRequest req) {
		GetTokenResult result = new GetTokenResult();
		if (!"pub".equals(username)) {
			result.setResultCode(1);
		} else if (!"pub".equals(password)) {
			result.setResultCode(2);
		} else {
			result.setAccessToken(UUID.randomUUID().toString());
			Tokens.add(result.getAccessToken());
			result.setResultCode(0);
		}
		return result;
	}

	@Override
	protected Object invoke(String method, BufferedReader reqReader, String accessToken, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		EchoResult result = new EchoResult();
		// The token is checked first, so an unknown token gets 4 even when the method is unknown
		// too.
		if (!Tokens.contains(accessToken)) {
			result.setResultCode(4);
		} else if (!"/echo".equals(method)) {
			result.setResultCode(5);
			result.setErrorMsg("未知方法: " + method);
		} else {
			EchoRequest request;
			try {
				request = JsonUtils.fromJson(reqReader, EchoRequest.class);
			} catch (JsonParseException e) {
				// 请求数据格式错误, 由框架回复 code 5
				throw new PubDataStyleError(e);
			}
			// When fromJson gives null, for instance when there is no JSON body, text is read from
			// the request parameter instead, so both POST and GET work.
			result.text = request != null ? request.text : req.getParameter("text");
			result.setResultCode(0);
		}
		return result;
	}

	@Override
	public int getAsyncHandlerThreadCount() {
		return 2;
	}
}
