package org.bravibex.plugin.jira.Xsquash.web.controller;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.ProjectConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashProjectConfigService;

/**
 * REST resource exposing the Squash configuration ({@link ProjectConfig}) of Jira projects.
 */

@Named
@Path("/project-config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SquashProjectConfigController {
    private static final Logger log = Logger.getLogger(SquashProjectConfigController.class);

    private final TransactionTemplate transactionTemplate;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final I18nResolver i18nResolver;

    private SquashProjectConfigService pService;

    private static final String PROJECT_ADMIN_PERMISSION_KEY = "ADMINISTER_PROJECTS";

    private static final String PROJECT_VIEWER_PERMISSION_KEY = "BROWSE_PROJECTS";


    @Inject
    public SquashProjectConfigController(@ComponentImport TransactionTemplate transactionTemplate,
                                         @ComponentImport PermissionManager permissionManager,
                                         @ComponentImport ProjectManager projectManager,
                                         @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                         @ComponentImport I18nResolver i18nResolver,
                                         SquashProjectConfigService pService){
        this.transactionTemplate = transactionTemplate;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.i18nResolver = i18nResolver;
        this.pService = pService;
    }

    @GET
    @Path("/{projectKey}")
    public Response getProjectConfig(@Context HttpServletRequest request,
                                                    @PathParam("projectKey") String projectKey){
        if(!isUserCanViewProject(projectKey)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        Optional<ProjectConfig> optional = transactionTemplate.execute(() -> pService.getOptionalSquashProjectConfigByProjectKey(projectKey) );
        if(optional.isPresent()){
            return Response.ok(optional.get()).build();
        } else {
            return Response.noContent().build();
        }
    }

    /**
     * This method will get JIRA project using a given (by id) squash server
     * @param request - http servlet request
     * @param serverId - id of the server that we want to check if it is currently used in any Jira project
     * @return Response with status:
     * OK(200) -> if there is no project that is currently using the given server,
     * Unauthorized(401) -> if the server is currently used by any project, project(s) will be return in the response as an error message
     */
    @GET
    @Path("server/{serverId}")
    public Response getJiraProjectUsingGivenSquashServer(@Context HttpServletRequest request,
                                                        @PathParam("serverId") String serverId){

        List<ProjectConfig> listProject = pService.getAllProjectsUsingGivenServerById(serverId);

        if(listProject.size() > 0){
            String activeProj = listProject.stream().map(ProjectConfig::getProjectKey).collect(Collectors.joining(","));
            final String message = i18nResolver.getText("global-administration.delete-server.error.server-use-in-project.label", serverId, activeProj);

            // Squash server cannot be deleted if currently use in any Jira project => send error message to front end
            // Error message is resolved from an i18n key
            return Response.status(Response.Status.UNAUTHORIZED).entity(message).build();
        }
        return Response.ok(true).build();
    }


    @PUT
    public Response putProjectConfig(ProjectConfig projectConfig, @Context HttpServletRequest request,
                                         @Context HttpServletResponse response){

        if(!isUserProjectAdmin(projectConfig.getProjectKey())){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Check if squash project config is already exist in DB
        // If yes call update method else call save method
        if(pService.isProjectConfigIsAlreadySet(projectConfig.getProjectKey())){
            return Response.ok(transactionTemplate.execute( () -> pService.updateSquashProjectConfig(projectConfig) )).build();
        } else {
            return Response.ok(transactionTemplate.execute( () -> pService.saveSquashProjectConfig(projectConfig))).build();
        }
    }

    private boolean isUserCanViewProject(String projectKey){
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        return (user != null &&
                permissionManager.hasPermission(new ProjectPermissionKey(PROJECT_VIEWER_PERMISSION_KEY), projectManager.getProjectByCurrentKey(projectKey), user));
    }

    private boolean isUserProjectAdmin(String projectKey){
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        return (user != null &&
                permissionManager.hasPermission(new ProjectPermissionKey(PROJECT_ADMIN_PERMISSION_KEY), projectManager.getProjectByCurrentKey(projectKey), user));
    }
}
