/*
 * Renders the form for creating or editing a Squash server configuration, for Jira system
 * administrators only. When a uuid parameter matches a stored configuration, doGet fills the
 * update form with it; in every other case it renders the empty create form.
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

import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;

@Named
public class SquashServerFormServlet extends HttpServlet{

	private static final long serialVersionUID = -5741187512097084248L;
	private final UserManager userManager;
	private final TemplateRenderer templateRenderer;
	private final PageBuilderService pageBuilderService;
	private static final String XSQUASH_GLOBAL_CONFIG_KEY = "xsquash-global-configuration";

	@Inject
	private SquashServerConfigService sqService;
	
	@Inject
	public SquashServerFormServlet(@ComponentImport UserManager userManager, @ComponentImport TemplateRenderer templateRenderer, 
			@ComponentImport PageBuilderService pageBuilderService) {
		this.userManager=userManager;
		this.templateRenderer=templateRenderer;
		this.pageBuilderService=pageBuilderService;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {		

		String username = userManager.getRemoteUsername(req);
		// Same system-admin gate as the global page: anonymous or non-admin users get 403.
		if (username == null || !userManager.isSystemAdmin(username))
		{
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}		
		
		pageBuilderService.assembler().resources().requireWebResource("org.bravibex.plugin.jira.Xsquash:Xsquash-admin-resources");
		
		// Set before any getWriter call below so that the rendered form is written as UTF-8.
		resp.setContentType("text/html;charset=utf-8");
		// An unknown uuid falls through to the create form rather than an error, as does a request
		// without a uuid.
		if (req.getParameter("uuid") != null) {
			SquashServerConfig serverConfig = sqService.getSquashServerConfigById(req.getParameter("uuid"));
			if (serverConfig != null) {
				Map<String,Object> context = new HashMap<>();
				context.put("serverConfig", serverConfig);
				templateRenderer.render("templates/admin/update-squash-server-form.vm",context, resp.getWriter());
			} else {
				templateRenderer.render("templates/admin/create-squash-server-form.vm", resp.getWriter());	
			}
		} else { 
			templateRenderer.render("templates/admin/create-squash-server-form.vm", resp.getWriter());
		}
	}
}
