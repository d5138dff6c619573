// Stand-in for the Jira API: hands the user and the JiraHelper of the host's context map
// ("user", "helper") to the abstract method.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

public abstract class AbstractWebCondition {

	public boolean shouldDisplay(Map<String, Object> context) {
		return shouldDisplay((ApplicationUser) context.get("user"), (JiraHelper) context.get("helper"));
	}

	public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
