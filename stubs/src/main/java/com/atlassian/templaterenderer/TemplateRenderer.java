// Stand-in for the Atlassian template renderer API: only the members the plugin calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
	void render(String templateName, Writer writer) throws IOException;

	void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
