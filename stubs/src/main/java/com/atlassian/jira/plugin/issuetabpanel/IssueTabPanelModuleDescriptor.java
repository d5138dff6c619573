// Stand-in for the Jira API: renders one of the module's templates by resource name.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

public interface IssueTabPanelModuleDescriptor {
	String getHtml(String resourceName, Map<String, ?> params);
}
