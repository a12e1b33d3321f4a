package de.obvara.spring.webmvc;

import org.springframework.boot.autoconfigure.web.WebProperties;
import org.springframework.boot.autoconfigure.web.servlet.error.DefaultErrorViewResolver;
import org.springframework.context.ApplicationContext;

/**
 * Spring Boot's error view resolver (error pages error/&lt;status&gt; and error/4xx, error/5xx
 * from the templates and the static locations), made from the {@link WebProperties} bean.
 */
public class WTFEverythingIsPrivateErrorViewResolver extends DefaultErrorViewResolver {

	public WTFEverythingIsPrivateErrorViewResolver(ApplicationContext applicationContext,
			WebProperties webProperties) {
		super(applicationContext, webProperties.getResources());
	}
}
