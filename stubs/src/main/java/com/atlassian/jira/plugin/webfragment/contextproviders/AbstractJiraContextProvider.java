// Stand-in for the Jira API: hands the user and the JiraHelper of the host's context map
// ("user", "helper") to the abstract method.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public abstract class AbstractJiraContextProvider {

	public Map getContextMap(Map<String, Object> context) {
		return getContextMap((ApplicationUser) context.get("user"), (JiraHelper) context.get("helper"));
	}

	public abstract Map getContextMap(ApplicationUser user, JiraHelper jiraHelper);
}
