/*
 * Wraps a decorated service so that its init, invoke and destroy phases log through an appender
 * chosen by a LogSwitcher, which each before hook attaches and the matching finally hook detaches.
 * The inner LoggingService holds these hooks, while the outer decorator owns the switcher and a
 * FileAppenderFactory. The factory's file name, limit and count come from element attributes, and
 * the factory is handed to the switcher in initDecorator. During invoke the logger is also
 * published through ServiceContext, and on invoke errors the request's document and attachments
 * are dumped before the error is passed on. destroyDecorator closes the switcher.
 */
package de.obvara.service.common;

import ch.qos.logback.core.FileAppender;

import de.obvara.service.api.IDecoratorConfig;
import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.converter.ConversionException;
import de.obvara.tools.converter.ConverterTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.logging.logback.FileAppenderFactory;
import de.obvara.tools.logging.logback.LogSwitcher;
import de.obvara.tools.string.StringTools;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator for flexible logging.
 * <p>
 * See {@link LogSwitcher} for more information.
 */
public class LoggingDecorator extends CommonDecorator {

	/**
	 * Lifecycle hooks run around the decorated service. Every hook that attaches the shared
	 * switcher is paired with a finally hook that detaches it, so the log switch is confined to
	 * one phase.
	 */
	protected class LoggingService extends DecoratedService {

		public LoggingService(IService decorated) {
			super(decorated);
		}

		@Override
		protected void destroyAfter() throws ServiceException {
			super.destroyAfter();
			getLogger().info(getLogPrefix() + " destroy after");
		}

		@Override
		protected void destroyBefore() throws ServiceException {
			// Attaching before the log line sends the "destroy before" message to the service's
			// own log.
			switcher.attach(); // switch to our own log
			getLogger().info(getLogPrefix() + " destroy before");
			super.destroyBefore();
		}

		@Override
		protected void destroyError(Throwable e) throws ServiceException {
			getLogger().warn(getLogPrefix() + " destroy error");
			super.destroyError(e);
		}

		@Override
		protected void destroyFinally() {
			super.destroyFinally();
			// Detaching last keeps the switched log active through the superclass's finally work.
			switcher.detach();
		}

		@Override
		protected void initAfter(IServiceConfig config) throws ServiceException {
			super.initAfter(config);
			getLogger().info(getLogPrefix() + " init after");
		}

		@Override
		protected void initBefore(IServiceConfig config) throws ServiceException {
			// Attach first, so the "init before" message already goes to the switched log.
			switcher.attach(); // switch to our own log
			getLogger().info(getLogPrefix() + " init before");
			super.initBefore(config);
		}

		@Override
		protected void initError(IServiceConfig config, Throwable e) throws ServiceException {
			getLogger().warn(getLogPrefix() + " init error");
			super.initError(config, e);
		}

		@Override
		protected void initFinally(IServiceConfig config) {
			super.initFinally(config);
			// Pairs with the attach in initBefore.
			switcher.detach();
		}

		@Override
		protected IServiceResponse invokeAfter(IServiceRequest request, IServiceResponse response) {
			getLogger().debug(getLogPrefix() + " invoke '" + request.getName() + "' after");
			return response;
		}

		@Override
		protected void invokeBefore(IServiceRequest request, IServiceResponse response)
				throws ServiceBreakException, ServiceException {
			// Unlike init and destroy, the superclass hook runs before the switcher is attached
			// here.
			super.invokeBefore(request, response);
			switcher.attach(); // switch to our own log
			// Code running inside the request can reach this logger through ServiceContext until
			// invokeFinally clears it.
			ServiceContext.setLogger(getLogger());
			getLogger().debug(getLogPrefix() + " invoke '" + request.getName() + "' before");
		}

		@Override
		protected void invokeError(IServiceRequest request, IServiceResponse response, Throwable e)
				throws ServiceException {
			getLogger().warn(getLogPrefix() + " invoke '" + request.getName() + "' error", e);
			IArgs args = request.getArgs();
			// The "document" argument is logged as-is, and may be null if the request has none.
			Object document = args.get("document");
			Log.warn("service document dump created {}", document);
			try {
				// Converts the "attachments" argument to a list for dumping. A ConversionException
				// is ignored, so a bad argument does not keep the error from reaching
				// super.invokeError.
				List attachments = ConverterTools.convertAll(args.get("attachments"), Object.class);
				for (Object attachment : attachments) {
					Log.warn("service attachment dump created {}", attachment);
				}
			} catch (ConversionException ex) {
				// ignore
			}
			// Also dumps the attachments held by AttachmentTools, separately from those in the
			// request arguments.
			List<Attachment> attachments = AttachmentTools.getAttachments();
			for (Object attachment : attachments) {
				Log.warn("service attachment dump created {}", attachment);
			}
			super.invokeError(request, response, e);
		}

		@Override
		protected void invokeFinally(IServiceRequest request) {
			super.invokeFinally(request);
			// The ServiceContext logger is cleared before detaching, undoing invokeBefore in
			// reverse order.
			ServiceContext.setLogger(null);
			switcher.detach();
		}
	}

	/**
	 * Class logger used for the error dumps, separate from the per-container logger returned by
	 * getLogger.
	 */
	private final static Logger Log = LoggerFactory.getLogger(LoggingDecorator.class);

	/**
	 * Shared by every hook of every LoggingService this decorator creates.
	 */
	private final LogSwitcher switcher = new LogSwitcher();

	private FileAppenderFactory fileAppenderFactory = new FileAppenderFactory();

	/**
	 * Sets the default file name template and line pattern. The same template is restored by
	 * setFileHandlerFileName when given an empty name.
	 */
	public LoggingDecorator() {
		fileAppenderFactory.setFilename("${container.id}.%u.%g.log");
		fileAppenderFactory
				.setPattern("[%d{yyyy.MM.dd-HH:mm:ss.SSS}][%.-1p][%-20.20c{20}][%-15.15t][%X] %msg%n%rEx");
	}
	
	 
	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// Each attribute is read with the current value as its default, so a missing attribute
		// keeps the constructor default. The values are read from getElement() after
		// super.configure has run.
		setLogPerRequest(ElementTools.getBoolean(getElement(), "logPerRequest", isLogPerRequest()));
		setFileHandlerFileName(getElement().attributeValue("filename", getFileHandlerFileName()));
		setFileHandlerLimit(ElementTools.getInt(getElement(), "limit", getFileHandlerLimit()));
		setFileHandlerCount(ElementTools.getInt(getElement(), "count", getFileHandlerCount()));		
	}

	@Override
	protected IService createService(IService decorated) {
		return new LoggingService(decorated);
	}

	@Override
	public void destroyDecorator() throws ServiceException {
		try {
			super.destroyDecorator();
		} finally {
			// Closing in finally releases the switcher even if super.destroyDecorator throws.
			switcher.close();
		}
	}

	public int getFileHandlerCount() {
		return fileAppenderFactory.getCount();
	}

	public File getFileHandlerFile() {
		// Returns null until the switcher has an appender. Otherwise the appender is cast to a
		// logback FileAppender to get its path.
		if (switcher.getAppender() == null) {
			return null;
		}
		return new File(((FileAppender) switcher.getAppender()).getFile());
	}

	public String getFileHandlerFileName() {
		return fileAppenderFactory.getFilename();
	}

	public int getFileHandlerLimit() {
		return fileAppenderFactory.getLimit();
	}

	protected Logger getLogger() {
		if (getDecoratorConfig() == null) {
			// Used before a decorator config exists; afterwards the logger is named by container
			// id, e.g. container "orders" gives logger "orders".
			return LoggerFactory.getLogger("<service logging>");
		}
		return LoggerFactory.getLogger(getDecoratorConfig().getServiceContainer().getId());
	}

	protected String getLogPrefix() {
		if (getDecoratorConfig() == null) {
			return "service logging";
		}
		// E.g. decorator id "log1" and container "orders" give "service logging log1:orders".
		return "service logging " + getDecoratorConfig().getId() + ":"
				+ getDecoratorConfig().getServiceContainer().getId();
	}

	@Override
	public void initDecorator(IDecoratorConfig config) throws ServiceException {
		super.initDecorator(config);
		try {
			// A setup failure is only logged as a warning and not rethrown, so decorator
			// initialization still completes.
			fileAppenderFactory.setTemplateEvaluator(getTemplateEvaluator());
			switcher.setAppenderFactory(fileAppenderFactory);
		} catch (Exception e) {
			getLogger().warn(
					getLogPrefix() + " can't create log file '" + getFileHandlerFileName() + "' (" + e + ")");
		}
	}

	public boolean isLogPerRequest() {
		return switcher.isAppenderPerAttach();
	}
	
	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setAttributeValue("filename", getFileHandlerFileName());
		// Numbers are written as decimal strings, e.g. a limit of 1000 gives "1000".
		element.setAttributeValue("limit", ""+getFileHandlerLimit());
		element.setAttributeValue("count", ""+getFileHandlerCount());		
		element.setAttributeValue("logPerRequest", String.valueOf(isLogPerRequest()));
	}

	public void setFileHandlerCount(int fileHandlerCount) {
		fileAppenderFactory.setCount(fileHandlerCount);
	}

	public void setFileHandlerFileName(String filename) {
		// A null or empty name, as judged by StringTools.isEmpty, restores the default template
		// rather than clearing it.
		if (StringTools.isEmpty(filename)) {
			fileAppenderFactory.setFilename("${container.id}.%u.%g.log");
		} else {
			fileAppenderFactory.setFilename(filename);
		}
	}

	public void setFileHandlerLimit(int fileHandlerLimit) {
		fileAppenderFactory.setLimit(fileHandlerLimit);
	}

	public void setLogPerRequest(boolean logPerRequest) {
		// When true the switcher uses a new appender on each attach, which during invoke means one
		// per request.
		switcher.setAppenderPerAttach(logPerRequest);
	}
}
