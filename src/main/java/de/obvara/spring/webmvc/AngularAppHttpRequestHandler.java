package de.obvara.spring.webmvc;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * Serves the files of a single page web application (such as an Angular build). A file is looked
 * up in the override locations first, in the order added, then in the class path folder
 * staticPath. Paths without a file extension are routes of the application and are answered
 * with its index.html. When no location holds an index.html, a plain page shipped with this class
 * is served instead.
 */
public class AngularAppHttpRequestHandler extends ResourceHttpRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(AngularAppHttpRequestHandler.class);

	private static final String INDEX = "index.html"; //$NON-NLS-1$

	private static final Resource PLAIN_INDEX = new ClassPathResource(INDEX,
			AngularAppHttpRequestHandler.class);

	private String appName;

	private final List<Resource> overrideLocations = new ArrayList<>();

	private String staticPath;

	public void addOverrideLocation(Resource location) {
		overrideLocations.add(location);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		List<Resource> locations = new ArrayList<>(overrideLocations);
		locations.add(new ClassPathResource(staticPath + "/")); //$NON-NLS-1$
		setLocations(locations);
		super.afterPropertiesSet();
		log.info("web application '{}' served from {}", appName, locations);
	}

	@Override
	protected Resource getResource(HttpServletRequest request) throws IOException {
		Resource resource = super.getResource(request);
		if (resource != null) {
			return resource;
		}
		String path = (String) request
				.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		if (!(path.equals(INDEX) || StringUtils.getFilenameExtension(path) == null)) {
			return null;
		}
		request.setAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE, INDEX);
		resource = super.getResource(request);
		return resource == null ? PLAIN_INDEX : resource;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setStaticPath(String staticPath) {
		this.staticPath = staticPath;
	}
}
