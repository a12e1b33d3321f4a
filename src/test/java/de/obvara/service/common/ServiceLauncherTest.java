package de.obvara.service.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.obvara.claptz.IExtension;
import de.obvara.claptz.impl.ExtensionOperation;
import de.obvara.service.container.CommonServiceContainer;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.tools.concurrent.ExecutorEnvironment;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.IElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The launcher and the installer it runs: the installer's operations on the extensions of
 * "com.cabaret.service", the launcher's start and stop of the registered containers.
 */
class ServiceLauncherTest {

	@Test
	void installerPutsTheContainersFirstAndKeepsTheElementOrder() {
		// an installed extension of four containers with seven services each
		List<IElement> elements = new ArrayList<>();
		Map<IElement, Object> attachments = new HashMap<>();
		List<Object> containers = new ArrayList<>();
		List<Object> services = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			Object object = i % 8 == 0 ? mock(IServiceContainerContainer.class) : new Object();
			(i % 8 == 0 ? containers : services).add(object);
			IElement element = ElementFactory.get().createElement(i % 8 == 0 ? "container" : "service");
			elements.add(element);
			attachments.put(element, object);
		}
		IExtension extension = mock(IExtension.class);
		when(extension.getElements()).thenReturn(elements);
		when(extension.getAttachments()).thenReturn(attachments);
		containers.addAll(services);
		assertThat(new ServiceInstaller().basicGetAttachments(extension)).extracting(ExtensionOperation::getObject)
				.containsExactlyElementsOf(containers);
	}

	@Test
	void aStopSoonAfterTheStartStopsWhatTheStartStarted() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		// a start that takes a while, as when its services take long to install
		ServiceLauncher launcher = new ServiceLauncher() {
			@Override
			protected void basicStart() {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				super.basicStart();
			}

			@Override
			protected void basicStop() {
				super.basicStop();
				stopped.countDown();
			}
		};
		CommonServiceContainer container = new CommonServiceContainer() {
			@Override
			protected boolean isBindToProtocolSessionDefault() {
				return false;
			}
		};
		container.setAutoStart(true);
		ServiceContainerRegistry.get().registerServiceContainer(container);
		try {
			launcher.start();
			launcher.stop();
			// gives the stop time to run ahead of the start, if it may
			stopped.await(500, TimeUnit.MILLISECONDS);
			release.countDown();
			ExecutorEnvironment.get().awaitIdle();
			assertThat(container.isStarted()).isFalse();
		} finally {
			container.stop();
			ServiceContainerRegistry.get().unregisterServiceContainer(container);
		}
	}
}
