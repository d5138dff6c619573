// Stand-in for the Jira API: only the members the plugin calls.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {

	File getHome();
}
