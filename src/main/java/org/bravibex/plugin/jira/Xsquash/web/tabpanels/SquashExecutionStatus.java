/*
 * Names Squash execution statuses and gives each a fixed integer from 1 to 13. Both issue actions
 * turn these into name-to-number maps for their templates.
 */
package org.bravibex.plugin.jira.Xsquash.web.tabpanels;

/**
 * Squash execution status.
 */
public enum SquashExecutionStatus {

        READY(1), RUNNING(2), SUCCESS(3), WARNING(4), SETTLED(5), SKIPPED(6), CANCELLED(7), FAILURE(8), BLOCKED(9), NOT_RUN(10), ERROR(11), UNTESTABLE(12), NOT_FOUND(13);

        private final int value;

        SquashExecutionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
}
