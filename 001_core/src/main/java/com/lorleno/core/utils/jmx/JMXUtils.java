package com.lorleno.core.utils.jmx;

import com.lorleno.core.utils.jmx.base.ThreadPoolManagerMBean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * JMX monitoring utils class.
 */
public class JMXUtils {
	/**
	 * Added the lorleNo framework of thread-pool monitoring.
	 */
	public final static void addCoreSystemJMX(){ 
		JMXUtils.addJMXServer(new ThreadPoolManagerMBean());
	}
	/**
	 * Set up monitoring system services to monitor the given object.
	 * @param bean Objects to be monitored.
	 */
	public final static void addJMXServer(Object bean){
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName(bean.getClass().getPackage().getName()
					+ ":name=" + bean.getClass().getSimpleName()); 
			server.registerMBean(bean, objectName);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
