/*
 * Serves the Xsquash administration page for one Jira project to users who may administer that
 * project. The project is named by the key request parameter. After the permission check, doGet
 * puts the project key, the name parameter and every Squash server configuration into the template
 * context and renders the project admin template.
 */
package org.bravibex.plugin.jira.Xsquash.servlet;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;

@Named
public class ProjectAdministrationServlet extends HttpServlet{

	private static final long serialVersionUID = -5741187512097084163L;

	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;
	
	private final PermissionManager permissionManager;
	private final ProjectManager projectManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	/**
	 * The Jira project permission, wrapped in a ProjectPermissionKey, that is checked against the
	 * requested project.
	 */
	private static final String PROJECT_ADMIN_PERMISSION_KEY = "ADMINISTER_PROJECTS";
	private final SquashServerConfigService sqService;

	@Inject
	public ProjectAdministrationServlet(@ComponentImport TemplateRenderer templateRenderer, 
			@ComponentImport PageBuilderService pageBuilderService,
			@ComponentImport PermissionManager permissionManager,
			@ComponentImport ProjectManager projectManager,
			@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
			SquashServerConfigService sqService) {
		this.templateRenderer=templateRenderer;
		this.pageBuilderService=pageBuilderService;
		this.permissionManager=permissionManager;
		this.projectManager=projectManager;
		this.jiraAuthenticationContext=jiraAuthenticationContext;
		this.sqService=sqService;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {		

		ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		// The key parameter drives both the permission check and the template, so the page is tied
		// to exactly the project that was checked.
		String projectKey = req.getParameter("key");
		
		// A user who is not logged in or lacks the permission gets 403, and no configuration is
		// read.
		if (user == null || !permissionManager.hasPermission(new ProjectPermissionKey(PROJECT_ADMIN_PERMISSION_KEY),
					projectManager.getProjectByCurrentKey(projectKey), user)){
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;	
			}
		
		Map<String,Object> context = new HashMap<>();
		
		context.put("projectKey", projectKey);
		// The displayed name comes straight from the request, not from the project looked up
		// above.
		context.put("projectName", req.getParameter("name"));
		
		// All configured servers are listed so that the page can offer each one for this project.
		List<SquashServerConfig> squashServerConfigList = sqService.getAllSquashServerConfig();
		
		context.put("squashServerConfigList",  squashServerConfigList);
		
		pageBuilderService.assembler().resources().requireWebResource("org.bravibex.plugin.jira.Xsquash:Xsquash-project-admin-resource");
		
		resp.setContentType("text/html;charset=utf-8");
		templateRenderer.render("templates/admin/project-admin.vm",context, resp.getWriter());
		
	}
}
