/*
 * REST resource for listing, fetching, creating, updating and deleting SquashTM server
 * configurations, plus a status probe. Every endpoint except the status probe first resolves the
 * remote user and answers 401 unless a system administrator is logged in. Data access then runs
 * through the server config service inside a SAL transaction. Create and update first prove,
 * through checkSquashAvailability, that the server is reachable with the submitted settings.
 * Creation also rejects a name already in use, and each refusal returns 400 with a localized
 * message.
 */
package org.bravibex.plugin.jira.Xsquash.web.controller;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.util.AuthenticationModeResolver;
import org.bravibex.plugin.jira.Xsquash.util.SquashRestApiRequestUtil;

@Named
@Path("/server-config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SquashServerConfigController {
    private static final String ERROR_MESSAGE_URI_SYNTAX = "Error in SquashTM URL syntax.";
    private static final String ERROR_MESSAGE_IO = "IO exception during http request to SquashTM.";
    private static final Logger log = Logger.getLogger(SquashServerConfigController.class);

    private final UserManager userManager;
    private final TransactionTemplate transactionTemplate;
    private final I18nResolver i18nResolver;


    private final SquashServerConfigService sqService;

    @Inject
    public SquashServerConfigController(@ComponentImport UserManager userManager,
                                        @ComponentImport TransactionTemplate transactionTemplate,
                                        @ComponentImport I18nResolver i18nResolver,
                                        SquashServerConfigService sqService){
        this.userManager = userManager;
        this.transactionTemplate = transactionTemplate;
        this.i18nResolver = i18nResolver;
        this.sqService = sqService;
    }

    @GET
    public Response getAllSquashServerConfig(@Context HttpServletRequest request){
        UserKey userKey = userManager.getRemoteUserKey(request);
        if(isUserNotAdmin(userKey)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The service result becomes the response entity. The raw TransactionCallback returns
        // Object, so the JSON shape follows whatever the service returns.
        return Response.ok(transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                return sqService.getAllSquashServerConfig();
            }
        })).build();
    }

    @GET
    @Path("{id}")
    public Response getSquashServerConfigById(@Context HttpServletRequest request, @PathParam("id") String uuid){

        UserKey userKey = userManager.getRemoteUserKey(request);
        if(isUserNotAdmin(userKey)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        return Response.ok(transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                return sqService.getSquashServerConfigById(uuid);
            }
        })).build();
    }


    @POST
    public Response setSquashServerConfig(SquashServerConfig sqConfig, @Context HttpServletRequest request,
                                         @Context HttpServletResponse response){
        UserKey userKey = userManager.getRemoteUserKey(request);
        if(isUserNotAdmin(userKey)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The connection probe runs before the name check and before anything is stored, so an
        // unreachable server is rejected even when its name is free.
        if(!checkSquashAvailability(sqConfig)){
            final String message = i18nResolver.getText("global-administration.save-settings.error.squash-connection-fail.label");

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(message).build();
        }
        // If someone try to use an already used name for his server config => rejected
        if(sqService.isServerNameAlreadyExist(sqConfig.getSquashServerNameInJira())){
            // The rejected name is passed into the localized message as its argument.
            final String message = i18nResolver.getText("global-administration.save-settings.error.name-already-used.label",
                    sqConfig.getSquashServerNameInJira());

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(message).build();
        }

        return Response.ok(transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                return sqService.saveSquashServerConfig(sqConfig, true);
            }
        })).build();
    }


    @PUT
    @Path("{id}")
    public Response updateSquashServerConfig(@PathParam("id") String uuid,
            SquashServerConfig sqConfig, @Context HttpServletRequest request,
                                          @Context HttpServletResponse response){

        UserKey userKey = userManager.getRemoteUserKey(request);
        if(isUserNotAdmin(userKey)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }


        // Update repeats the availability probe but, unlike creation, does not check for a
        // duplicate server name.
        if(!checkSquashAvailability(sqConfig)){
            final String message = i18nResolver.getText("global-administration.save-settings.error.squash-connection-fail.label");

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(message).build();
        }

        return Response.ok(transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                return sqService.updateSquashServerConfig(sqConfig, true);
            }
        })).build();

    }

    @GET
    @Path("/status/{id}")
    public Response checkIfSquashServerIsActive(@Context HttpServletRequest request,
                                                @PathParam("id") String uuid){
        // If the service returns null for an unknown id, the probe's config.getSquashURL() throws
        // NullPointerException. checkSquashAvailability catches it as a RuntimeException, so the
        // answer is 500 with false.
        final SquashServerConfig serverConfig = sqService.getSquashServerConfigById(uuid);

        if(checkSquashAvailability(serverConfig)){
            return Response.ok(true).build();
        } else {
            // An unreachable server is reported as 500 with entity false, not as 200 with false.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(false).build();
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteSquashServerConfig(@Context HttpServletRequest request,
                                             @PathParam("id") String uuid){
        UserKey userKey = userManager.getRemoteUserKey(request);
        if(isUserNotAdmin(userKey)){
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The delete runs in a transaction whose callback returns null. The response is 204
        // whatever the service did, unless the service throws.
        transactionTemplate.execute(() -> {
            // delete existing config
            sqService.deleteSquashServerConfig(uuid);

            return null;
        });

        return Response.noContent().build();

    }



    // Returns true when the user is NOT a system admin (or is anonymous)
    private boolean isUserNotAdmin(UserKey userKey) {
        // Anonymous requests give a null key and count as non-admin. Only users that the
        // UserManager reports as system administrators pass.
        return userKey == null || !userManager.isSystemAdmin(userKey);

    }

    private boolean checkSquashAvailability(SquashServerConfig config){
        try {
            // The URI is parsed only to scope the credentials to its host and port. An invalid URL
            // raises URISyntaxException and yields false. A config with neither token nor login
            // also yields false, because its IllegalArgumentException is caught below as a
            // RuntimeException.
            HttpClientContext httpClientContext = SquashRestApiRequestUtil.createHttpClientContext(
                    new URI(config.getSquashURL()),
                    config);
            try (CloseableHttpClient httpClient = HttpClients.createSystem()) {
                // The probe path is appended to the stored URL as a plain string. For example, a
                // base ending in /squash is probed at
                // .../squash/api/rest/latest/docs/api-documentation.html.
                HttpGet httpGet = new HttpGet(config.getSquashURL() + "/api/rest/latest/docs/api-documentation.html");

                // Unlike the request utility, this adds the Bearer header only when the resolver
                // selects token auth.
                if (AuthenticationModeResolver.isTokenAuth(config)) {
                    httpGet.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + config.getToken());
                }

                try (CloseableHttpResponse response = httpClient.execute(httpGet, httpClientContext)) {
                    // Only an exact 200 counts as available, so a 401 or 404 from the server makes
                    // the probe fail.
                    if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                        return false;
                    }
                }
            }
        } catch (URISyntaxException e) {
            log.error(ERROR_MESSAGE_URI_SYNTAX, e);
            return false;
        } catch (IOException e) {
            log.error(ERROR_MESSAGE_IO, e);
            return false;
        } catch (RuntimeException e) {
            // Any runtime failure during the probe, including a URL that HttpGet rejects, is
            // logged and reported as unavailable rather than thrown.
            log.error(e);
            return false;
        }

        return true;
    }
}
