/*
 * Builds client-side proxies that forward service calls over Java RMI to a remote IRmiRemote
 * object found in the registry at one host and port. Each call looks up the remote object and logs
 * in once with the configured RmiUser if no session is held. It then sends an RmiRemote describing
 * the interface, method, arguments and session. The session id lives on the factory and is shared
 * by all its proxies; a server error with code 5 clears it and triggers a fresh login and retry.
 */
package com.lorleno.core.server.rmi;

import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.utils.thread.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;

public class RemoteServiceFactory extends ServiceFactory {
	private static final RMIDirectSocketFactory rmiFactory = new RMIDirectSocketFactory();//rmi 直连
	
	public static void main(String[] args) throws IOException {
		final RemoteServiceFactory rsf = new RemoteServiceFactory();
		RmiUser user = new RmiUser();
		user.setUserName("test");
		user.setPassword("PASSWORD_PLACEHOLDER");
		rsf.setUser(user);
		
		
		File f = new File("/Users/someone/Documents/myjob/rmiTest.txt");
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final RandomAccessFile rf = new RandomAccessFile(f, "rw");
		rf.seek(rf.length());
		
		for (int i = 0; i < 0; i++) {
			AsyncTask<Void, Void> task = new AsyncTask<Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) throws Throwable {
					test(rsf,rf);
					System.out.println(index++);
					return null;
				}
			};
			task.execute();
		}
		
		test(rsf,null);
		
		try {
			Thread.sleep(30000);
			rf.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	static int index = 0;
	
	@SuppressWarnings("unused")
	private static void test(RemoteServiceFactory rsf,RandomAccessFile rf) throws IOException {
	}
	
	private String session;
	
	private String remoteIp = "127.0.0.1";
	private Integer remotePort = 9700;
	private RmiUser user;
	
	private RemoteServiceFactory(){}
	
	public RemoteServiceFactory(String ip){
		this(ip,9700);
	}
	
	public RemoteServiceFactory(String ip,int port){
		remoteIp = ip;
		remotePort = port;
	}
	
	public String getSession() {
		return session;
	}
	
	public void setUser(RmiUser user) {
		this.user = user;
	}
	
    @Override
	protected InvocationHandler getInvocationHandler(Class<?> c) {
		return new RemoteBaseInvocationHandler(c, this);
	}
    
	@Override
	public Connection newConnection() {
		return null;
	}
    
    final static class RemoteBaseInvocationHandler implements InvocationHandler{
    	private Class<?> c;
    	private RemoteServiceFactory f;
    	RemoteBaseInvocationHandler(Class<?> c,RemoteServiceFactory remoteManagerFactory){
    		this.c = c;
    		this.f = remoteManagerFactory;
    	}

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        	// Read on every call, so the registry is looked up again each time rather than caching
        	// the remote stub.
        	String ip = f.remoteIp;
        	int port = f.remotePort;
        	IRmiRemote remote;
        	try {
	        	Registry r = LocateRegistry.getRegistry(ip,port,rmiFactory);
	        	
	        	// If the first lookup fails, the name is unbound and looked up once more; any
	        	// failure in this block becomes one RemoteException.
	        	try {
	        		remote = (IRmiRemote) r.lookup(IRmiRemote.class.getName());
				} catch (Exception e1) {
					e1.printStackTrace();
					r.unbind(IRmiRemote.class.getName());
					remote = (IRmiRemote) r.lookup(IRmiRemote.class.getName());
				}
        	} catch (Throwable e) {
				throw new RemoteException("未能找到远程代理对象，请检查是否注册远程代理，远程地址或端口是否正确",e);
			}
        	int autoLoginCount = 3;
            return request(method, args, remote, autoLoginCount);
        }
        
        /**
         * Example: when calls keep being rejected with code 5, the retries receive counts 2, 1 and
         * 0, and a rejection at count 0 rethrows, so at most four attempts are made.
         */
        private Object request(Method method, Object[] args, IRmiRemote remote, int autoLoginCount) throws RemoteException, Throwable{
        	// Login happens lazily on first use or after a code 5 cleared the session; login
        	// failures are printed with their code and rethrown.
        	if(f.session == null){
        		try {
					f.session = login(remote);
				} catch (RmiException e) {
					System.out.println(e.getCode());
					throw e;
				}
        	}
        	
        	RmiRemote rmi = new RmiRemote();
        	rmi.setManagerClass(c.getName());
        	rmi.setMethod(method.getName());
        	rmi.setArgs(args);
        	rmi.setSession(f.session);
        	try {
        		return remote.invoke(rmi);
			} catch (Throwable e) {
				// Walks at most six causes looking for an RmiException; any other error, or any
				// other code, rethrows the original throwable unchanged.
				Throwable e1 = e;
				int i = 6;
				while(!(e1 instanceof RmiException) && i-- > 0 && e1.getCause() != null){
					e1 = e1.getCause();
				}
				if(e1 instanceof RmiException){
					int code = ((RmiException)e1).getCode();
					switch (code) {
					case 5:
						f.session = null;
						if(autoLoginCount-- > 0){
							return request(method, args, remote, autoLoginCount);
						}
						break;
					default:
						break;
					}
				}
				
        		throw e;
			}
        }
        
        /**
         * Sends the RmiUser to the server's IRmiLogin login method and returns the session id.
         * Wrapper exceptions are peeled off so callers see the server's RmiException or
         * RemoteException; anything else is wrapped in a new RemoteException.
         */
        private String login(IRmiRemote remote) throws RemoteException{
        	RmiRemote rmi = new RmiRemote();
        	rmi.setManagerClass(IRmiLogin.class.getName());
        	rmi.setMethod("login");
        	rmi.setArgs(f.user);
        	try {
        		return (String) remote.invoke(rmi);
			} catch (Throwable e) {
				Throwable e1 = e;
				while( 
						e1 instanceof UndeclaredThrowableException
						|| e1 instanceof InvocationTargetException 
						|| e1 instanceof ServerException){
					e1 = e1.getCause();
				}
				if(e1 instanceof RmiException){
					throw (RmiException)e1;
				}
				if(e1 instanceof RemoteException){
					throw (RemoteException)e1;
				}
				throw new RemoteException("内部方法调用异常",e1);
			}
        }
    }

}
