package com.meldavik.vms.http.api;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The servlet that publishes REST resources and providers on the content host. Handlers may be
 * registered and unregistered while it runs; changes are applied by reloading the servlet.
 */
public interface RestServlet
{
	/**
	 * Registers a resource or provider class, created by the servlet.
	 */
	public void registerHandler(Class<?> handler);

	public void registerHandlers(Set<Class<?>> handlers);

	/**
	 * Registers a resource or provider instance, served as a singleton.
	 */
	public void registerHandler(Object restHandler);

	public void unregisterHandler(Object restHandler);

	public void unregisterHandler(Class<?> clazz);

	/**
	 * Unregisters every handler instance.
	 */
	public void unregisterHandlers();

	/**
	 * The path the resources are served under.
	 */
	public URI getWebRootPath();

	/**
	 * Waits until the changes made so far are live.
	 */
	public void waitForSettle(long time, TimeUnit unit) throws InterruptedException, TimeoutException;

	/**
	 * Waits until handlers with the given simple class names are live.
	 */
	public void waitForHandlers(List<String> handlerClassNames, int time, TimeUnit unit)
			throws InterruptedException, TimeoutException;
}
