/*
 * Compiles Mustache templates by resource name and wraps each compiled template in a
 * TemplateEngine. That engine renders a JsonObject into a writer. The single
 * DefaultMustacheFactory is made in the constructor and used for all templates.
 */
package com.ibm.bi.webapp;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.ibm.bi.json.JsonObject;

import java.io.Writer;

public class TemplateEngineFactory {

    private MustacheFactory mustacheFactory = null;

    public TemplateEngineFactory() {
        mustacheFactory = new DefaultMustacheFactory();
    }

    protected MustacheFactory getMustacheFactory() {
        return this.mustacheFactory;
    }

    /**
     * The template is compiled once here, and the returned engine reuses it on every execute call.
     */
    public TemplateEngine create(String templateResource) {
        final Mustache mustache = getMustacheFactory().compile(templateResource);
        return new TemplateEngine() {

            @Override
            public void execute(Writer writer, JsonObject spec) {
                mustache.execute(writer, spec);
            }
        };
    }
}
