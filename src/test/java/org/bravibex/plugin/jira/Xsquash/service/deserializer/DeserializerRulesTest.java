/*
 * Deserializes Squash test-case and execution JSON with one Jackson mapper and asserts how the
 * models read it. The case test reads action, call and keyword steps from a single "steps" list by
 * their "_type", with attachment self links, a call to an unauthorized resource and keyword-step
 * escaping. The date test covers the formats accepted for the last execution.
 */
package org.bravibex.plugin.jira.Xsquash.service.deserializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;

import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexStepModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashExecutionStub;
import org.junit.jupiter.api.Test;

class DeserializerRulesTest {

	/**
	 * Unknown JSON fields are skipped rather than failing the read, so the samples may carry
	 * fields the models don't map.
	 */
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Test
	void readsActionCallAndKeywordStepsAndEscapesKeywordText() throws Exception {
		String json = "{\"id\":7,\"automation_request\":{\"status\":\"AUTOMATED\"},\"steps\":["
				+ "{\"_type\":\"action-step\",\"id\":1,\"action\":\"<p>open</p>\",\"expected_result\":\"shown\","
				+ "\"attachments\":[{\"id\":5,\"_links\":{\"self\":{\"href\":\"http://s/attachments/5\"}}}]},"
				+ "{\"_type\":\"call-step\",\"id\":2,\"called_test_case\":{\"_type\":\"test-case\",\"name\":\"Login\"},"
				+ "\"delegate_parameter_values\":true,\"called_dataset\":{\"name\":\"admins\"}},"
				+ "{\"_type\":\"call-step\",\"id\":3,\"called_test_case\":{\"_type\":\"unauthorized-resource\",\"resource_id\":44},"
				+ "\"delegate_parameter_values\":false,\"called_dataset\":null},"
				+ "{\"_type\":\"keyword-step\",\"id\":4,\"keyword\":\"GIVEN\",\"action\":\"a <user>\","
				+ "\"datatable\":\"|a|<b>|\",\"docstring\":\"x & y\",\"comment\":\"one\\ntwo\"}]}";

		BraviBexCaseModel testCase = mapper.readValue(json, BraviBexCaseModel.class);
		List<BraviBexStepModel> steps = testCase.getSteps();

		assertEquals("AUTOMATED", testCase.getAutomationStatus());
		assertEquals("<p>open</p>", steps.get(0).getAction());
		assertEquals("shown", steps.get(0).getResult());
		assertEquals(5L, steps.get(0).getAttachments().get(0).getId());
		assertEquals("http://s/attachments/5", steps.get(0).getAttachments().get(0).getHref());

		// A callee of type "test-case" counts as a called test case and gives its name and dataset
		// name.
		assertTrue(steps.get(1).isCallStep() && steps.get(1).isCalledTestCase());
		assertEquals("Login", steps.get(1).getCalledTestCaseName());
		assertEquals("admins", steps.get(1).getCalledDataSetName());
		assertTrue(steps.get(1).isHasDelegatedParameters());

		// An "unauthorized-resource" callee is not a called test case; its resource_id is read
		// instead.
		assertFalse(steps.get(2).isCalledTestCase());
		assertEquals(44L, steps.get(2).getCalledResourceId());
		// A null called_dataset yields an empty name, not null.
		assertEquals("", steps.get(2).getCalledDataSetName());

		// Keyword text is HTML-escaped and joined by <br/>: the keyword and action, then the
		// datatable, the docstring between triple quotes, and each comment line after a '#'.
		assertEquals("GIVEN a &lt;user&gt;<br/>|a|&lt;b&gt;|<br/>\"\"\"<br/>x &amp; y<br/>\"\"\"<br/>#one<br/>#two",
				steps.get(3).getAction());
	}

	@Test
	void readsDatesWithMillisecondsAndZoneAndFallsBackToNowOtherwise() throws Exception {
		SquashExecutionStub parsed = mapper.readValue("{\"last_executed_on\":\"2026-03-04T05:06:07.890+02:00\"}", SquashExecutionStub.class);
		// The asserted value is the instant with the +02:00 offset applied and the milliseconds
		// kept.
		assertEquals(1772593567890L, parsed.getLastExecutionDate().getTime());

		long before = System.currentTimeMillis();
		// A date with no time or zone is not rejected: the model falls back to the current time,
		// so the test brackets the result between two clock reads.
		Date fallback = mapper.readValue("{\"last_executed_on\":\"2026-03-04\"}", SquashExecutionStub.class).getLastExecutionDate();
		assertTrue(fallback.getTime() >= before && fallback.getTime() <= System.currentTimeMillis());
	}
}
