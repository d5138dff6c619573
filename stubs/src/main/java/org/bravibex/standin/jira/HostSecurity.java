// Stand-in for the Jira host's users, projects and permissions (not the plugin): users "admin"
// (system admin, every project permission) and "user" (browse only), logged in with
// os_username/os_password on any URL or HTTP Basic and kept in the session; anonymous otherwise.
package org.bravibex.standin.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HostSecurity implements UserManager, JiraAuthenticationContext, PermissionManager, ProjectManager {

	private static final String ADMIN = "admin";
	private static final String SESSION_USER = "host.user";
	private static final Map<String, String> PASSWORDS = Map.of(ADMIN, "admin", "user", "user");
	private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

	private final List<Project> projects = new ArrayList<>();

	public HostSecurity(String projectKeys) {
		for (String key : projectKeys.split(",")) {
			projects.add(new HostProject(key.trim()));
		}
	}

	/** Logs the request's user in, Jira's way, and makes it the current user of this thread. */
	public void login(HttpServletRequest request) {
		String username = request.getParameter("os_username");
		String password = request.getParameter("os_password");
		String header = request.getHeader("Authorization");
		if (username == null && header != null && header.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			username = credentials[0];
			password = credentials.length > 1 ? credentials[1] : null;
		}
		if (username != null && password != null && password.equals(PASSWORDS.get(username))) {
			request.getSession().setAttribute(SESSION_USER, username);
		}
		CURRENT_USER.set(request.getSession(false) == null ? null : (String) request.getSession(false).getAttribute(SESSION_USER));
	}

	public void logout() {
		CURRENT_USER.remove();
	}

	@Override
	public String getRemoteUsername(HttpServletRequest request) {
		// The request argument is ignored and the user is whoever login set on this thread, so a
		// call outside a filtered request gives null; SAL reads the user from the given request.
		return CURRENT_USER.get();
	}

	@Override
	public UserKey getRemoteUserKey(HttpServletRequest request) {
		return CURRENT_USER.get() == null ? null : new UserKey(CURRENT_USER.get());
	}

	@Override
	public boolean isSystemAdmin(String username) {
		return ADMIN.equals(username);
	}

	@Override
	public boolean isSystemAdmin(UserKey userKey) {
		return userKey != null && isSystemAdmin(userKey.getStringValue());
	}

	@Override
	public ApplicationUser getLoggedInUser() {
		String username = CURRENT_USER.get();
		return username == null ? null : () -> username;
	}

	@Override
	public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
		// The admin holds every permission, and any other logged-in user holds only
		// BROWSE_PROJECTS, on every project; Jira decides from each project's permission scheme.
		return project != null && user != null
				&& (isSystemAdmin(user.getUsername()) || "BROWSE_PROJECTS".equals(permissionKey.permissionKey()));
	}

	@Override
	public List<Project> getProjects() {
		return projects;
	}

	@Override
	public Project getProjectByCurrentKey(String projectKey) {
		return projects.stream().filter(project -> project.getKey().equals(projectKey)).findFirst().orElse(null);
	}

	private static final class HostProject implements Project {
		private final String key;

		HostProject(String key) {
			this.key = key;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getName() {
			// The name is the key itself; Jira projects carry a name separate from their key.
			return key;
		}
	}
}
