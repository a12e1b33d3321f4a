package de.obvara.tools.observation.api;

import de.obvara.tools.message.IMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Something of note that happened in the application, such as its start: a message from a source.
 * Published observations are written to the log.
 */
public class Observation {

	public static class Builder {

		private IMessage message;

		private String source;

		private Builder() {
		}

		public Observation build() {
			return new Observation(source, message);
		}

		public Builder message(IMessage message) {
			this.message = message;
			return this;
		}

		public Builder source(String source) {
			this.source = source;
			return this;
		}
	}

	private static final Logger log = LoggerFactory.getLogger(Observation.class);

	public static Builder builder() {
		return new Builder();
	}

	private final IMessage message;

	private final String source;

	private Observation(String source, IMessage message) {
		this.source = source;
		this.message = message;
	}

	public void publish() {
		log.info("{}: {}", source, message);
	}
}
