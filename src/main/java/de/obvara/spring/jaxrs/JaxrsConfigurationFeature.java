package de.obvara.spring.jaxrs;

import de.obvara.tools.jaxrs.ServiceImplementor;

import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Registers with the JAX-RS application the components that the Spring context declares: the
 * component of each {@link Registration} bean, and each bean annotated with
 * {@link ServiceImplementor} whose class is not registered already (for example by package
 * scanning).
 */
public class JaxrsConfigurationFeature implements Feature, ApplicationContextAware {

	private ApplicationContext applicationContext;

	@Override
	public boolean configure(FeatureContext context) {
		for (Registration registration : applicationContext.getBeansOfType(Registration.class)
				.values()) {
			context.register(registration.getComponent());
		}
		for (Object bean : applicationContext.getBeansWithAnnotation(ServiceImplementor.class)
				.values()) {
			if (!context.getConfiguration().isRegistered(AopUtils.getTargetClass(bean))) {
				context.register(bean);
			}
		}
		return true;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
}
