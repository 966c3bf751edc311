/*
 * Runs tests under Robolectric with a class-loader configuration that keeps org.apache.http, and
 * SSLSocketFactory by name, out of the sandbox. Those classes then load from the test class path
 * rather than from android-all, and each test method gets this configuration.
 */
package com.brarelix.MobileAcceleration;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the whole of org.apache.http taken from httpclient's jar: android-all holds its own
 * copies of a few of those classes, and its SSLSocketFactory can't serve httpclient's https connections.
 */
public class HttpClientRunner extends RobolectricTestRunner {
	public HttpClientRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// the class named as well sets this configuration apart (equals() doesn't compare packages), so
		// Robolectric doesn't hand these tests a sandbox made for the others
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
