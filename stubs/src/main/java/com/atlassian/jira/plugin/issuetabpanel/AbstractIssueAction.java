// Stand-in for the Jira API: the HTML is the descriptor's "view" template rendered with the
// params from populateVelocityParams.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIssueAction implements IssueAction {
	protected final IssueTabPanelModuleDescriptor descriptor;

	protected AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public String getHtml() {
		Map<String, Object> params = new HashMap<>();
		populateVelocityParams(params);
		return descriptor.getHtml("view", params);
	}

	protected abstract void populateVelocityParams(Map params);
}
