/*
 * Lifecycle bean that brings the service containers up and down on a background executor. Starting
 * runs the installer of the "com.cabaret.service" extension point, which fills
 * ServiceContainerRegistry, then starts each registered container marked auto-start; stopping
 * stops every registered container. The started flag, guarded by lock, makes a repeated start or
 * stop a no-op. The flag changes before the background work runs, so isStarted reports the
 * requested state, not completion.
 */
package de.obvara.service.common;

import de.obvara.claptz.IExtensionPoint;
import de.obvara.claptz.InstrumentRegistry;
import de.obvara.claptz.InstrumentRegistryException;
import de.obvara.claptz.impl.ExtensionPointHandlerAdapter;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.tools.bean.BeanComponent;
import de.obvara.tools.component.IStartStop;
import de.obvara.tools.concurrent.ExecutorEnvironment;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.reporter.Reporter;

import java.util.Set;
import java.util.concurrent.Future;

@BeanComponent(role = "container.lifecycle")
public class ServiceLauncher implements IStartStop {

	private static org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(ServiceLauncher.class);

	private static final IMessageBundle Msg = PACKAGE.Messages;

	private Object lock = new Object();

	private boolean started = false;

	private volatile Future activeAction;

	public ServiceLauncher() {
		super();
	}

	protected void basicStart() {
		IExtensionPoint ep = InstrumentRegistry.get().lookupExtensionPoint(ServiceInstaller.XP_SERVICE);
		if (ep == null) {
			Log.warn("extension point 'com.cabaret.service' not available");
		} else {
			// The cast requires the installer to be an ExtensionPointHandlerAdapter. An install
			// failure is only logged, and containers already in the registry are still started
			// below.
			ExtensionPointHandlerAdapter installer = (ExtensionPointHandlerAdapter) ep.getInstaller();
			try {
				installer.install();
			} catch (InstrumentRegistryException e) {
				Log.warn("extension point 'com.cabaret.service' service installation failed", e);
			}
		}

		IServiceContainerContainer[] containers = ServiceContainerRegistry.get().getServiceContainers();
		// Each container is started on its own; a failure is reported and the loop goes on with
		// the next container.
		for (IServiceContainerContainer container : containers) {
			if (container.isAutoStart()) {
				try {
					container.start();
				} catch (Exception e) {
					Reporter
							.get()
							.reportError(
									Msg.getString("ServiceLauncher.report.title"),
									Msg.getString("ServiceLauncher.reportStartFailed",
											new Object[] { container.getId() }), e, 0);
				}
			}
		}
	}

	protected void basicStop() {
		IServiceContainerContainer[] containers = ServiceContainerRegistry.get().getServiceContainers();
		// Every registered container is stopped, whether or not it was auto-started.
		for (IServiceContainerContainer container : containers) {
			try {
				container.stop();
			} catch (Exception e) {
				Reporter
						.get()
						.reportError(
								Msg.getString("ServiceLauncher.report.title"),
								Msg.getString("ServiceLauncher.reportStopFailed", new Object[] { container.getId() }),
								e, 0);
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void start() {
		synchronized (lock) {
			if (started) {
				return;
			}
			started = true;
		}
		// activeAction holds the pending task and the task clears it itself when done; it is
		// volatile because the executor thread writes it.
		activeAction = ExecutorEnvironment.get().getService().submit(() -> {
				Log.debug("service launcher starting");
				basicStart();
				Log.debug("service launcher started");
				activeAction = null;
		});
	}

	@Override
	public void stop() {
		synchronized (lock) {
			if (!started) {
				return;
			}
			started = false;
		}
		activeAction = ExecutorEnvironment.get().getService().submit(() -> {
				Log.debug("service launcher stopping");
				basicStop();
				Log.debug("service launcher stopped");
				activeAction = null;
		});
	}

	/**
	 * Bean callback
	 * 
	 * @param visited
	 *            Already visited components.
	 * @return <code>true</code>
	 */
	public boolean stopRequested(Set visited) {
		return true;
	}

}
