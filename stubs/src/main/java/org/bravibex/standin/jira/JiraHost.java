// Stand-in for the Jira host (not the plugin): reads atlassian-plugin.xml, creates the plugin's
// classes with Spring beside stand-in host services, publishes PluginEnabledEvent, and serves the
// plugin's servlets, REST resources, web resources and an issue page on Jetty.
package org.bravibex.standin.jira;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JiraHost {

	private static final String DESCRIPTOR = "atlassian-plugin.xml";
	private static final String ISSUE_DETAILS_TAB = "atl.gh.issue.details.tab";
	private static final AtomicInteger DATABASES = new AtomicInteger();

	private final Element plugin;
	private final String pluginKey;
	private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
	private final Map<Class<?>, Object> created = new ConcurrentHashMap<>();
	private final HostSecurity security;
	private final HostRendering rendering;
	private final Server server;

	/**
	 * Settings: jira.port (2990), jira.context (/jira), jira.projects (PRJ,OTH), jira.settings (seed file),
	 * jira.home (target/jira-home).
	 */
	public static void main(String[] args) throws Exception {
		String seed = System.getProperty("jira.settings");
		JiraHost host = new JiraHost(Integer.getInteger("jira.port", 2990), System.getProperty("jira.context", "/jira"),
				System.getProperty("jira.projects", "PRJ,OTH"), seed == null ? null : java.nio.file.Path.of(seed));
		System.out.println("Jira stand-in at " + host.baseUrl());
	}

	public JiraHost(int port, String contextPath, String projectKeys, java.nio.file.Path settingsSeed) throws Exception {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(DESCRIPTOR)) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			plugin = document.getDocumentElement();
		}
		pluginKey = plugin.getAttribute("key");
		security = new HostSecurity(projectKeys);
		rendering = new HostRendering(child(plugin, "resource", "type", "i18n").getAttribute("location"));
		List<Class<?>> entities = new ArrayList<>();
		for (Element entity : children(first(plugin, "ao"), "entity")) {
			entities.add(Class.forName(entity.getTextContent().trim()));
		}
		HostEvents events = new HostEvents();
		java.io.File home = java.nio.file.Files.createDirectories(java.nio.file.Path.of(System.getProperty("jira.home", "target/jira-home"))).toFile();
		spring.registerBean(JiraHome.class, () -> () -> home);
		spring.registerBean(HostSecurity.class, () -> security);
		spring.registerBean(HostRendering.class, () -> rendering);
		spring.registerBean(HostActiveObjects.class, () -> new HostActiveObjects("jira" + DATABASES.incrementAndGet(), entities));
		spring.registerBean(HostPluginSettings.class, () -> {
			try {
				return new HostPluginSettings(settingsSeed);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		spring.registerBean(HostEvents.class, () -> events);
		spring.registerBean(TransactionTemplate.class, () -> new TransactionTemplate() {
			// The callback runs with no transaction begun, committed or rolled back; SAL's
			// TransactionTemplate wraps it in a database transaction.
			@Override
			public <T> T execute(TransactionCallback<T> action) {
				return action.doInTransaction();
			}
		});
		// Beans come from scanning the package named like the plugin key; Jira's Spring scanner
		// instead reads the component index built into the plugin.
		spring.scan(pluginKey);
		spring.refresh();
		for (Element tab : children(plugin, "issue-tabpanel")) {
			IssueTabPanel panel = (IssueTabPanel) instance(tab.getAttribute("class"));
			panel.init(descriptorOf(tab));
		}
		events.publish(new PluginEnabledEvent(() -> pluginKey));

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(contextPath);
		context.addFilter(new FilterHolder(filter((request, response, chain) -> {
			security.login((HttpServletRequest) request);
			rendering.takeRequired();
			try {
				chain.doFilter(request, response);
			} finally {
				security.logout();
			}
		})), "/*", java.util.EnumSet.of(DispatcherType.REQUEST));
		context.addFilter(new FilterHolder(filter((request, response, chain) -> {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			PageResponse page = new PageResponse((HttpServletResponse) response);
			chain.doFilter(request, page);
			page.finish(httpRequest.getContextPath(), rendering.takeRequired());
		})), "/plugins/servlet/*", java.util.EnumSet.of(DispatcherType.REQUEST));
		for (Element servlet : children(plugin, "servlet")) {
			context.addServlet(new ServletHolder((HttpServlet) instance(servlet.getAttribute("class"))),
					"/plugins/servlet" + first(servlet, "url-pattern").getTextContent().trim());
		}
		Element rest = first(plugin, "rest");
		ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
		// Every bean annotated with @Path becomes a resource; Jira's REST module takes only
		// classes from the packages its rest element lists.
		spring.getBeansWithAnnotation(Path.class).values().forEach(resources::register);
		context.addServlet(new ServletHolder(new ServletContainer(resources)),
				"/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
		context.addServlet(new ServletHolder(new ResourceServlet()), "/download/resources/*");
		context.addServlet(new ServletHolder(new IssuePageServlet()), "/browse/*");
		server.setHandler(context);
		server.start();
	}

	public String baseUrl() {
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		return "http://localhost:" + connector.getLocalPort() + ((ServletContextHandler) server.getHandler()).getContextPath();
	}

	/** The plugin's or a host service's bean, as the host created it. */
	public <T> T bean(Class<T> type) {
		return spring.getBean(type);
	}

	public void stop() throws Exception {
		server.stop();
		spring.close();
	}

	/**
	 * The scanned bean of that class, or one created once by autowiring, as for conditions; a
	 * module keeps its instance, as in Jira.
	 */
	private Object instance(String className) throws ClassNotFoundException {
		Class<?> type = Class.forName(className);
		return spring.getBeanNamesForType(type).length > 0 ? spring.getBean(type)
				: created.computeIfAbsent(type, spring.getAutowireCapableBeanFactory()::createBean);
	}

	private IssueTabPanelModuleDescriptor descriptorOf(Element module) {
		return (resourceName, params) -> rendering.renderToString(child(module, "resource", "name", resourceName).getAttribute("location"), params);
	}

	private String label(Element module) {
		Element label = first(module, "label");
		return label.hasAttribute("key") ? rendering.getText(label.getAttribute("key")) : label.getTextContent().trim();
	}

	private static Element first(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static Element child(Element parent, String name, String attribute, String value) {
		return children(parent, name).stream().filter(e -> value.equals(e.getAttribute(attribute))).findFirst().orElseThrow();
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/** Script and link tags of the web resources a page required. */
	private String tags(String contextPath, Iterable<String> required) {
		StringBuilder tags = new StringBuilder();
		for (String completeKey : required) {
			// The plugin part of the complete key is dropped, so only this plugin's web resources
			// resolve and an unknown key throws; Jira resolves keys of any plugin.
			Element webResource = child(plugin, "web-resource", "key", completeKey.substring(completeKey.indexOf(':') + 1));
			for (Element resource : children(webResource, "resource")) {
				String url = contextPath + "/download/resources/" + completeKey + "/" + resource.getAttribute("name");
				tags.append(url.endsWith(".css") ? "<link rel=\"stylesheet\" href=\"" + url + "\">\n"
						: "<script src=\"" + url + "\"></script>\n");
			}
		}
		return tags.toString();
	}

	/** Keeps a page's HTML until the servlet is done, to add the required resources' tags. */
	private final class PageResponse extends HttpServletResponseWrapper {
		private final CharArrayWriter buffer = new CharArrayWriter();
		private final PrintWriter writer = new PrintWriter(buffer);

		PageResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		public PrintWriter getWriter() {
			return writer;
		}

		void finish(String contextPath, Iterable<String> required) throws IOException {
			writer.flush();
			if (buffer.size() > 0) {
				String html = buffer.toString();
				int head = html.indexOf("</head>");
				getResponse().getWriter().write(head < 0 ? tags(contextPath, required) + html
						: html.substring(0, head) + tags(contextPath, required) + html.substring(head));
			}
		}
	}

	/** Serves the files of the web resources at /download/resources/KEY/NAME. */
	private final class ResourceServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String[] parts = request.getPathInfo().substring(1).split("/", 2);
			String resourceKey = parts[0].substring(parts[0].indexOf(':') + 1);
			Element resource = children(plugin, "web-resource").stream().filter(e -> e.getAttribute("key").equals(resourceKey))
					.flatMap(e -> children(e, "resource").stream()).filter(e -> e.getAttribute("name").equals(parts[1]))
					.findFirst().orElse(null);
			if (resource == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// Any file not ending in .css is sent as JavaScript, whatever it holds; Jira chooses
			// the content type for each file.
			response.setContentType(parts[1].endsWith(".css") ? "text/css;charset=utf-8" : "application/javascript;charset=utf-8");
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource.getAttribute("location"))) {
				in.transferTo(response.getOutputStream());
			}
		}
	}

	/**
	 * The issue page /browse/KEY: each issue tab panel whose showPanel holds, with its actions'
	 * HTML, and each issue details web panel whose condition holds (a throwing condition is false).
	 */
	private final class IssuePageServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String issueKey = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
			// Any KEY-N whose project key is known gets a page, whatever N is; Jira answers only
			// for issues that exist.
			Project project = security.getProjectByCurrentKey(issueKey.contains("-") ? issueKey.substring(0, issueKey.lastIndexOf('-')) : "");
			if (project == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			Issue issue = new Issue() {
				@Override
				public String getKey() {
					return issueKey;
				}

				@Override
				public Project getProjectObject() {
					return project;
				}
			};
			Map<String, Object> params = new HashMap<>();
			params.put("issue", issue);
			params.put("project", project);
			Map<String, Object> context = new HashMap<>(params);
			context.put("user", security.getLoggedInUser());
			context.put("helper", new JiraHelper(params));

			StringBuilder body = new StringBuilder("<h1 id=\"key-val\">").append(issueKey).append("</h1>\n<ul id=\"issue-tabs\">\n");
			for (Element tab : children(plugin, "issue-tabpanel")) {
				body.append(section(tab, "issue-tab", () -> {
					IssueTabPanel panel = (IssueTabPanel) instance(tab.getAttribute("class"));
					if (!panel.showPanel(issue, security.getLoggedInUser())) {
						return null;
					}
					StringBuilder html = new StringBuilder();
					for (IssueAction action : panel.getActions(issue, security.getLoggedInUser())) {
						html.append(action.getHtml());
					}
					return html.toString();
				}));
			}
			body.append("</ul>\n<ul id=\"issue-details-tabs\">\n");
			for (Element panel : children(plugin, "web-panel")) {
				// Only web panels at the issue details tab location are drawn; Jira renders web
				// panels at each of its locations.
				if (!ISSUE_DETAILS_TAB.equals(panel.getAttribute("location")) || !holds(first(panel, "condition"), context)) {
					continue;
				}
				body.append(section(panel, "web-panel", () -> {
					Element provider = first(panel, "context-provider");
					Map<String, Object> panelContext = new HashMap<>(context);
					if (provider != null) {
						panelContext.putAll(((AbstractJiraContextProvider) instance(provider.getAttribute("class"))).getContextMap(context));
					}
					return rendering.renderToString(child(panel, "resource", "name", "view").getAttribute("location"), panelContext);
				}));
			}
			body.append("</ul>\n");
			response.setContentType("text/html;charset=utf-8");
			response.getWriter().write("<!DOCTYPE html>\n<html><head><title>" + issueKey + "</title>\n"
					+ tags(request.getContextPath(), rendering.takeRequired()) + "</head>\n<body>\n" + body + "</body></html>\n");
		}

		private boolean holds(Element condition, Map<String, Object> context) {
			try {
				return condition == null || ((AbstractWebCondition) instance(condition.getAttribute("class"))).shouldDisplay(context);
			} catch (Exception e) {
				return false;
			}
		}

		private String section(Element module, String cssClass, Section content) {
			String html;
			try {
				html = content.html();
			} catch (Exception e) {
				html = "<div class=\"error\">Error rendering '" + pluginKey + ":" + module.getAttribute("key") + "': " + e + "</div>";
			}
			return html == null ? "" : "<li class=\"" + cssClass + "\" data-key=\"" + pluginKey + ":" + module.getAttribute("key")
					+ "\"><strong class=\"tab-label\">" + label(module) + "</strong>\n<div class=\"tab-content\">" + html + "</div></li>\n";
		}
	}

	private static Filter filter(FilterBody body) {
		return new Filter() {
			@Override
			public void init(FilterConfig config) {
			}

			@Override
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
				body.doFilter(request, response, chain);
			}

			@Override
			public void destroy() {
			}
		};
	}

	private interface FilterBody {
		void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;
	}

	private interface Section {
		String html() throws Exception;
	}

	/** Calls the @EventListener methods of registered listeners that take the published event. */
	public static final class HostEvents implements EventPublisher {
		private final List<Object> listeners = new CopyOnWriteArrayList<>();

		@Override
		public void publish(Object event) {
			for (Object listener : listeners) {
				for (Method method : listener.getClass().getMethods()) {
					if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
							&& method.getParameterTypes()[0].isInstance(event)) {
						try {
							method.invoke(listener, event);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}
		}

		@Override
		public void register(Object listener) {
			listeners.add(listener);
		}

		@Override
		public void unregister(Object listener) {
			listeners.remove(listener);
		}
	}
}
