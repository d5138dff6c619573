// Stand-in for the SAL API: a user's key, equal by its text.
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {
	private final String userKey;

	public UserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getStringValue() {
		return userKey;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UserKey && Objects.equals(userKey, ((UserKey) other).userKey);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(userKey);
	}
}
