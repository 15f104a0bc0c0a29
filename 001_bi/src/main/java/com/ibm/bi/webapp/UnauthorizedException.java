/*
 * TemplateException subtype that IndexTemplatePage rethrows directly rather than wrapping.
 */
package com.ibm.bi.webapp;

public class UnauthorizedException extends TemplateException {

	private static final long serialVersionUID = -883598899071211154L;

	public UnauthorizedException(String message) {
        super(message);
    }

}
