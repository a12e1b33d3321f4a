package de.obvara.tools.logging.logback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Switches the logging of a thread to an appender of its own.
 * <p>
 * Between {@link #attach()} and {@link #detach()} every event logged on the calling thread is
 * also written to this switcher's appender. The appender comes from the appender factory: one
 * appender made when the factory is set (or when it is first needed) and kept until
 * {@link #close()}, or, with "appender per attach", a new appender for each attach that is stopped
 * at the matching detach.
 * <p>
 * The events are taken from the root logger, to which an appender is added on the first attach
 * that passes them on to the appenders attached on the logging thread.
 */
public class LogSwitcher {

	/**
	 * Passes each event on to the appenders attached on the thread that logs it.
	 */
	private static class ThreadAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

		@Override
		protected void append(ILoggingEvent event) {
			List<Appender<ILoggingEvent>> appenders = Attached.get();
			if (appenders == null) {
				return;
			}
			for (Appender<ILoggingEvent> appender : appenders) {
				appender.doAppend(event);
			}
		}
	}

	/**
	 * Passes each event on to the switcher's appender, unless the logging thread has that appender
	 * attached (it gets the event through the root logger then).
	 */
	private class DetachedAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

		@Override
		protected void append(ILoggingEvent event) {
			Appender<ILoggingEvent> target = appender;
			if (target == null) {
				return;
			}
			List<Appender<ILoggingEvent>> attached = Attached.get();
			if (attached != null && attached.contains(target)) {
				return;
			}
			target.doAppend(event);
		}
	}

	private static final String THREAD_APPENDER_NAME = LogSwitcher.class.getName();

	/**
	 * The appenders attached on the current thread, by all switchers.
	 */
	private static final ThreadLocal<List<Appender<ILoggingEvent>>> Attached = new ThreadLocal<List<Appender<ILoggingEvent>>>();

	/**
	 * The root logger may have been reconfigured since the last attach, so this checks each time.
	 */
	private static void installThreadAppender() {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		synchronized (LogSwitcher.class) {
			if (root.getAppender(THREAD_APPENDER_NAME) == null) {
				ThreadAppender appender = new ThreadAppender();
				appender.setContext(context);
				appender.setName(THREAD_APPENDER_NAME);
				appender.start();
				root.addAppender(appender);
			}
		}
	}

	private static void removeLast(List<Appender<ILoggingEvent>> list, Appender<ILoggingEvent> appender) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) == appender) {
				list.remove(i);
				return;
			}
		}
	}

	/**
	 * What this switcher attached on the current thread, innermost last (null where there was no
	 * appender to attach).
	 */
	private final ThreadLocal<List<Appender<ILoggingEvent>>> ownAttached = ThreadLocal
			.withInitial(ArrayList::new);

	private volatile Appender<ILoggingEvent> appender;

	private FileAppenderFactory appenderFactory;

	private boolean appenderPerAttach;

	private DetachedAppender appenderDetached;

	public LogSwitcher() {
		super();
	}

	public void attach() {
		installThreadAppender();
		Appender<ILoggingEvent> target;
		if (appenderPerAttach && appenderFactory != null) {
			target = appenderFactory.createAppender();
			appender = target;
		} else {
			target = openAppender();
		}
		ownAttached.get().add(target);
		if (target != null) {
			List<Appender<ILoggingEvent>> attached = Attached.get();
			if (attached == null) {
				attached = new ArrayList<Appender<ILoggingEvent>>();
				Attached.set(attached);
			}
			attached.add(target);
		}
	}

	/**
	 * Stops the appender; events are no longer switched to it.
	 */
	public synchronized void close() {
		Appender<ILoggingEvent> current = appender;
		appender = null;
		if (current != null) {
			current.stop();
		}
	}

	/**
	 * Ends the innermost attach of this switcher on the current thread.
	 */
	public void detach() {
		List<Appender<ILoggingEvent>> own = ownAttached.get();
		if (own.isEmpty()) {
			ownAttached.remove();
			return;
		}
		Appender<ILoggingEvent> target = own.remove(own.size() - 1);
		if (own.isEmpty()) {
			ownAttached.remove();
		}
		if (target == null) {
			return;
		}
		List<Appender<ILoggingEvent>> attached = Attached.get();
		if (attached != null) {
			removeLast(attached, target);
			if (attached.isEmpty()) {
				Attached.remove();
			}
		}
		if (appenderPerAttach) {
			target.stop();
		}
	}

	/**
	 * An appender, to be added to a logger, that writes every event it gets to this switcher's
	 * appender, whether the logging thread is attached or not (events of attached threads are
	 * written once). Unless an appender is made per attach, this makes the appender if there is
	 * none; after {@link #close()} events are dropped until the next attach makes a new one.
	 */
	public Appender<ILoggingEvent> getAppenderDetached() {
		if (!appenderPerAttach) {
			openAppender();
		}
		synchronized (this) {
			if (appenderDetached == null) {
				appenderDetached = new DetachedAppender();
				appenderDetached.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
				appenderDetached.setName(THREAD_APPENDER_NAME + "-detached"); //$NON-NLS-1$
				appenderDetached.start();
			}
			return appenderDetached;
		}
	}

	/**
	 * The appender made last, null if there is none.
	 */
	public Appender<ILoggingEvent> getAppender() {
		return appender;
	}

	public boolean isAppenderPerAttach() {
		return appenderPerAttach;
	}

	/**
	 * The appender, made from the factory if there is none yet (null without a factory).
	 */
	private synchronized Appender<ILoggingEvent> openAppender() {
		if (appender == null && appenderFactory != null) {
			appender = appenderFactory.createAppender();
		}
		return appender;
	}

	/**
	 * Unless an appender is made per attach, this makes the appender now if the factory has a
	 * filename; otherwise the appender is made when it is first needed.
	 */
	public void setAppenderFactory(FileAppenderFactory appenderFactory) {
		this.appenderFactory = appenderFactory;
		if (!appenderPerAttach && appenderFactory.getFilename() != null) {
			appender = appenderFactory.createAppender();
		}
	}

	public void setAppenderPerAttach(boolean appenderPerAttach) {
		this.appenderPerAttach = appenderPerAttach;
	}
}
