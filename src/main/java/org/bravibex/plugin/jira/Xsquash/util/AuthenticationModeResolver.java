package org.bravibex.plugin.jira.Xsquash.util;

import org.apache.commons.lang3.StringUtils;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;

/**
 * Tells which authentication a SquashTM server configuration uses: a token, or a login with its
 * password.
 */
public final class AuthenticationModeResolver {

	private AuthenticationModeResolver() {
	}

	public static boolean isTokenAuth(SquashServerConfig config) {
		return StringUtils.isNotEmpty(config.getToken());
	}

	public static boolean isBasicAuth(SquashServerConfig config) {
		return StringUtils.isNotEmpty(config.getLogin()) && StringUtils.isNotEmpty(config.getPassword());
	}
}
