/*
 * Stand-in for the server that the launcher starts. It is not the server and does none of its
 * work: it only reports what the launcher handed it, so that a launch can be seen and tested.
 */
package com.day.j2ee.server;

import java.util.Arrays;

public class Server {

	public static void main(String[] args) {
		System.out.println("stand-in server: arguments " + Arrays.asList(args));
		System.out.println("stand-in server: server directory "
				+ System.getProperty("cq3.bootstrap.server.dir") + ", loaded from "
				+ Server.class.getProtectionDomain().getCodeSource().getLocation());
	}
}
