package de.obvara.spring.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.InitializingBean;

/**
 * A bean that writes its message to the log, at the given level, when it is created.
 */
public class LogMessage implements InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(LogMessage.class);

	private final Level level;

	private final String message;

	/**
	 * @param level
	 *            the name of an slf4j level: ERROR, WARN, INFO, DEBUG or TRACE
	 */
	public LogMessage(String level, String message) {
		this.level = Level.valueOf(level);
		this.message = message;
	}

	@Override
	public void afterPropertiesSet() {
		log.atLevel(level).log(message);
	}
}
