/*
 * Client that exchanges Java-serialized IRmisOO objects with a server. Outgoing requests go
 * through a SimpleRmisOOListener, which caches each object before writing it, then resends it or
 * reports a timeout if no confirmation arrives. Incoming objects are read in readable and passed
 * to the same listener. When a user listener is set, that listener confirms each ordinary object,
 * runs the user listener and handles receipts. The retry count is fixed at one because only the
 * private constructor accepts it.
 */
package com.lorleno.core.rmis.javaoo.impl;

import com.lorleno.core.rmis.client.IRmisUser;
import com.lorleno.core.rmis.client.RmisClient;
import com.lorleno.core.rmis.javaoo.IRmisOO;
import com.lorleno.core.rmis.javaoo.IRmisOOClient;
import com.lorleno.core.rmis.javaoo.IRmisOOServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * RMIS对象客户端<br>
 * 需要在创建后等待用户登陆,只有当用户登陆成功后,才能进行数据的接收和发送<br>
 * 可以是继承TUser,在TUser中添加更多数据,实现更多功能<br>
 *
 */
public class RmisOOClient<TUser extends IRmisUser> extends RmisClient<TUser> implements IRmisOOClient<TUser> {
	private static final long TimeOut = 60000;
	private static final int RetryCount = 1;
	private final SimpleRmisOOListener listener;
	private final long timeOut;
	
	/**
	 * 连接参数设置
	 * @param serverAddress 服务器IP
	 * @param port 服务器端口
	 */
	public RmisOOClient(String serverAddress, int port){
		this(serverAddress, port, TimeOut);
	}
	/**
	 * 
	 * @param serverAddress 服务器IP
	 * @param port 服务器端口
	 * @param timeOut 软件层超时时间,会进行重发
	 */
	public RmisOOClient(String serverAddress, int port, long timeOut){
		this(serverAddress, port, timeOut, RetryCount);
	}
	/**
	 * 
	 * @param serverAddress
	 * @param port
	 * @param timeOut 软件层超时时间,会进行重发
	 * @param retryCount 重发次数
	 */
	private RmisOOClient(String serverAddress, int port, long timeOut, int retryCount){
		super(serverAddress, port);
		this.timeOut = timeOut;
		// The listener raises any timeOut of 1000 ms or less to 1000 ms, so getTimeOut can report
		// a smaller value than the one really used.
		listener = new SimpleRmisOOListener(timeOut, retryCount);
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
		// A null or empty read means no more buffered data and ends the loop in readable.
		if(null == read || 0 == read.length){
			return null;
		}
		ByteArrayInputStream  in = new ByteArrayInputStream(read);
		try{
			ObjectInputStream ois = new ObjectInputStream(in);
			try{
				return (IRmisOO) ois.readObject();
			}catch(Exception e){
				// Class-not-found and cast failures surface to the caller as IOException.
				throw new IOException(e);
			}finally{
				ois.close();
			}
		}finally{
			in.close();
		}
	}
	

	@Override
	public void setListener(IRmisOOServer.IRmisOOListener listener) {
		this.listener.setListener(listener);
	}
	@Override
	protected void readable() throws IOException {
		IRmisOO obj;
		// Errors thrown while handling one object are printed and the loop moves on to the next
		// object.
		while((obj = readObject()) != null ){
			try {
				listener.recv(obj, this);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void request(IRmisOO request) throws IOException {
		listener.out(this, request);
	}
	@Override
	public long getTimeOut() {
		return timeOut;
	}
}
