/*
 * One parsed message: mode type byte, optional session and sequence bytes, and payload.
 */
package com.lorleno.core.rmis.data;

public interface IRmisData {
	byte getType();
	
	byte[] getSession();//会话
	
	byte[] getSequence();//消息序列号
	
	byte[] getData();//数据
}
