/*
 * Supplies RMI with plain TCP sockets: each outgoing call gets a new Socket to the given host and
 * port, and each listening port gets a new ServerSocket.
 */
package com.lorleno.core.server.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * RMI直连的socket工厂, 直接用TCP连接主机端口(不经过HTTP代理)
 */
public class RMIDirectSocketFactory extends RMISocketFactory {

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}
}
