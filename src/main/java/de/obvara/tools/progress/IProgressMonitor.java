package de.obvara.tools.progress;

/**
 * Follows the progress of an activity reported through an
 * {@link de.obvara.tools.reporter.IReporter}.
 */
public interface IProgressMonitor {

}
