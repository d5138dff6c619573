/*
 * Carries one Jira project's link to a Squash server: the project key, the server id it uses,
 * whether the link is active, and the titles of two tabs. JAXB binds the private fields directly.
 * The class carries the JsonTransformable marker for JSON output.
 */
package org.bravibex.plugin.jira.Xsquash.domain.model.jira;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// NOSONAR it is XML Object
@XmlRootElement //NOSONAR
@XmlAccessorType(XmlAccessType.FIELD) //NOSONAR
public class ProjectConfig implements JsonTransformable {

    /**
     * Lets JAXB or a JSON reader create the instance before filling it. Until then every string
     * stays null and the flag is false.
     */
    public ProjectConfig() { }

    /**
     * The parameter order matches the field order below. Four of the five parameters are strings,
     * so swapped arguments still compile.
     */
    public ProjectConfig(String projectKey, String serverUuid, boolean isActivated, String testCasesTabName, String executionsTabName) {
        this.projectKey = projectKey;
        this.serverUuid = serverUuid;
        this.isActivated = isActivated;
        this.testCasesTabName = testCasesTabName;
        this.executionsTabName = executionsTabName;
    }

    @XmlElement //NOSONAR
    private String projectKey;

    @XmlElement //NOSONAR
    private String serverUuid;

    /**
     * JAXB binds this field under its own name, so its XML element is isActivated. The accessor
     * pair below follows bean naming for a property called activated.
     */
    @XmlElement //NOSONAR
    private boolean isActivated;

    @XmlElement //NOSONAR
    private String testCasesTabName;

    @XmlElement //NOSONAR
    private String executionsTabName;

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getServerUuid() {
        return serverUuid;
    }

    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    public String getTestCasesTabName() {
        return testCasesTabName;
    }

    public void setTestCasesTabName(String testCasesTabName) {
        this.testCasesTabName = testCasesTabName;
    }

    public String getExecutionsTabName() {
        return executionsTabName;
    }

    public void setExecutionsTabName(String executionsTabName) {
        this.executionsTabName = executionsTabName;
    }

    @Override
    public String toString() {
        return "ProjectConfig{" +
                "projectKey='" + projectKey + '\'' +
                ", serverUuid='" + serverUuid + '\'' +
                ", isActivated=" + isActivated +
                ", testCasesTabName='" + testCasesTabName + '\'' +
                ", executionsTabName='" + executionsTabName + '\'' +
                '}';
    }
}
