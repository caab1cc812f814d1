/*
 * Thrown when a record asked for by id does not exist, or can no longer be read.
 */
package eelk.koguja.lib.model;

public class ObjectNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectNotFound(String message) {
		super(message);
	}

	public ObjectNotFound(String message, Throwable cause) {
		super(message, cause);
	}
}
