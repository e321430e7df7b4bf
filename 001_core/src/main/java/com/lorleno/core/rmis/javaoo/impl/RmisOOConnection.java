/*
 * Server-side connection that serializes IRmisOO objects to byte arrays and back. Until
 * RmisOOServer has put the login flag on this connection, deserialization is limited to a narrow
 * set of classes. After login, any class the stream can resolve is accepted.
 */
package com.lorleno.core.rmis.javaoo.impl;

import com.lorleno.core.rmis.client.IRmisUser;
import com.lorleno.core.rmis.impl.RmisConnection;
import com.lorleno.core.rmis.impl.RmisServer;
import com.lorleno.core.rmis.javaoo.IRmisOO;
import com.lorleno.core.rmis.javaoo.IRmisOOConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.channels.SocketChannel;

/**
 * 数据传输
 *
 */
public class RmisOOConnection extends RmisConnection implements IRmisOOConnection {

	public RmisOOConnection(SocketChannel channel, RmisServer rmisServer) {
		super(channel, rmisServer);
	}
	
	public RmisOOConnection(SocketChannel channel, String id) {
		super(channel, id);
	}
	public void writeObject(IRmisOO data) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			ObjectOutputStream oos = new ObjectOutputStream(out);
			try{
				oos.writeObject(data);
				write(out.toByteArray());
			}finally{
				oos.close();
			}
		}finally{
			out.close();
		}
	}
	public IRmisOO readObject() throws IOException{
		byte[] read = read();
		if(null == read || 0 == read.length){
			return null;
		}
		ByteArrayInputStream  in = new ByteArrayInputStream(read);
		try{
			ObjectInputStream ois = new ObjectInputStream(in) {
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Before the peer has logged in only its login (an IRmisUser) and classes of
					// java.lang, java.util, java.math, java.time, java.sql and com.lorleno (and
					// their arrays) are built.
					Class<?> c = super.resolveClass(desc);
					// Arrays are unwrapped to their element type, so String[][] is checked as
					// String and int[] counts as primitive.
					Class<?> t = c;
					while (t.isArray()) {
						t = t.getComponentType();
					}
					// For example, java.lang.String passes the first pattern.
					// java.lang.reflect.Method fails it because [^.]+ allows no further dot.
					// Classes in java.util.concurrent pass the second pattern because .+ spans
					// subpackages.
					if (null == getAttachment(RmisOOServer.SessionToken) && !t.isPrimitive()
							&& !IRmisUser.class.isAssignableFrom(t) && !t.getName().matches(
							"java\\.lang\\.[^.]+|java\\.(util|math|time|sql)\\..+|com\\.lorleno\\..+"))
						throw new InvalidClassException(t.getName(), "unexpected class");
					return c;
				}
			};
			try{
				return (IRmisOO) ois.readObject();
			}catch(Exception e){
				// The InvalidClassException raised by the class filter also ends up wrapped here.
				throw new IOException(e);
			}finally{
				ois.close();
			}
		}finally{
			in.close();
		}
	}
}
