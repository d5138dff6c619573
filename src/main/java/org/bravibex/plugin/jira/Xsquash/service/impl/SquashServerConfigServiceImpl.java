package org.bravibex.plugin.jira.Xsquash.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.bravibex.plugin.jira.Xsquash.domain.activeObject.SquashServerConfigActiveObject;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.util.AuthenticationModeResolver;

@Named
public class SquashServerConfigServiceImpl implements SquashServerConfigService {
	
    private final ActiveObjects ao;
    private final SquashProjectConfigService pService;

    @Inject
    public SquashServerConfigServiceImpl(@ComponentImport ActiveObjects ao, SquashProjectConfigService pService) {
        this.ao = ao;
        this.pService = pService;
    }

    @Override
    public List<SquashServerConfig> getAllSquashServerConfig() {
        List<SquashServerConfig> sqConfigList = new ArrayList<>();
        for (SquashServerConfigActiveObject sqConfigAo : ao.find(SquashServerConfigActiveObject.class)) {
            SquashServerConfig config = new SquashServerConfig(String.valueOf(sqConfigAo.getID()),
            		sqConfigAo.getSquashURL(), sqConfigAo.getSquashServerNameInJira(), sqConfigAo.getJiraServerNameInSquash(),
            		sqConfigAo.getLogin(), sqConfigAo.getPassword(), sqConfigAo.getToken());
            sqConfigList.add(config);
        }
        sqConfigList.sort((a, b) -> a.getSquashServerNameInJira().compareToIgnoreCase(b.getSquashServerNameInJira()));
        return sqConfigList;
    }

    @Override
    public SquashServerConfig getSquashServerConfigById(String id) {
        SquashServerConfigActiveObject sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("ID = ?", Integer.parseInt(id)))[0];
        return buildSquashServerConfig(sqConfigAo);
    }

    @Override
    public SquashServerConfig getSquashServerConfigByJiraProjectKey(String pKey) {
    	ProjectConfig projectConfig = pService.getSquashProjectConfigByProjectKey(pKey);
    	SquashServerConfigActiveObject sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("ID = ?", Integer.parseInt(projectConfig.getServerUuid())))[0];
    	return buildSquashServerConfig(sqConfigAo);
    }

    private SquashServerConfig buildSquashServerConfig(SquashServerConfigActiveObject sqConfigAo) {
        if (sqConfigAo.getToken() != null && !sqConfigAo.getToken().isEmpty()) {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), 
                    sqConfigAo.getSquashServerNameInJira(), sqConfigAo.getJiraServerNameInSquash(), decodeGivenPassword(sqConfigAo.getToken()));
        } else {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), 
                    sqConfigAo.getSquashServerNameInJira(), sqConfigAo.getJiraServerNameInSquash(), sqConfigAo.getLogin(), decodeGivenPassword(sqConfigAo.getPassword()));
        }
    }

    @Override
    public SquashServerConfig saveSquashServerConfig(SquashServerConfig config, Boolean encodePassword) {
    	SquashServerConfigActiveObject sqConfigAo = ao.create(SquashServerConfigActiveObject.class);
    	return doSaveSquashServerConfig(config, encodePassword, sqConfigAo);
    }
    
    @Override
    public SquashServerConfig updateSquashServerConfig(SquashServerConfig config, Boolean encodePassword) {
    	SquashServerConfigActiveObject sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("ID = ?", Integer.parseInt(config.getId())))[0];
    	return doSaveSquashServerConfig(config, encodePassword, sqConfigAo);
    }

	private SquashServerConfig doSaveSquashServerConfig(SquashServerConfig config, Boolean encodePassword,
			SquashServerConfigActiveObject sqConfigAo) {
		sqConfigAo.setSquashURL(config.getSquashURL());
        sqConfigAo.setSquashServerNameInJira(config.getSquashServerNameInJira());
        sqConfigAo.setJiraServerNameInSquash(config.getJiraServerNameInSquash());

        if (AuthenticationModeResolver.isBasicAuth(config)) {
            sqConfigAo.setLogin(config.getLogin());
            sqConfigAo.setPassword(Boolean.TRUE.equals(encodePassword) ? encodeGivenPassword(config.getPassword()).toString() : config.getPassword());
            sqConfigAo.setToken(null);
        } else if (AuthenticationModeResolver.isTokenAuth(config)){
            sqConfigAo.setLogin(null);
            sqConfigAo.setPassword(null);
            sqConfigAo.setToken(encodeGivenPassword(config.getToken()).toString());
        } else {
        	throw new IllegalArgumentException("There is an issue with the authentication mode, "
        			+ "please check this is either token auth or basic auth.");
        }
        
        sqConfigAo.save();

        if (AuthenticationModeResolver.isBasicAuth(config)) {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), sqConfigAo.getSquashServerNameInJira(), 
            		sqConfigAo.getJiraServerNameInSquash(), sqConfigAo.getLogin(), sqConfigAo.getPassword());
        } else {
            return new SquashServerConfig(String.valueOf(sqConfigAo.getID()), sqConfigAo.getSquashURL(), sqConfigAo.getSquashServerNameInJira(), 
            		sqConfigAo.getJiraServerNameInSquash(), sqConfigAo.getToken());
        }
	}

    @Override
    public void deleteSquashServerConfig(String id) {
    	ao.deleteWithSQL(SquashServerConfigActiveObject.class, "ID = ?", Integer.parseInt(id));
    }
    
    @Override
    public boolean isServerNameAlreadyExist(String squashServerName) {
        SquashServerConfigActiveObject[] sqConfigAo = ao.find(SquashServerConfigActiveObject.class,
        		Query.select().where("SQUASH_SERVER_NAME_IN_JIRA = ?", squashServerName));
        return !(sqConfigAo.length == 0);
    }

    private String encodeGivenPassword(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    private String decodeGivenPassword(String password) {
        return new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
    }

}
