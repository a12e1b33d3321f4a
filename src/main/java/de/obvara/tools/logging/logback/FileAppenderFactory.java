package de.obvara.tools.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.functor.Args;

import org.slf4j.LoggerFactory;

/**
 * Creates logback file appenders.
 * <p>
 * The filename is a template: it is first expanded with the template evaluator (if one is set),
 * then, as with java.util.logging's FileHandler, "%g" stands for the generation of the file (0 is
 * the current file) and "%u" for a unique number (always 0 here). With a limit (in bytes) greater
 * than 0 and a count greater than 1 the file is rolled over when it reaches the limit, keeping
 * count files; otherwise a single file grows without limit.
 */
public class FileAppenderFactory {

	private boolean append = true;

	private int count = 1;

	private String filename;

	private int limit;

	private String pattern;

	private IStringEvaluator templateEvaluator;

	/**
	 * A started appender writing to the file that the filename template gives now.
	 */
	public Appender<ILoggingEvent> createAppender() {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		String name = expandFilename();

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern(getPattern());
		encoder.start();

		String file = name.replace("%g", "0");
		FileAppender<ILoggingEvent> appender;
		if (getLimit() > 0 && getCount() > 1) {
			appender = new RollingFileAppender<ILoggingEvent>();
		} else {
			appender = new FileAppender<ILoggingEvent>();
		}
		appender.setContext(context);
		appender.setName(file);
		appender.setFile(file);
		appender.setAppend(append);
		appender.setEncoder(encoder);
		if (appender instanceof RollingFileAppender) {
			// the file must be set before the policies
			RollingFileAppender<ILoggingEvent> rollingAppender = (RollingFileAppender<ILoggingEvent>) appender;
			FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
			rollingPolicy.setContext(context);
			rollingPolicy.setParent(rollingAppender);
			rollingPolicy.setFileNamePattern(name.contains("%g") ? name.replace("%g", "%i") : name + ".%i");
			rollingPolicy.setMinIndex(1);
			rollingPolicy.setMaxIndex(getCount() - 1);
			SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
			triggeringPolicy.setContext(context);
			triggeringPolicy.setMaxFileSize(new FileSize(getLimit()));
			rollingAppender.setRollingPolicy(rollingPolicy);
			rollingAppender.setTriggeringPolicy(triggeringPolicy);
			rollingPolicy.start();
			triggeringPolicy.start();
		}
		appender.start();
		return appender;
	}

	/**
	 * The filename with the template expanded and "%u" replaced. If the template can't be
	 * evaluated, the filename is used as it is.
	 */
	protected String expandFilename() {
		String name = getFilename();
		if (templateEvaluator != null) {
			try {
				name = String.valueOf(templateEvaluator.evaluate(name, Args.create()));
			} catch (EvaluationException e) {
				name = getFilename();
			}
		}
		return name.replace("%u", "0");
	}

	public int getCount() {
		return count;
	}

	public String getFilename() {
		return filename;
	}

	public int getLimit() {
		return limit;
	}

	public String getPattern() {
		return pattern;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setTemplateEvaluator(IStringEvaluator templateEvaluator) {
		this.templateEvaluator = templateEvaluator;
	}
}
