package com.lorleno.core.server.service;

import com.lorleno.core.service.Login;
import com.lorleno.core.service.Publish;
import com.lorleno.core.service.Service;

/** Test service: its rows go to the table service_probe. */
@Service(impl = "com.lorleno.core.server.service.ProbeServiceImpl")
@Publish
public interface IProbeService {

	@Login
	String login(String user);

	@Publish(mode = Publish.Mode.NO_SESSION)
	String echo(String s);

	@Publish(mode = Publish.Mode.NO_SESSION)
	String echo(int i);

	String whoami();

	/** Inserts name, then throws when name ends with "!". */
	void write(String name) throws Exception;

	/** Two nested write calls through the proxy, in the caller's transaction. */
	void writeTwo(String first, String second) throws Exception;

	@Publish(mode = Publish.Mode.NO_PUBLISH)
	int count(String name) throws Exception;
}
