// Stand-in for the Jira host's template renderer, i18n resolver and page builder (not the
// plugin): Velocity over the plugin's templates with $i18n in the context, the descriptor's i18n
// properties with MessageFormat arguments, and the web resources the current request requires.
package org.bravibex.standin.jira;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class HostRendering implements TemplateRenderer, I18nResolver, PageBuilderService {

	private static final ThreadLocal<Set<String>> REQUIRED = ThreadLocal.withInitial(LinkedHashSet::new);

	private final Properties messages = new Properties();
	private final VelocityEngine velocity = new VelocityEngine();

	public HostRendering(String i18nLocation) throws IOException {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(i18nLocation.replace('.', '/') + ".properties")) {
			messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		velocity.setProperty("resource.loaders", "class");
		velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		velocity.setProperty("resource.default_encoding", "UTF-8");
		velocity.init();
	}

	@Override
	public void render(String templateName, Writer writer) throws IOException {
		render(templateName, new HashMap<>(), writer);
	}

	@Override
	public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
		VelocityContext velocityContext = new VelocityContext(new HashMap<>(context));
		// Only $i18n is added to the caller's context; Jira's renderer also adds the items
		// supplied by template context modules.
		velocityContext.put("i18n", this);
		velocity.getTemplate(templateName).merge(velocityContext, writer);
		writer.flush();
	}

	public String renderToString(String templateName, Map<String, ?> context) {
		StringWriter writer = new StringWriter();
		try {
			render(templateName, new HashMap<>(context), writer);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}

	@Override
	public String getText(String key, Serializable... arguments) {
		return MessageFormat.format(messages.getProperty(key, key), (Object[]) arguments);
	}

	@Override
	public WebResourceAssembler assembler() {
		return () -> new RequiredResources() {
			@Override
			public RequiredResources requireWebResource(String moduleCompleteKey) {
				REQUIRED.get().add(moduleCompleteKey);
				return this;
			}
		};
	}

	/** The web resources the current request required so far; the set is cleared after. */
	public Set<String> takeRequired() {
		Set<String> required = new LinkedHashSet<>(REQUIRED.get());
		REQUIRED.remove();
		return required;
	}
}
