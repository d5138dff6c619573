// Stand-in for the SAL API: only the members the plugin calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
	String getRemoteUsername(HttpServletRequest request);

	UserKey getRemoteUserKey(HttpServletRequest request);

	boolean isSystemAdmin(String username);

	boolean isSystemAdmin(UserKey userKey);
}
