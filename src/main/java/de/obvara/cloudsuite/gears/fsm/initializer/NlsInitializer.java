/*
 * Installs a thread-based NLS context and a message bundle factory in the ServiceLocator during
 * context initialization. The i18n directory comes from the prefixed "i18n.dir" property, or
 * otherwise from the prefixed "config.shared" directory joined with "i18n". If a class loader can
 * be built for that directory, a factory reading from it is combined with the toolkit's default
 * factory. The default factory is added in every case, so a factory is always registered even when
 * the directory is missing or its lookup fails.
 */
package de.obvara.cloudsuite.gears.fsm.initializer;

import de.obvara.tools.application.ApplicationComponent;
import de.obvara.tools.file.PathTools;
import de.obvara.tools.message.BasicMessageBundleFactory;
import de.obvara.tools.message.IMessageBundleFactory;
import de.obvara.tools.message.MessageTools;
import de.obvara.tools.message.NlsContextMessageBundleFactory;
import de.obvara.tools.nls.INlsContext;
import de.obvara.tools.nls.ThreadNlsContext;
import de.obvara.tools.servicelocator.ServiceLocator;
import de.obvara.tools.string.StringTools;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.annotation.Order;

@Order(NlsInitializer.PRECEDENCE)
public class NlsInitializer
		implements
		ApplicationContextInitializer<ConfigurableApplicationContext> {

	/**
	 * Public so other initializers can order themselves relative to this one.
	 */
	public static final int PRECEDENCE = -98;

	private static final Logger Log = LoggerFactory.getLogger(NlsInitializer.class);

	public void initialize(ConfigurableApplicationContext applicationContext) {
		ThreadNlsContext nlsContext = new ThreadNlsContext();
		ServiceLocator.get().put(INlsContext.class, nlsContext);
		// Starts empty; each combineFactory call adds one source.
		IMessageBundleFactory factory = null;
		// i18n directory, defaults to "i18n" in the shared config directory
		String key = ApplicationComponent.get().prefixProperty("i18n.dir");
		String i18nDir = applicationContext.getEnvironment().getProperty(key);
		// Fallback example: with config.shared set to /etc/app, i18nDir becomes /etc/app/i18n.
		if (StringTools.isEmpty(i18nDir)) {
			key = ApplicationComponent.get().prefixProperty("config.shared");
			i18nDir = PathTools.join(applicationContext.getEnvironment().getProperty(key), "i18n");
		}
		try {
			ClassLoader classLoader = BasicMessageBundleFactory.createClassLoader(null, i18nDir);
			// A null class loader means nothing usable was found, so only the default factory is
			// used.
			if (classLoader != null) {
				NlsContextMessageBundleFactory directoryFactory = new NlsContextMessageBundleFactory();
				directoryFactory.setClassloader(classLoader);
				factory = MessageTools.combineFactory(factory, directoryFactory);
				Log.info("i18n resources loaded from {}", i18nDir);
			} else {
				Log.info("i18n no local resources at ({})", i18nDir);
			}
		} catch (IOException e) {
			// The failure is logged and startup continues with only the default factory.
			Log.warn("i18n resources lookup failed for {}", i18nDir, e);
		}
		// add a factory using the toolkit resource loading
		factory = MessageTools.combineFactory(factory, new NlsContextMessageBundleFactory());
		ServiceLocator.get().put(IMessageBundleFactory.class, factory);
	}
}
