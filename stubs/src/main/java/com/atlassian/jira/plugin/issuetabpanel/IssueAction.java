// Stand-in for the Jira API: only the members the plugin and the host stand-in call.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

public interface IssueAction {
	String getHtml();

	Date getTimePerformed();
}
