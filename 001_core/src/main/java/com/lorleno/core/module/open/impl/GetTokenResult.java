/*
 * Result bean for a token request that adds only the access token to DefaultResult's fields.
 */
package com.lorleno.core.module.open.impl;

/**
 * /gettoken的返回结果，成功时带有access_token
 */
public class GetTokenResult extends DefaultResult {

	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
