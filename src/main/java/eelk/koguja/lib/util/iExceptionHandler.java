/*
 * Reports a caught exception: formats the message pattern with its arguments and logs it with the
 * exception on the given logger. The owner names the part of the program that asks, and may be
 * null.
 */
package eelk.koguja.lib.util;

import java.text.MessageFormat;

import org.apache.logging.log4j.Logger;

public class iExceptionHandler {
	public static String handleException(Throwable ex, Logger logger, Object owner, String messagePattern, Object... args) {
		String message = MessageFormat.format(messagePattern, args);
		logger.error(owner == null ? message : owner + ": " + message, ex);
		return message;
	}
}
