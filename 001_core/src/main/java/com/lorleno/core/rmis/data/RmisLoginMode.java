/*
 * Mode 1, used for login: packets carry no session and an 8-byte sequence from a shared factory
 * that subclasses reuse for sessions. The setters ignore their arguments, so the factories are
 * fixed per mode.
 */
package com.lorleno.core.rmis.data;

import com.lorleno.core.utils.plain.UUIDUtils;

import java.util.UUID;

public class RmisLoginMode implements IRmisMode {

	/**
	 * Shared by subclasses, which also return it as their session factory.
	 */
	final RmisLoginFactory rlf = new RmisLoginFactory();
	
	@Override
	public byte getId() {
		// mode id = 1
		return 1;
	}

	@Override
	public void setSessionFactory(ISessionFactory sessionFactory) {
	}

	@Override
	public ISessionFactory getSessionFactory() {
		//登陆验证无需session
		return null;
	}

	@Override
	public void setSequenceFactory(ISequenceFactory sequenceFactory) {
	}

	@Override
	public ISequenceFactory getSequenceFactory() {
		// 使用登陆session作为标识
		return rlf;
	}

	class RmisLoginFactory implements ISessionFactory, ISequenceFactory {
		@Override
		public int length() {
			return 8;
		}

		@Override
		public byte[] createNewSequence() {
			return UUIDUtils.getBytes(UUID.randomUUID());
		}

		@Override
		public byte[] createNewSession() {
			return UUIDUtils.getBytes(UUID.randomUUID());
		}

	}

}
