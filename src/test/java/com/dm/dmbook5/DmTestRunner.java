/*
 * Runs each test class under Robolectric with ApiServer started first and its root written to the
 * two system properties the app reads for its API and market hosts.
 */
package com.dm.dmbook5;

import com.dm.dmbook5.server.ApiServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every test: the sandbox leaves org.apache.http to the test class path (android-all carries
 * old copies of some of its classes) and shares the one stand-in API server of this JVM, which it starts
 * and points the app at before the app loads.
 */
public class DmTestRunner extends RobolectricTestRunner {
	public DmTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		String root = ApiServer.start();
		System.setProperty("dmbook5.api.root", root);
		System.setProperty("dmbook5.market.root", root);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages that are not acquired load from the test class path, so the ApiServer class the
		// constructor started outside the sandbox is the same class, with the same static state,
		// that tests reach inside it.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("com.dm.dmbook5.server.")
				.build();
	}
}
