// Stand-in for the Jira API: the context params of a web fragment.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class JiraHelper {
	private final Map<String, Object> contextParams;

	public JiraHelper(Map<String, Object> contextParams) {
		this.contextParams = contextParams;
	}

	public Map<String, Object> getContextParams() {
		return contextParams;
	}
}
