/*
 * Active Objects entity for table XSQ_PROJECT_CONF, with all columns preloaded. It links one Jira
 * project key to a Squash server UUID, and stores an activation flag and two tab names.
 */
package org.bravibex.plugin.jira.Xsquash.domain.activeObject;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("XSQ_PROJECT_CONF")
@Preload
public interface ProjectConfigActiveObject extends Entity {

	String getProjectKey();

	void setProjectKey(String projectKey);

	String getServerUuid();

	void setServerUuid(String serverUuid);

	boolean isActivated();

	void setActivated(boolean activated);

	String getTestCasesTabName();

	void setTestCasesTabName(String testCasesTabName);

	String getExecutionsTabName();

	void setExecutionsTabName(String executionsTabName);
}
