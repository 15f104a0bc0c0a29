package com.ibm.bi.webapp;

/**
 * Failure while building or rendering a template page; IndexPage renders it as the error page.
 */
public class TemplateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TemplateException(String message) {
		super(message);
	}

	public TemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
