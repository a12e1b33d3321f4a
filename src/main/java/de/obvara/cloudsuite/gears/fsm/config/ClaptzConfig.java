/*
 * Starts a ClaptzContainer when Spring initializes this bean and stops it on destroy. init first
 * clears the static device-provider, outlet and document registries and removes three
 * ServiceLocator entries. It then builds the container with a jar and an XFS instrument provider,
 * passes any comma-separated claptz.define values to ppDefine, and starts it. Only after start
 * does it register each document type held by the DocumentOutlet as a Spring bean, so that loop
 * must stay after container.start().
 */
package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.claptz.container.ClaptzContainer;
import de.obvara.claptz.container.InstrumentJarProvider;
import de.obvara.claptz.container.InstrumentXFSProvider;
import de.obvara.document.model.DocumentOutlet;
import de.obvara.document.model.IDocumentType;
import de.obvara.security.device.DeviceProviderRegistry;
import de.obvara.security.validation.ValidationEnvironment;
import de.obvara.tools.bean.IBeanContainer;
import de.obvara.tools.bean.IBeanInstallationInstruction;
import de.obvara.tools.factory.Outlet;
import de.obvara.tools.license.LicenseLoader;
import de.obvara.tools.license.LicenseProduct;
import de.obvara.tools.preferences.IPreferencesFactory;
import de.obvara.tools.servicelocator.ServiceLocator;
import de.obvara.tools.string.StringTools;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The claptz configuration.
 * 
 * Starts a {@link ClaptzContainer} and registers the document types found
 * afterwards as beans.
 */
public class ClaptzConfig {

	private static final Logger Log = LoggerFactory.getLogger(ClaptzConfig.class);

	@Autowired(required = false)
	private List<LicenseLoader> licenseLoaders;

	@Autowired(required = false)
	private List<LicenseProduct> licenseProducts;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private GenericApplicationContext applicationContext;

	@Value("${claptz.define:}")
	private String claptzDefine;

	/**
	 * Null until init assigns it; destroy checks for null before stopping.
	 */
	private ClaptzContainer container;

	@PreDestroy
	public void destroy() {
		if (container != null) {
			container.stop();
		}
	}

	@PostConstruct
	@SuppressWarnings("unchecked")
	public void init() {
		// reset all static registries, they may have been 
		// already installed somewhere from other beans
		DeviceProviderRegistry.get().clear();
		Outlet.get().clear();
		DocumentOutlet.get().clear();
		
		ServiceLocator.get().remove(IBeanContainer.class);
		ServiceLocator.get().remove(IPreferencesFactory.class);
		ServiceLocator.get().remove(ValidationEnvironment.class);

		// The anonymous subclass calls super first so the base hook still runs, then logs at debug
		// level each IBeanInstallationInstruction bean in the Spring context.
		container = new ClaptzContainer() {
			@Override
			protected void hookStartBefore() throws Exception {
				super.hookStartBefore();
				Map<String, IBeanInstallationInstruction> instructions = context
						.getBeansOfType(IBeanInstallationInstruction.class);
				for (IBeanInstallationInstruction instruction : instructions.values()) {
					Log.debug("found installation instruction {}", instruction);
				}
			}
		};
		container.addInstrumentProvider(new InstrumentJarProvider());
		container.addInstrumentProvider(new InstrumentXFSProvider());
		// The default after the colon is empty, so the split is skipped when the property is
		// unset. "a,b" gives ppDefine("a") then ppDefine("b"); values are not trimmed, so "a, b"
		// passes " b".
		if (!StringTools.isEmpty(claptzDefine)) {
			Arrays.stream(claptzDefine.split(",")).forEach(container::ppDefine);
		}
		container.start();
		// The unchecked cast lets the bean be registered under the concrete class, and the
		// supplier hands Spring the same instance the outlet holds.
		for (IDocumentType type : DocumentOutlet.get().getDocumentTypes()) {
			applicationContext.registerBean(
					(Class<IDocumentType>) type.getClass(), 
					() -> type);
		}
	}
}
