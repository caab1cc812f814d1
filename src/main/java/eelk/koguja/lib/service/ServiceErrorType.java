/*
 * The kinds of failure that a ServiceError carries as its type.
 */
package eelk.koguja.lib.service;

public enum ServiceErrorType {
	NOT_FOUND, VALIDATION, INFRASTRUCTURE
}
