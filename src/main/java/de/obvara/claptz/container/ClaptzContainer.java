package de.obvara.claptz.container;

import de.obvara.claptz.IExtensionPoint;
import de.obvara.claptz.InstrumentRegistry;
import de.obvara.claptz.impl.ExtensionPointHandlerAdapter;
import de.obvara.claptz.io.DescriptorInstrument;
import de.obvara.document.model.DocumentOutlet;
import de.obvara.document.model.IDocumentType;
import de.obvara.tools.bean.BeanContainer;
import de.obvara.tools.bean.IBeanContainer;
import de.obvara.tools.concurrent.ExecutorEnvironment;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.servicelocator.ServiceLocator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin container. On start it reads the instruments of its providers (declaring what the
 * symbols given to {@link #ppDefine(String)} allow) and registers them with the
 * {@link InstrumentRegistry}, hands their document types to {@link DocumentOutlet}, runs the
 * installers of their extension points that are not deferred, and creates and starts their bean
 * components in a bean container, which it keeps in the ServiceLocator. Stop undoes this.
 */
public class ClaptzContainer {

	private static final Logger Log = LoggerFactory.getLogger(ClaptzContainer.class);

	private IBeanContainer beanContainer;

	private final Set<String> defines = new LinkedHashSet<>();

	/**
	 * The instruments this container registered.
	 */
	private final List<DescriptorInstrument> instruments = new ArrayList<>();

	private final List<IInstrumentProvider> providers = new ArrayList<>();

	public ClaptzContainer() {
		super();
	}

	/**
	 * Providers are read in the order they were added.
	 */
	public synchronized void addInstrumentProvider(IInstrumentProvider provider) {
		providers.add(provider);
	}

	private void basicStart() throws Exception {
		hookStartBefore();
		InstrumentRegistry registry = InstrumentRegistry.get();
		for (IInstrumentProvider provider : providers) {
			for (DescriptorInstrument instrument : provider.findInstruments(defines)) {
				if (registry.lookupInstrument(instrument.getId()) != null) {
					Log.info("instrument '{}' is registered already, the registered one is kept", instrument.getId()); //$NON-NLS-1$
					continue;
				}
				registry.registerInstrument(instrument);
				instruments.add(instrument);
			}
		}
		for (DescriptorInstrument instrument : instruments) {
			for (IElement element : instrument.getDocumentTypes()) {
				DocumentOutlet.get().addDocumentType(
						(IDocumentType) ElementTools.createObject(element, IDocumentType.class, instrument, Args.create()));
			}
		}
		for (DescriptorInstrument instrument : instruments) {
			for (IExtensionPoint extensionPoint : instrument.getExtensionPoints()) {
				if (extensionPoint.getInstaller() instanceof ExtensionPointHandlerAdapter) {
					ExtensionPointHandlerAdapter installer = (ExtensionPointHandlerAdapter) extensionPoint.getInstaller();
					if (!installer.isDeferred()) {
						installer.install();
					}
				}
			}
		}
		beanContainer = new BeanContainer();
		for (DescriptorInstrument instrument : instruments) {
			for (IElement element : instrument.getComponents()) {
				beanContainer.createBean(element, instrument);
			}
		}
		ServiceLocator.get().put(IBeanContainer.class, beanContainer);
		beanContainer.start();
	}

	/**
	 * Called first when the container starts; does nothing here.
	 */
	protected void hookStartBefore() throws Exception {
	}

	/**
	 * Defines the symbol for the descriptors read at start: a child of "instrument" with
	 * if="symbol" is declared.
	 */
	public synchronized void ppDefine(String symbol) {
		defines.add(symbol);
	}

	/**
	 * A checked failure is thrown wrapped in an IllegalStateException.
	 */
	public synchronized void start() {
		try {
			basicStart();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("starting the claptz container failed", e); //$NON-NLS-1$
		}
	}

	/**
	 * Stops the bean components and unregisters the instruments this container registered.
	 */
	public synchronized void stop() {
		if (beanContainer != null) {
			beanContainer.stop();
			// bean components such as the service launcher stop on the shared executor
			ExecutorEnvironment.get().awaitIdle();
			ServiceLocator.get().remove(IBeanContainer.class);
			beanContainer = null;
		}
		for (DescriptorInstrument instrument : instruments) {
			InstrumentRegistry.get().unregisterInstrument(instrument);
		}
		instruments.clear();
	}
}
