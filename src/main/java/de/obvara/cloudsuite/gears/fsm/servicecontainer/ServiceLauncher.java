/*
 * Starts and stops service containers looked up by id in an injected registry, acting only when
 * the container's started state differs from the request. Any failure, including an unknown id, is
 * logged and rethrown wrapped in a ServiceException.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer;

import de.obvara.service.api.ServiceException;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.StandardServiceContainerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("removal")
public class ServiceLauncher {
	private static final Logger Log = LoggerFactory.getLogger(ServiceLauncher.class);
	/**
	 * Filled by Spring injection; until then a call fails with a NullPointerException, which the
	 * catch below logs and wraps.
	 */
	@Autowired
	private StandardServiceContainerRegistry containerRegistry;

	public void start(String containerId) throws ServiceException {
		try {
			IServiceContainerContainer serviceContainer = containerRegistry.lookupServiceContainer(containerId);
			if (serviceContainer == null) {
				// Thrown inside the try, so it is caught below, logged and wrapped a second time.
				throw new ServiceException(containerId + " not found");
			}
			// An already started container is left alone, so repeated start calls do nothing.
			if (!serviceContainer.isStarted()) {
				serviceContainer.start();
			}
		} catch (Exception e) {
			Log.error("Failed to start container {}", containerId, e);
			throw new ServiceException(e);
		}
	}

	public void stop(String containerId) throws ServiceException {
		try {
			IServiceContainerContainer serviceContainer = containerRegistry.lookupServiceContainer(containerId);
			if (serviceContainer == null) {
				throw new ServiceException(containerId + " not found");
			}
			if (serviceContainer.isStarted()) {
				serviceContainer.stop();
			}
		} catch (Exception e) {
			Log.error("Failed to stop container {}", containerId, e);
			throw new ServiceException(e);
		}
	}
}
