// Stand-in for the Active Objects API of the Jira host: only the members the plugin calls.
package com.atlassian.activeobjects.external;

import net.java.ao.Query;
import net.java.ao.RawEntity;

public interface ActiveObjects {

	<T extends RawEntity<K>, K> T[] find(Class<T> type);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

	<T extends RawEntity<K>, K> T create(Class<T> type);

	int deleteWithSQL(Class<? extends RawEntity<?>> type, String criteria, Object... parameters);
}
