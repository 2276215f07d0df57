// Plain stand-in for the game's update server, which is not rebuilt: it serves one folder over HTTP on
// a loopback port through Jetty's ResourceHandler, which answers HEAD, GET and byte ranges (206, and
// 416 past the end). The update answer is the folder's android_update_data_xiaomi.php.
package com.obrevo.stubs;

import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class UpdateServer {
	/**
	 * Port 0 takes a free one; server.getURI() tells which.
	 */
	public static Server start(int port, Path folder) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(server).newResource(folder));
		server.setHandler(files);
		server.start();
		return server;
	}
}
