package com.lorleno.core.module.open.impl;

import com.lorleno.core.module.open.Bean;

/**
 * Base result type that holds a numeric code and error text; setting a known code also fills in
 * its standard message.
 */
public class DefaultResult extends Bean {

	/**
	 * 返回值：0:成功 1:用户名无效 2:密码无效 3:验证码无效 4:access_token无效
	 */
	private int resultCode;

	private String errorMsg;

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
		// Codes 0 to 6 and 99 overwrite errorMsg and other codes leave it alone, so a message set
		// before setResultCode(4) is replaced by token失效.
		switch (resultCode) {
		case 0:
			setErrorMsg("成功");
			break;
		case 1:
			setErrorMsg("用户名错误");
			break;
		case 2:
			setErrorMsg("密码错误");
			break;
		case 3:
			setErrorMsg("验证码错误");
			break;
		case 4:
			setErrorMsg("token失效");
			break;
		case 5:
			setErrorMsg("数据格式错误");
			break;
		case 6:
			setErrorMsg("鉴权失败");
			break;
		case 99:
			setErrorMsg("服务未开启");
			break;
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	@Override
	public String toString() {
		return "result code:" + resultCode + "[" + errorMsg;
	}
}
