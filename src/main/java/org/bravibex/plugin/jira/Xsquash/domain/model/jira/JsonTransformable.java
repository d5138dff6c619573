package org.bravibex.plugin.jira.Xsquash.domain.model.jira;

/**
 * This interface is a marker interface for objects to be written as JSON.
 */
public interface JsonTransformable {}
