// Stand-in for the Jira API: keeps the descriptor given to init.
package com.atlassian.jira.plugin.issuetabpanel;

public abstract class AbstractIssueTabPanel implements IssueTabPanel {
	protected IssueTabPanelModuleDescriptor descriptor;

	@Override
	public void init(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
