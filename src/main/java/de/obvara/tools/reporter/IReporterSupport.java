package de.obvara.tools.reporter;

/**
 * Forwards its reports to the added reporters.
 */
public interface IReporterSupport {

	void addReporter(IReporter reporter);

	void removeReporter(IReporter reporter);

}
