package de.obvara.spring.listener;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Creates the lazy singleton beans once the context is refreshed, so they do not delay the
 * start-up but are all in place before the first use.
 */
public class EagerInitializerListener implements ApplicationListener<ContextRefreshedEvent> {

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		ConfigurableListableBeanFactory beanFactory = ((ConfigurableApplicationContext) event
				.getApplicationContext()).getBeanFactory();
		for (String name : beanFactory.getBeanDefinitionNames()) {
			BeanDefinition definition = beanFactory.getBeanDefinition(name);
			if (definition.isSingleton() && definition.isLazyInit() && !definition.isAbstract()) {
				beanFactory.getBean(name);
			}
		}
	}
}
