/*
 * Receives the progress of a long operation, one call per completed step.
 */
package eelk.koguja.lib.service;

public interface OperationProgress {
	OperationProgress NO_OP = units -> {
	};

	void worked(int units);
}
