/*
 * Logging facade. A Log built with a class forwards each level to a log4j Logger, while one built
 * with no arguments leaves the logger null and does nothing. getLog caches one instance per
 * package name in a ConcurrentHashMap, and the instance it creates is a SystemOutLog. The first
 * class requested from a package fixes the class name printed for the whole package. SystemOutLog
 * writes timestamped lines to standard output, or to standard error for the error level.
 */
package com.lorleno.core.utils.plain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 日志工具类
 */
public class Log {
	private Logger log;
	/**
	 * Fills a list with the byte 65 in a loop and prints a counter on each outer pass; it does not
	 * use the logger.
	 */
	public static void main(String[] args) {
		List<Byte> list = new ArrayList<Byte>();
		int index = 0;
		for(int i=0;i<1000000;i++){
			for(int j=0;j<100000;j++)
				list.add((byte) 65);
			System.out.println(index++);
		}
	}

	/**
	 * Binds a log4j logger for c. Subclasses use the protected no-arg constructor, which leaves
	 * log null so the base methods below are no-ops.
	 */
	protected Log(Class<?> c) throws Throwable{
		log = Logger.getLogger(c);
	}

	protected Log(){
	}

	/** key 为包名 value 为log实例*/
	private static final Map<String, Log> logs = new ConcurrentHashMap<String, Log>();

	/**
	 * 根据o的类获得一个Log实例.
	 * 实例放在一个容器中.
	 * @param o 对象或类
	 */
	public static Log getLog(Object o){
		if(o instanceof Class) return getLog((Class<?>)o);
		return getLog(o.getClass());
	}

	/**
	 * 获得一个log
	 * 同一个包里的类返回同一个log对象, 包名下第一个类决定了这个log的输出类名
	 */
	public static Log getLog(Class<?> c){
		Log l;
		String name = c.getPackage().getName();
		l = logs.get(name);
		// The unlocked read is cheap on a ConcurrentHashMap. The second read inside the lock
		// ensures that two threads racing on a new package still share one instance.
		if(null==l)
			synchronized (logs) {
				l = logs.get(name);
				if(null==l){
					l = new SystemOutLog(c);
					logs.put(name, l);
				}
			}
		return l;
	}

	public void i(Object msg) {
		if(null!=log)
		log.info(msg);
	}

	public void d(Object msg) {
		if(null!=log)
		log.debug(msg);
	}

	public void d(Object msg, Throwable e) {
		if(null!=log)
		log.debug(msg,e);
	}

	public void i(Object msg, Throwable e) {
		if(null!=log)
		log.info(msg,e);
	}

	public void w(Object msg) {
		if(null!=log)
		log.warn(msg);
	}

	public void w(Object msg, Throwable e) {
		if(null!=log)
		log.warn(msg,e);
	}

	public void e(Object msg) {
		if(null!=log)
		log.error(msg);
	}

	public void e(Object msg, Throwable e) {
		if(null!=log)
		log.error(msg,e);
	}

	/**
	 * Every level method is synchronized on the instance, so output lines from one instance, which
	 * is one package, do not interleave.
	 */
	static class SystemOutLog extends Log{
		private String classname;

		SystemOutLog(Class<?> c){
			classname = null==c?"null":c.getName();
		}

		@Override
		public synchronized void i(Object msg) {
			String x = "	info:["+classname+"]	";
			print(msg, x);
		}
		protected void print(Object msg, String x) {
			System.out.println(getTime()+x+printMsg(msg));
			// A Throwable passed as the message also has its stack trace printed, and
			// printStackTrace goes to standard error.
			if(null!=msg&&msg instanceof Throwable){
				((Throwable)msg).printStackTrace();
			}
		}
		protected Object printMsg(Object msg) {
			// A null message prints as an empty string rather than "null".
			if(null==msg) return "";
			return msg;
		}
		@Override
		public synchronized void d(Object msg) {
			String x = "	debug:["+classname+"]	";
			print(msg, x);
		}
		@Override
		public synchronized void d(Object msg, Throwable e) {
			String x = "	debug:["+classname+"]	";
			print(msg, x);
			exceptionPrint(e);
		}
		protected void exceptionPrint(Throwable e) {
			if(null!=e) e.printStackTrace();
		}
		@Override
		public synchronized void i(Object msg, Throwable e) {
			String x = "	info:["+classname+"]	";
			print(msg, x);
			exceptionPrint(e);
		}
		@Override
		public synchronized void w(Object msg) {
			String x = "	warning:["+classname+"]	";
			print(msg, x);
		}
		@Override
		public synchronized void w(Object msg, Throwable e) {
			String x = "	warning:["+classname+"]	";
			print(msg, x);
			exceptionPrint(e);
		}

		@Override
		public synchronized void e(Object msg) {
			String x = "	error:["+classname+"]	";
			err(msg, x);
		}
		@Override
		public synchronized void e(Object msg, Throwable e) {
			String x = "	error:["+classname+"]	";
			err(msg, x);
			exceptionPrint(e);
		}

		protected void err(Object msg, String x) {
			System.err.println(getTime()+x+printMsg(msg));
			if(null!=msg&&msg instanceof Throwable)
				((Throwable)msg).printStackTrace();
		}
		protected String getTime(){
			// Prefixes each line with the current time in the pattern yy-MM-dd HH:mm:ss.
			return DateUtils.getDateString(System.currentTimeMillis(), "yy-MM-dd HH:mm:ss");
		}
	}

}
