/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package org.bravibex.plugin.jira.Xsquash.exception;

public class ProjectConfigException extends RuntimeException {

	public ProjectConfigException(String message) {
		super(message);
	}
}
