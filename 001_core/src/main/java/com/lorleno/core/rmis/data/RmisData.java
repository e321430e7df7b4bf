/*
 * Value object carrying one message's mode type, session, sequence and payload bytes, as filled by
 * RmisDataHelper.parse.
 */
package com.lorleno.core.rmis.data;

public class RmisData implements IRmisData {
	private byte type;
	private byte[] session;
	private byte[] sequence;
	private byte[] data;

	/**
	 * Stores the arrays as given, without copying, so later changes to them show through the
	 * getters.
	 */
	public RmisData(byte type, byte[] session, byte[] sequence, byte[] d) {
		this.type = type;
		this.session = session;
		this.sequence = sequence;
		this.data = d;
	}

	@Override
	public byte getType() {
		return type;
	}

	@Override
	public byte[] getSession() {
		return session;
	}

	@Override
	public byte[] getSequence() {
		return sequence;
	}

	@Override
	public byte[] getData() {
		return data;
	}

}
