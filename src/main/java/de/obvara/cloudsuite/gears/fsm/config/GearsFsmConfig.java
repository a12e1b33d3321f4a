package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.security.provider.BouncyCastleProviderInstaller;
import de.obvara.security.provider.ObvaraProviderInstaller;
import de.obvara.spring.listener.EagerInitializerListener;
import de.obvara.spring.preferences.SpringMappedPreferences;
import de.obvara.spring.properties.PropertySourceSubsetResolver;
import de.obvara.spring.properties.SpringPropertiesElementConfigurationProvider;
import de.obvara.spring.tools.RuntimePlaceholderConfigurer;
import de.obvara.tools.application.ApplicationComponent;
import de.obvara.tools.bean.IBeanInstallationInstruction;
import de.obvara.tools.expression.ExpressionDefinition;
import de.obvara.tools.expression.PreferencesResolver;
import de.obvara.tools.expression.VariableNamespacesResolver;
import de.obvara.tools.license.LicenseProduct;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.preferences.IPreferencesFactory;
import de.obvara.tools.preferences.common.ScopedPreferencesFactory;
import de.obvara.tools.ssl.ConfigurableSslContextProvider;
import de.obvara.tools.ssl.ISslContextProvider;
import de.obvara.tools.ui.toolkit.IToolkit;
import de.obvara.tools.ui.toolkit.WebToolkit;
import de.obvara.tools.webhook.api.IWebhookRegistry;
import de.obvara.tools.webhook.impl.StandardWebhookRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Spring configuration for application.
 */
@Configuration
@ComponentScan("de.obvara.component.spring")
public class GearsFsmConfig {

	/**
	 * Used to resolve the data directory for the preferences factory.
	 */
	@Autowired
	private ConfigurableEnvironment env;

	public GearsFsmConfig() {
	}

	/** The placeholder configurer must be *static* */
	@Bean
	public static RuntimePlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new RuntimePlaceholderConfigurer();
	}

	/**
	 * Install the eager bean initializer.
	 * 
	 * @return new instance of {@link EagerInitializerListener}
	 */
	@Bean
	public EagerInitializerListener eagerInitializer() {
		return new EagerInitializerListener();
	}

	/**
	 * Adapter to access beans and properties by name.
	 * 
	 * @return new instance of {@link SpringPropertiesElementConfigurationProvider}
	 */
	@Bean
	public SpringPropertiesElementConfigurationProvider elementAdapter() {
		return new SpringPropertiesElementConfigurationProvider();
	}

	@Bean
	public ExpressionDefinition expressionDefinitionConfig() {
		// In a proxied @Configuration this call returns the expressionResolverConfig bean itself,
		// not a second resolver.
		return new ExpressionDefinition("config", expressionResolverConfig());
	}

	/**
	 * Provide the expression decl in the form <code>${preferences:key}</code>.
	 * 
	 * @return new instance of {@link ExpressionDefinition}
	 */
	@Bean
	public ExpressionDefinition expressionDefinitionPreferences() {
		return new ExpressionDefinition("preferences", new PreferencesResolver.PreferencesResolverMain());
	}

	/**
	 * Provide the expression decl in the form <code>${preferencesRoot:key}</code>.
	 * 
	 * @return new instance of {@link ExpressionDefinition}
	 */
	@Bean
	public ExpressionDefinition expressionDefinitionPreferencesRoot() {
		return new ExpressionDefinition("preferencesRoot", new PreferencesResolver.PreferencesResolverRoot());
	}

	/**
	 * Provide the expression decl in the form <code>${variables:clientName}</code>.
	 * 
	 * @return new instance of {@link ExpressionDefinition}
	 */
	@Bean
	public ExpressionDefinition expressionDefinitionVariables() {
		return new ExpressionDefinition("variables", new VariableNamespacesResolver());
	}

	@Bean
	public PropertySourceSubsetResolver expressionResolverConfig() {
		// Shared with expressionDefinitionConfig, which binds it to the "config" prefix.
		return new PropertySourceSubsetResolver("config");
	}

	/**
	 * Inform the license environment about the main product of this application.
	 * 
	 * @return new instance of {@link LicenseProduct}
	 */
	@Bean
	public LicenseProduct licenseProduct() {
		// Marked as main product; the version is read from ApplicationComponent when this bean is
		// created.
		LicenseProduct product = new LicenseProduct();
		product.setId("de.obvara.cloudsuite.product.gears.fsm");
		product.setVersion(ApplicationComponent.get().getVersion());
		product.setMain(true);
		product.setContext(this);
		return product;
	}

	/**
	 * Declare and configure the common preferences service.
	 * 
	 * @return new instance of {@link ScopedPreferencesFactory}
	 */
	@Bean
	public IPreferencesFactory preferences() {
		ScopedPreferencesFactory preferences = new ScopedPreferencesFactory();
		preferences.setMainName("de.obvara.prefs.common");
		// preferencesSpring() returns the container's singleton, the same SpringMappedPreferences
		// bean that others get injected.
		preferences.registerPreferences("SPRING", preferencesSpring(), false);

		// Startup fails with IllegalArgumentException if cloudsuite.data.dir is not set. With
		// "/data" the directory becomes "/data/preferences".
		String resolved = env.resolveRequiredPlaceholders("${cloudsuite.data.dir}/preferences");
		ILocator scopeLocator = new FileLocator(resolved);
		// SPRING is registered with false and USER with true for the last argument.
		preferences.registerPreferenceDirectory("USER", scopeLocator, true);
		return preferences;
	}

	/**
	 * The preferences support for spring properties.
	 * 
	 * @return new instance of {@link SpringMappedPreferences}
	 */
	@Bean
	public SpringMappedPreferences preferencesSpring() {
		return new SpringMappedPreferences();
	}

	@Bean
	public IBeanInstallationInstruction providerInstallerBouncyCastle() {
		// Declared as IBeanInstallationInstruction so ClaptzConfig finds it by type and logs it
		// before the container starts.
		return new BouncyCastleProviderInstaller();
	}

	@Bean
	public IBeanInstallationInstruction providerInstallerObvara() {
		// Same type as the BouncyCastle installer; both are picked up by ClaptzConfig's lookup.
		return new ObvaraProviderInstaller();
	}

	/**
	 * Runner that publishes the application start and the loaded licenses.
	 * 
	 * @return new instance of {@link ApplicationRunner}
	 */
	@Bean
	public ApplicationRunner runnerPublish() {
		// An ApplicationRunner runs only after the context has been refreshed, so all beans,
		// licenses included, exist by then.
		return new PublishApplicationStart();
	}

	/**
	 * Provide a default implementation for an ssl context.
	 * 
	 * @return new instance of {@link ConfigurableSslContextProvider}
	 */
	@Bean
	@Primary
	public ISslContextProvider sslContextProvider() {
		// Marked @Primary so injection by ISslContextProvider resolves to this one even when other
		// providers are defined.
		return new ConfigurableSslContextProvider();
	}

	/**
	 * The UI toolkit for the web context.
	 * 
	 * @return new instance of {@link WebToolkit}
	 */
	@Bean
	public IToolkit toolkit() {
		return new WebToolkit();
	}

	@Bean
	public IWebhookRegistry webhookRegistry() {
		// A single registry bean for the whole application context.
		return new StandardWebhookRegistry();
	}

}
