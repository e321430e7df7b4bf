/*
 * Holds a user name and a 32-byte password hash, made by EncryptionUtils.sha256 over the recid
 * followed by the plain password, so the recid acts as a per-user salt. The recid must be set
 * before setPassword(String) or valiPassword(String) can run. Once both a recid and a password
 * exist, the setRecid overrides throw, because a new recid would no longer match the stored hash.
 */
package com.lorleno.core.module.user;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.SimpleORMBean;
import com.lorleno.core.utils.encryption.EncryptionUtils;

import java.util.Arrays;

/**
 * 用户、拥有recid以及用户名、密码类字段<br>
 * 注意：用户密码设置之后，不可以更新recid<br>
 */
public class User extends SimpleORMBean {

	@DBColumn(mapping = false)
	private static final long serialVersionUID = 5874927510975567256L;
	private String userName;
	@DBColumn(type = "binary(32)")
	private byte[] password;

	@Override
	public void setRecid() {
		if (null != this.getRecid() && null != password)
			throw new RuntimeException("用户密码确认后，不允许调整用户recid");
		super.setRecid();
	}

	@Override
	public void setRecid(String recid) {
		if (null != this.getRecid() && null != password)
			throw new RuntimeException("用户密码确认后，不允许调整用户recid");
		super.setRecid(recid);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public byte[] getPasswordBytes() {
		return password;
	}

	public void setPassword(byte[] password) {
		// Rejects null or any length other than 32, and the old value stays in place on failure.
		if (null != password && 32 == password.length)
			this.password = password;
		else
			throw new RuntimeException("密码长度不对，SHA256加密长度256位");

	}

	public void setPassword(String password) {
		this.password = EncryptionUtils.sha256(getAndValiRecid() + password);
	}

	private String getAndValiRecid() {
		String recid = this.getRecid();
		if (null == recid)
			throw new RuntimeException("请先设置Reicd属性");
		return recid;
	}

	public boolean valiPassword(String password) {
		return valiPassword(EncryptionUtils.sha256(getAndValiRecid() + password));
	}

	public boolean valiPassword(byte[] password) {
		// Compares the stored hash and the given hash byte for byte.
		return Arrays.equals(this.password, password);
	}

}
