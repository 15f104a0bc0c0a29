/*
 * Renders a template into a writer, using a JSON object as data.
 */
package com.ibm.bi.webapp;

import com.ibm.bi.json.JsonObject;

import java.io.Writer;

public interface TemplateEngine {

    void execute(Writer writer, JsonObject spec);
}
