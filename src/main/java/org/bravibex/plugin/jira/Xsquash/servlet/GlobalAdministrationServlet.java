/*
 * Serves the global Xsquash configuration page to Jira system administrators only. doGet checks
 * the remote user, requires the admin web resources and renders the global configuration template
 * with an empty context.
 */
package org.bravibex.plugin.jira.Xsquash.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Named
public class GlobalAdministrationServlet extends HttpServlet{

	private static final long serialVersionUID = -5741187512097084163L;
	private static final Logger log =  Logger.getLogger(GlobalAdministrationServlet.class);
	
	private final UserManager userManager;
	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;

	@Inject
	public GlobalAdministrationServlet(@ComponentImport UserManager userManager, @ComponentImport TemplateRenderer templateRenderer, 
			@ComponentImport PageBuilderService pageBuilderService) {
		this.userManager=userManager;
		this.templateRenderer=templateRenderer;
		this.pageBuilderService=pageBuilderService;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {		

		// Anonymous requests give a null username and fail the check just like non-admins do,
		// receiving 403 with nothing rendered.
		String username = userManager.getRemoteUsername(req);
		if (username == null || !userManager.isSystemAdmin(username))
		{
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}		
		Map<String,Object> context = new HashMap<String, Object>();
		
		// The resources must be required before rendering so that the page assembled around the
		// template includes them.
		pageBuilderService.assembler().resources().requireWebResource("org.bravibex.plugin.jira.Xsquash:Xsquash-admin-resources");
		
		// The content type is set before getWriter so that the writer uses UTF-8.
		resp.setContentType("text/html;charset=utf-8");
		templateRenderer.render("templates/admin/global-configuration.vm",context, resp.getWriter());
	}
}
