package edu.cmu.querendipity.test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.runner.notification.RunListener;

import standin.WebStandIn;

/**
 * Registered with surefire: before any test runs, starts the web stand-in on a free port and
 * makes it the HTTP proxy, so downloads reach it and not the internet.
 */
public class WebStandInListener extends RunListener {
	public WebStandInListener() throws IOException {
		InetSocketAddress address = WebStandIn.start(0, new File("stubs/web"));
		System.setProperty("http.proxyHost", address.getHostString());
		System.setProperty("http.proxyPort", String.valueOf(address.getPort()));
	}
}
