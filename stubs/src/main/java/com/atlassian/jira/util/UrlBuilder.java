// Stand-in for the Jira API: appends URL-encoded query parameters to a base URL.
package com.atlassian.jira.util;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UrlBuilder {
	private final StringBuilder url;
	private boolean hasQuery;

	public UrlBuilder(String base) {
		url = new StringBuilder(base);
		hasQuery = base.contains("?");
	}

	public UrlBuilder addParameter(String name, Object value) {
		url.append(hasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(String.valueOf(value)));
		hasQuery = true;
		return this;
	}

	public UrlBuilder addParametersFromMap(Map<?, ?> parameters) {
		parameters.forEach((name, value) -> addParameter(String.valueOf(name), value));
		return this;
	}

	public URI asURI() {
		return URI.create(url.toString());
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
