/*
 * A typed failure carried by a ServiceResult: what kind of failure, a message and the exception
 * behind it, if any.
 */
package eelk.koguja.lib.service;

public class ServiceError {
	private final ServiceErrorType type;
	private final String message;
	private final Throwable cause;

	public ServiceError(ServiceErrorType type, String message, Throwable cause) {
		this.type = type;
		this.message = message;
		this.cause = cause;
	}

	public static ServiceError infrastructure(String message) {
		return infrastructure(message, null);
	}

	public static ServiceError infrastructure(String message, Throwable cause) {
		return new ServiceError(ServiceErrorType.INFRASTRUCTURE, message, cause);
	}

	public ServiceErrorType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}
}
