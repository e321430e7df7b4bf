package com.lorleno.core.rmis.data;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RmisDataHelper {

	private final IRmisMode mode;
	/**
	 * Keyed by mode id byte. Registering an id again replaces the helper and returns the previous
	 * one.
	 */
	private static final Map<Byte, RmisDataHelper> map = new ConcurrentHashMap<Byte, RmisDataHelper>();
	static {
		// Registers mode ids 1 to 4 when the class loads.
		regRmisMode(new RmisLoginMode());
		regRmisMode(new RmisLoginRespMode());

		regRmisMode(new RmisTestMode());
		regRmisMode(new RmisTestRespMode());
	}

	public RmisDataHelper(IRmisMode mode) {
		this.mode = mode;
	}
	
	public static RmisDataHelper getRmisDataHelper(int type) {
		// The cast keeps only the low 8 bits, so 257 finds id 1. An unregistered id returns null.
		return map.get((byte) type);
	}
	
	public static RmisDataHelper regRmisMode(IRmisMode mode){
		return map.put(mode.getId(), new RmisDataHelper(mode));
	}

	/**
	 * Layout: [type][session, sessionFactory.length()][sequence,
	 * sequenceFactory.length()][payload]. The type byte is taken as is. For mode 2, a 20-byte
	 * packet gives 8+8 header bytes and a 3-byte payload. An empty array throws, and a packet
	 * shorter than its header gets zero-padded fields or a copyOfRange exception.
	 */
	public IRmisData parse(byte[] data) {
		// 解析
		int index = 0;
		// type
		byte type = data[index++];
		// session可以不存在
		byte[] session = null;
		byte[] sequence = null;
		// 配置会话id，那么封包前应该有会话id
		ISessionFactory sessionFactory = mode.getSessionFactory();
		if (null != sessionFactory) {
			// 已经有会话id的length长度，获取并将下标移动到data
			session = Arrays.copyOfRange(data, index, index
					+ sessionFactory.length());
			index += sessionFactory.length();
		}
		// sequence
		ISequenceFactory sequenceFactory = mode.getSequenceFactory();
		if (null != sequenceFactory) {
			sequence = Arrays.copyOfRange(data, index, index
					+ sequenceFactory.length());
			index += sequenceFactory.length();
		}
		// data
		byte[] d = Arrays.copyOfRange(data, index, data.length);

		return new RmisData(type, session, sequence, d);
	}

	public byte[] pack(final byte[] data) throws RmisDataException {
		return pack(data, null);
	}

	/**
	 * get packed data
	 * 
	 * @param data
	 * @param session
	 * @return
	 * @throws RmisDataException
	 */
	public byte[] pack(final byte[] data, final byte[] session)
			throws RmisDataException {
		return pack(data, session, null);
	}

	/**
	 * A null or empty session requires a mode without a session factory, and a non-empty session
	 * requires one; the same holds for the sequence. Both are copied at their own length, so each
	 * must be exactly its factory's length() bytes or parse will misalign. For mode 2, an 8-byte
	 * session and an 8-byte sequence with 5 data bytes give 1+8+8+5 = 22 bytes.
	 */
	public byte[] pack(final byte[] data, final byte[] session,
			final byte[] sequence) throws RmisDataException {
		// session
		byte[] s;
		ISessionFactory sessionFactory = mode.getSessionFactory();
		if (null == session || 0 == session.length) {
			// 传入的是默认的null或者byte[0]
			if (null == sessionFactory || 0 >= sessionFactory.length()) {
				// 工厂不存在 或 工厂生成长度不够 == 不需要sessionId
				s = new byte[0];
			} else {
				// 配置了sessionFactory，但没有传入session
				throw new RmisDataException("session生成工程异常");
			}
		} else {
			if (null == sessionFactory || 0 >= sessionFactory.length()) {
				// 是设置了session，但是sessionFacotry 没有，说明是有差异的，可能会出现bug
				throw new RmisDataException("");
			} else {
				// 已经设置了session，那么就直接使用
				s = session;
			}
		}
		// sequence
		byte[] se;
		ISequenceFactory sequenceFactory = mode.getSequenceFactory();
		if (null == sequence || 0 == sequence.length) {
			if (null == sequenceFactory || 0 >= sequenceFactory.length()) {
				// 不需要sequence
				se = new byte[0];
			} else {
				// 配置了sequenceFactory，但没有传入sequence
				throw new RmisDataException();
			}
		} else {
			if (null == sequenceFactory || 0 >= sequenceFactory.length()) {
				// 是设置了sequence，但是sequenceFacotry 没有，说明是有差异的，可能会出现bug
				throw new RmisDataException();
			} else {
				se = sequence;
			}
		}

		// data
		byte[] d;
		// A null payload is packed as an empty one.
		if (null == data) {
			d = new byte[0];
		} else {
			d = data;
		}

		// grant byte array
		byte[] result = new byte[1 + s.length + se.length + d.length];
		int pos = 0;
		// mode
		result[pos++] = mode.getId();
		// session
		System.arraycopy(s, 0, result, pos, s.length);
		pos += s.length;
		// sequence
		System.arraycopy(se, 0, result, pos, se.length);
		pos += se.length;
		// data
		System.arraycopy(d, 0, result, pos, d.length);
		return result;
	}

	public IRmisMode getMode() {
		return mode;
	}

}
