package com.lorleno.core.rmis.data;

/**
 * A message mode: its id byte plus optional session and sequence factories that decide the packet
 * header.
 */
public interface IRmisMode {
	
	byte getId();
	
	void setSessionFactory(ISessionFactory sessionFactory);
	
	ISessionFactory getSessionFactory();
	
	void setSequenceFactory(ISequenceFactory sequenceFactory);
	
	ISequenceFactory getSequenceFactory();
	
}
