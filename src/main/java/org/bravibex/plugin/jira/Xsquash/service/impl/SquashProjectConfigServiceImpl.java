/*
 * Stores each Jira project's Xsquash settings in an Active Objects table: the project key, the
 * server id, an activation flag and two tab names. Every read copies a row's five fields into a
 * new ProjectConfig, so callers never hold a live entity. Every write sets all five fields and
 * then saves. Rows are matched by PROJECT_KEY for most operations, by numeric ID in one read, and
 * by SERVER_UUID plus ACTIVATED in another. Nothing here makes project keys unique, and single-row
 * lookups take the first row found.
 */
package org.bravibex.plugin.jira.Xsquash.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.activeObject.ProjectConfigActiveObject;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.exception.ProjectConfigException;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;

@Named
public class SquashProjectConfigServiceImpl implements SquashProjectConfigService {

	private static final Logger log = Logger.getLogger(SquashProjectConfigServiceImpl.class);
	
    /**
     * Injected through ComponentImport and used for every query, insert and delete in this class.
     */
    private final ActiveObjects ao;

    @Inject
    public SquashProjectConfigServiceImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<ProjectConfig> getAllSquashProjectConfig() {
        List<ProjectConfig> pConfigList = new ArrayList<>();
        for (ProjectConfigActiveObject pConfigAo : ao.find(ProjectConfigActiveObject.class)) {
            ProjectConfig config = new ProjectConfig(pConfigAo.getProjectKey(), pConfigAo.getServerUuid(),
            		pConfigAo.isActivated(), pConfigAo.getTestCasesTabName(), pConfigAo.getExecutionsTabName());
            pConfigList.add(config);
        }
        return pConfigList;
    }

    @Override
    public ProjectConfig getSquashProjectConfigById(String id) {
        // The id here is the table's numeric primary key, not a project key. A non-numeric value
        // makes parseInt throw NumberFormatException before any query runs.
        ProjectConfigActiveObject[] pConfigAo = ao.find(ProjectConfigActiveObject.class, Query.select().where("ID = ?", Integer.parseInt(id)));
        if (pConfigAo.length == 0) {
            // The message says "project", but the value shown is the numeric row id that was
            // passed in.
            throw new ProjectConfigException("No configuration for the project " +id);
        }
        return new ProjectConfig(pConfigAo[0].getProjectKey(), pConfigAo[0].getServerUuid(),
        		pConfigAo[0].isActivated(), pConfigAo[0].getTestCasesTabName(), pConfigAo[0].getExecutionsTabName());
    }
    
    @Override
    public List<ProjectConfig> getAllProjectsUsingGivenServerById(String serverId) {
    	List<ProjectConfig> pConfigList = new ArrayList<>();
    	// Only activated rows match. SERVER_UUID holds the server config's row ID as a string, so
    	// pass that ID, for example "3".
    	for(ProjectConfigActiveObject pConfigAo : ao.find(ProjectConfigActiveObject.class, Query.select().where("SERVER_UUID = ? AND ACTIVATED = true", serverId))) {
    		ProjectConfig config = new ProjectConfig(pConfigAo.getProjectKey(), pConfigAo.getServerUuid(),
    				pConfigAo.isActivated(), pConfigAo.getTestCasesTabName(), pConfigAo.getExecutionsTabName());
            pConfigList.add(config);
    	}
    	return pConfigList;
    }

	@Override
	public ProjectConfig getSquashProjectConfigByProjectKey(String pKey) {
		// This throwing form wraps the Optional lookup below. An absent key becomes a
		// ProjectConfigException instead of an empty result.
		return getOptionalSquashProjectConfigByProjectKey(pKey)
				.orElseThrow(()-> new ProjectConfigException("No configuration for the project " +pKey));
	}

	@Override
	public Optional<ProjectConfig> getOptionalSquashProjectConfigByProjectKey(String pKey) {
        // If several rows share the key, the first row returned by the query wins. The order of
        // rows is not fixed by this query.
        ProjectConfigActiveObject[] pConfigAo = ao.find(ProjectConfigActiveObject.class, Query.select().where("PROJECT_KEY = ?", pKey));
        if (pConfigAo.length == 0) {
            return Optional.empty();
        }
        return Optional.of(new ProjectConfig(pConfigAo[0].getProjectKey(), pConfigAo[0].getServerUuid(),
        		pConfigAo[0].isActivated(), pConfigAo[0].getTestCasesTabName(), pConfigAo[0].getExecutionsTabName()));
	}
	
    @Override
    public ProjectConfig saveSquashProjectConfig(ProjectConfig config) {
    	// Creates a new row without checking the key. Saving the same project key twice leaves two
    	// rows, and later lookups by key return only the first.
    	ProjectConfigActiveObject pConfigAo = ao.create(ProjectConfigActiveObject.class);
        pConfigAo.setProjectKey(config.getProjectKey());
        pConfigAo.setServerUuid((config.getServerUuid()));
        pConfigAo.setActivated(config.isActivated());
        pConfigAo.setTestCasesTabName(config.getTestCasesTabName());
        pConfigAo.setExecutionsTabName(config.getExecutionsTabName());
        pConfigAo.save();
		// The result is read back from the saved entity, not echoed from the argument.
		return new ProjectConfig(pConfigAo.getProjectKey(), pConfigAo.getServerUuid(),
				pConfigAo.isActivated(), pConfigAo.getTestCasesTabName(), pConfigAo.getExecutionsTabName());
    }

    @Override
    public ProjectConfig updateSquashProjectConfig(ProjectConfig config) {
    	// With no row for the key, indexing [0] throws ArrayIndexOutOfBoundsException. The project
    	// key is the lookup value, so setting it below writes the same value back and cannot
    	// rename a project.
    	ProjectConfigActiveObject[] pConfigAo = ao.find(ProjectConfigActiveObject.class, Query.select().where("PROJECT_KEY = ?", config.getProjectKey()));
        pConfigAo[0].setProjectKey(config.getProjectKey());
        pConfigAo[0].setServerUuid((config.getServerUuid()));
        pConfigAo[0].setActivated(config.isActivated());
        pConfigAo[0].setTestCasesTabName(config.getTestCasesTabName());
        pConfigAo[0].setExecutionsTabName(config.getExecutionsTabName());
        pConfigAo[0].save();
		return new ProjectConfig(pConfigAo[0].getProjectKey(), pConfigAo[0].getServerUuid(),
				pConfigAo[0].isActivated(), pConfigAo[0].getTestCasesTabName(), pConfigAo[0].getExecutionsTabName());
    }

    @Override
    public void deleteSquashProjectConfig(String pKey) {
    	// Removes every row with this key and does nothing when none exist.
    	ao.deleteWithSQL(ProjectConfigActiveObject.class, "PROJECT_KEY = ?", pKey);
    }
    
    @Override
    public Boolean isProjectConfigIsAlreadySet(String pKey) {
    	ProjectConfigActiveObject[] pConfigAo = ao.find(ProjectConfigActiveObject.class, Query.select().where("PROJECT_KEY = ?", pKey));
    	// True as soon as at least one row has the key, duplicates included.
    	return !(pConfigAo.length == 0);
    }

}
