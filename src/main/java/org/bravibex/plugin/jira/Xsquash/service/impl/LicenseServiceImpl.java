/*
 * Asks the SquashTM server configured for a Jira project whether its licence is valid for Xsquash,
 * and answers false rather than throwing when the config is missing, the call fails or the reply
 * cannot be read. It takes the server config by project key and appends a fixed REST path to that
 * server's URL. It builds an HTTP client context for that URI through SquashRestApiRequestUtil,
 * makes the call, and reads the body as a JSON boolean. Each failing step logs an error before
 * returning false.
 */
package org.bravibex.plugin.jira.Xsquash.service.impl;

import com.atlassian.jira.util.UrlBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.client.protocol.HttpClientContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.service.LicenseService;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.util.SquashRestApiRequestUtil;

@Named(value="LicenseService")
public class LicenseServiceImpl implements LicenseService {

	private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);
	
	private static final String SQUASH_API_LICENSE_INFO_PATH = "/api/rest/latest/xsquash/is-valid-license";
	
	@Inject
    private SquashServerConfigService sqService;

    /**
     * One shared Jackson mapper serves every call; it is used only to read values and is never
     * reconfigured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public boolean isValidLicenseForXsquash(String projectKey) {
		SquashServerConfig squashServerConfig = sqService.getSquashServerConfigByJiraProjectKey(projectKey);
		if (squashServerConfig == null) {
			log.error("SquashServerConfig is null for projectKey: {}", projectKey);
			return false;
		} 
		
        String requestUrl = squashServerConfig.getSquashURL() + SQUASH_API_LICENSE_INFO_PATH;
		log.debug("requestUrl : {}", requestUrl);
		UrlBuilder urlBuilder = new UrlBuilder(requestUrl);
        HttpClientContext context = SquashRestApiRequestUtil.createHttpClientContext(urlBuilder.asURI(), squashServerConfig);
		String jsonResponse;
        try {
            jsonResponse = SquashRestApiRequestUtil.makeRestCallToSquash(urlBuilder.asURI(), context, squashServerConfig);
            log.debug("jsonResponse : {}", jsonResponse);
        } catch (Exception e) {
            log.error("Error making REST call to SquashTM", e);
            return false;
        }
        Boolean isValidLicenseForXsquash;
        try {
            // A body of true or false maps to the matching Boolean, and a JSON null maps to null;
            // anything else throws and gives false.
            isValidLicenseForXsquash = objectMapper.readValue(jsonResponse, Boolean.class);
        } catch (IOException e) {
            log.error("Deserialization error", e);
            return false;
        }	
		log.debug("isValidLicenseForXsquash : {}", isValidLicenseForXsquash);
        // Comparing against Boolean.TRUE turns a null result into false, so a body of literal null
        // never counts as a valid licence.
        return Boolean.TRUE.equals(isValidLicenseForXsquash);
	}
}
