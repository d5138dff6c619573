// Stand-in for the Jira host's Active Objects service (not the plugin): hands on to the
// activeobjects 0.8.2 EntityManager over an in-memory HSQLDB, the descriptor's entities migrated.
package org.bravibex.standin.jira;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;

public class HostActiveObjects implements ActiveObjects {

	private static final java.util.logging.Logger AO_LOG = java.util.logging.Logger.getLogger("net.java.ao");

	private final EntityManager entityManager;

	@SuppressWarnings("unchecked")
	public HostActiveObjects(String databaseName, List<Class<?>> entities) {
		AO_LOG.setLevel(java.util.logging.Level.WARNING);
		// Tables and rows live in an in-memory HSQLDB and are lost when the JVM stops; Jira's
		// Active Objects keep them in Jira's own database.
		entityManager = new EntityManager("jdbc:hsqldb:mem:" + databaseName, "sa", "");
		entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
		try {
			entityManager.migrate(entities.toArray(new Class[0]));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
		try {
			return entityManager.find(type);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		try {
			return entityManager.find(type, query);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type) {
		try {
			return entityManager.create(type);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int deleteWithSQL(Class<? extends RawEntity<?>> type, String criteria, Object... parameters) {
		// The table name comes from the EntityManager's converter, without the AO_ prefix that
		// Jira's Active Objects give plugin tables.
		String sql = "DELETE FROM " + entityManager.getTableNameConverter().getName(type) + " WHERE " + criteria;
		try (Connection connection = entityManager.getProvider().getConnection();
			 PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
