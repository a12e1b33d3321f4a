package de.obvara.cloudsuite.gears.fsm.config;

import de.obvara.spring.webmvc.AngularAppHttpRequestHandler;
import de.obvara.spring.webmvc.WTFEverythingIsPrivateErrorViewResolver;
import de.obvara.tools.correlation.CorrelationFilter;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.servlet.filter.AccessLogFilter;
import de.obvara.tools.servlet.filter.CallContextFilter;
import de.obvara.tools.servlet.filter.LanguageFilter;

import jakarta.servlet.Filter;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorViewResolver;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

@Configuration
@ServletComponentScan("de.obvara")
public class WebApplicationConfig implements WebMvcConfigurer {

	private static <F extends Filter> void addDisabledRegistrations(
			ListableBeanFactory beanFactory, Class<F> filterType) {
		// The cast requires the bean factory passed to a BeanFactoryPostProcessor to also be a
		// definition registry. Spring's default listable factory is one.
		BeanDefinitionRegistry beanDefinitionRegistry = (BeanDefinitionRegistry) beanFactory;
		// The arguments true, false also match non-singleton beans, and they avoid eager
		// initialization, so no filter is created during post-processing.
		for (String filterBeanName : beanFactory.getBeanNamesForType(filterType, true, false)) {
			// The new definition is named after the filter bean, so a filter bean
			// "authorizationFilter" gets "authorizationFilter-auto-registration".
			beanDefinitionRegistry.registerBeanDefinition(filterBeanName + "-auto-registration",
					createDisabledRegistrationBeanDefinition(beanFactory, filterBeanName));
		}
	}

	private static BeanDefinition createDisabledRegistrationBeanDefinition(
			ListableBeanFactory beanFactory, String filterBeanName) {
		// The supplier looks up the filter only when the registration bean itself is created, so
		// no bean is instantiated while definitions are still being processed.
		return BeanDefinitionBuilder.genericBeanDefinition(FilterRegistrationBean.class, () -> {
			Filter filter = beanFactory.getBean(filterBeanName, Filter.class);
			FilterRegistrationBean<?> registration = new FilterRegistrationBean(filter,
					new ServletRegistrationBean[0]);
			registration.setEnabled(false);
			return registration;
		}).getBeanDefinition();
	}

	/**
	 * The method is static so the post-processor can be created before this configuration class is
	 * instantiated, as Spring requires for BeanFactoryPostProcessor beans.
	 */
	@Bean
	public static BeanFactoryPostProcessor preventDuplicateAuthorizationFilterRegistration() {
		return beanFactory -> {
			addDisabledRegistrations(beanFactory, AuthorizationFilter.class);
			addDisabledRegistrations(beanFactory, FilterSecurityInterceptor.class);
		};
	}

	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
		registry.addViewController("/").setViewName("forward:/ng/index.html");
	}

	private ResourceHttpRequestHandler createAngularAppHttpRequestHandler(String appName,
			String resourcePath) {
		// This relies on FileEnvironmentInitializer having set the shared file environment during
		// context initialization. File.toURI ends with "/" only for an existing directory;
		// otherwise resolve() replaces the last path segment instead of appending to it.
		URI profileDir = FileEnvironment.get().getProfileDir().toURI();
		Resource resource = UrlResource.from(profileDir.resolve(resourcePath));

		AngularAppHttpRequestHandler requestHandler = new AngularAppHttpRequestHandler();
		requestHandler.setStaticPath("ng/browser");
		requestHandler.setAppName(appName);
		// override or add resources for the application
		requestHandler.addOverrideLocation(resource);
		return requestHandler;
	}

	/**
	 * Each registration matches a single URL pattern. A lower order value runs earlier in the
	 * filter chain.
	 */
	private <T extends Filter> FilterRegistrationBean<T> createFilterRegistration(String name,
			String urlPattern, T filter, int order) {
		FilterRegistrationBean<T> registration = new FilterRegistrationBean<>();
		registration.setName(name);
		registration.setUrlPatterns(List.of(urlPattern));
		registration.setFilter(filter);
		registration.setOrder(order);
		return registration;
	}

	@Bean
	public ErrorViewResolver errorViewResolver(ApplicationContext applicationContext,
			WebProperties webProperties) {
		return new WTFEverythingIsPrivateErrorViewResolver(applicationContext, webProperties);
	}

	/**
	 * A request log filter that helps in analysing server activity.
	 */
	@Bean
	public FilterRegistrationBean<AccessLogFilter> filterAccessLog() {
		return createFilterRegistration("AccessLog", "/*", new AccessLogFilter(), 3);
	}

	/**
	 * Registers the {@link CallContextFilter} for all requests.
	 */
	@Bean
	public FilterRegistrationBean<CallContextFilter> filterCallContext() {
		return createFilterRegistration("CallContext", "/*", new CallContextFilter(), 2);
	}

	/**
	 * Registers the {@link CorrelationFilter} first in the chain.
	 */
	@Bean
	public FilterRegistrationBean<CorrelationFilter> filterCorrelation() {
		return createFilterRegistration("Correlation", "/*", new CorrelationFilter(), 1);
	}

	/**
	 * Registers the {@link LanguageFilter} for all requests.
	 */
	@Bean
	public FilterRegistrationBean<LanguageFilter> filterLanguage() {
		return createFilterRegistration("LanguageSelector", "/*", new LanguageFilter(), 4);
	}

	@Bean
	public SimpleUrlHandlerMapping handlerMapping() {
		SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
		mapping.setOrder(Integer.MIN_VALUE + 2);
		// Because this is a @Configuration class, calling requestHandlerNg() here returns the
		// container's singleton bean and does not create a second handler.
		mapping.setUrlMap(Map.ofEntries(
				Map.entry("/ng/**", requestHandlerNg())
		));
		return mapping;
	}

	@Bean
	public ResourceHttpRequestHandler requestHandlerNg() {
		return createAngularAppHttpRequestHandler("ng", "ui/ng/");
	}
}
