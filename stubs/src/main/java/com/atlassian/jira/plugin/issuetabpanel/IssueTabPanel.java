// Stand-in for the Jira API: only the members the plugin and the host stand-in call.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface IssueTabPanel {
	void init(IssueTabPanelModuleDescriptor descriptor);

	List<IssueAction> getActions(Issue issue, ApplicationUser remoteUser);

	boolean showPanel(Issue issue, ApplicationUser remoteUser);
}
