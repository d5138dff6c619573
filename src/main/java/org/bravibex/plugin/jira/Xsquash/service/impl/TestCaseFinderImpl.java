/*
 * Builds the sorted list of test cases that verify the requirements synchronized with a Jira
 * issue, and counts them. findTestCaseIds pages through the synchronized requirements JSON from
 * TestCaseDao and gathers the distinct verifying test case stubs. getTestCasesFromSquash then
 * loads each test case, inlines its attachments into the rich text fields, copies the status and
 * execution link from the latest matching iteration test plan item, and sorts the result. The
 * Squash server configuration is looked up by the issue's project key for each test case. One
 * static ObjectMapper and one comparator, set up once in the static block, are shared by all
 * instances.
 */
package org.bravibex.plugin.jira.Xsquash.service.impl;

import com.atlassian.jira.issue.Issue;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.dao.TestCaseDao;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashAttachmentModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashDatasetModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashExecutionModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashParameterModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashRequirementStub;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.BraviBexCaseStub;
import org.bravibex.plugin.jira.Xsquash.service.SquashAttachmentManagementService;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.service.TestCaseFinder;

@Named("TestCaseFinder")
public class TestCaseFinderImpl implements TestCaseFinder {

	private static final Logger log = Logger.getLogger(TestCaseFinderImpl.class);
	/**
	 * Appended to the server's Squash URL and formatted with the test case id to build the link
	 * stored on each model.
	 */
	private static final String URL_EXTENDER_TEST_CASE = "/test-case-workspace/test-case/%s";
	/**
	 * Node names read from the paged requirements response: requirements sit under _embedded, in
	 * either requirements or high-level-requirements, and page.totalPages bounds the paging loop.
	 */
	private static final String SYNCHRONIZED_REQUESTS_JSON_EMBEDDED_NODE = "_embedded";
	private static final String SYNCHRONIZED_REQUESTS_JSON_REQUIREMENTS_NODE = "requirements";
	private static final String SYNCHRONIZED_REQUESTS_JSON_HIGH_LEVEL_REQUIREMENTS_NODE = "high-level-requirements";
	private static final String SYNCHRONIZED_REQUESTS_JSON_PAGE_NODE = "page";
	private static final String SYNCHRONIZED_REQUESTS_JSON_TOTAL_PAGES_NODE = "totalPages";
	private static final String ERROR_MESSAGE_JSON_PARSING = "JSON parsing exception ";
	private static final String ERROR_MESSAGE_JSON_MAPPING = "JSON mapping exception ";
	private static final String ERROR_MESSAGE_IO = "IO exception ";
	private static final String ERROR_MESSAGE_TEST_CASE_SEARCH_CONTEXT = "during SquashTM test case search";
	private static final String ERROR_MESSAGE_TEST_CASES_SEARCH_CONTEXT = "during SquashTM test cases search";
	/**
	 * Shared by every instance; the static block makes it tolerate unknown JSON properties before
	 * any request parses with it.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Ranks importance codes from LOW 0 up to VERY_HIGH 3 for the comparator.
	 */
	private static Map<String, Integer> importanceValueMap;
	/**
	 * Order applied to the final list: importance descending, then reference, then name.
	 */
	private static Comparator<BraviBexCaseModel> braviBexCaseModelComparator;

	@Inject
	private SquashServerConfigService sqService;
	@Inject
	private TestCaseDao testCaseDao;
	@Inject
	private IterationTestPlanItemFinderImpl iterationTestPlanItemFinderImpl;
	@Inject
	private SquashAttachmentManagementService squashAttachmentManagementService;

	static {
		// Runs once at class load, so the mapper and comparator are ready before any instance
		// handles a request.
		initImportanceValueMap();
		configureObjectMapper();
		createComparator();
	}

	@Override
	public List<BraviBexCaseModel> getTestCasesFromSquash(Issue issue) {

		List<BraviBexCaseModel> result = new ArrayList<>();
		// Fetched once for the issue and scanned again for each test case below.
		List<SquashIterationTestPlanItemModel> iterationList = iterationTestPlanItemFinderImpl.getIterationTestPlanItemFromSquash(issue);
		// A requirement may be verified by the same test case as another, so ids are collected
		// into a set and duplicates are dropped as far as BraviBexCaseStub equality allows.
		Set<BraviBexCaseStub> testCaseIdList = findTestCaseIds(issue);

		//this is the loop in charge of constructing the test cases by calling the findTestCase method, then updating those with the execution status fields

		testCaseIdList.forEach(braviBexCaseStub -> {
			// The project key selects the Squash server configuration used both here and for the
			// attachments.
			BraviBexCaseModel testCaseModel = findTestCase(braviBexCaseStub.getId(), issue.getProjectObject().getKey());
			handleAttachments(testCaseModel, issue.getProjectObject().getKey());
			// Among plan items that reference this test case, keeps the one with the latest last
			// execution date. nullsFirst ranks undated items below any dated one, so items dated
			// null, D1 and D2 (D2 later) select D2. If no item matches, the status and URL stay as
			// loaded.
			iterationList.stream()
				.filter(
					itpi -> itpi.getReferencedTestCase() != null && itpi.getReferencedTestCase().getId().equals(testCaseModel.getId()))
				.max(Comparator.comparing(SquashIterationTestPlanItemModel::getLastExecutionDate,
							Comparator.nullsFirst(Comparator.naturalOrder())))
				.ifPresent(itpi-> {
					// A null status leaves the status that came from the test case JSON untouched.
					if (itpi.getExecutionStatus() != null) {
						testCaseModel.setExecutionStatus(itpi.getExecutionStatus());
					}

                    SquashExecutionModel lastExecution = itpi.getLastExecution();

                    if(lastExecution != null) {
						testCaseModel.setExecutionURL(lastExecution.getSquashURL());
                    }
				});
			result.add(testCaseModel);
		});

		// Sorting happens after the loop: a HIGH case with reference B comes before a LOW case
		// with reference A, and two MEDIUM cases with references R1 and R2 come out R1 first.
		result.sort(braviBexCaseModelComparator);

		return result;
	}

	@Override
	public long findTestCasesNumber(Issue issue) {
		// Runs the same paged requirement query as the list, but only counts the distinct stubs
		// and loads no test case.
		Set<BraviBexCaseStub> testCaseIds = findTestCaseIds(issue);
		return testCaseIds.size();
	}

	private BraviBexCaseModel findTestCase(Long id, String projectKey){
		SquashServerConfig squashServerConfig = sqService.getSquashServerConfigByJiraProjectKey(projectKey);
		// Raw JSON for one test case; mapping it may throw, and any such exception is turned into
		// an unchecked one below.
		String jsonResponse = testCaseDao.findBraviBexCaseByIdAsJson(id,squashServerConfig);

		try {
			BraviBexCaseModel testCaseModel = objectMapper.readValue(jsonResponse, BraviBexCaseModel.class);

			// The base URL becomes part of the format pattern: a base of B and id 42 give
			// B/test-case-workspace/test-case/42.
			testCaseModel.setSquashURL(String.format(squashServerConfig.getSquashURL() + URL_EXTENDER_TEST_CASE,testCaseModel.getId()));

			List<SquashDatasetModel> datasets = testCaseModel.getDatasets();

			if (datasets != null) {
				datasets.forEach(dataset -> {
					List<SquashParameterModel> parameters = dataset.getParameters();

					// The parameters inside each dataset are put in name order, in place.
					parameters.sort(Comparator.comparing(SquashParameterModel::getName));
				});
			}

			return testCaseModel;
		} catch (JsonParseException e) {
			log.error(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_TEST_CASE_SEARCH_CONTEXT, e);
			throw new RuntimeException(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_TEST_CASE_SEARCH_CONTEXT, e);
		} catch (JsonMappingException e) {
			log.error(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_TEST_CASE_SEARCH_CONTEXT, e);
			throw new RuntimeException(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_TEST_CASE_SEARCH_CONTEXT, e);
		} catch (IOException e) {
			log.error(ERROR_MESSAGE_IO + ERROR_MESSAGE_TEST_CASE_SEARCH_CONTEXT, e);
			throw new RuntimeException(ERROR_MESSAGE_IO + ERROR_MESSAGE_TEST_CASE_SEARCH_CONTEXT, e);
		}
	}

	/**
	 * Step attachments feed the step's action and result; the test case's own attachments feed its
	 * description and prerequisite.
	 */
	private void handleAttachments(BraviBexCaseModel testCaseModel, String projectKey) {
		SquashServerConfig squashServerConfig = sqService.getSquashServerConfigByJiraProjectKey(projectKey);

		testCaseModel.getSteps().forEach(step -> {
			processAttachments(step.getAttachments(), squashServerConfig, step::getAction, step::setAction);
			processAttachments(step.getAttachments(), squashServerConfig, step::getResult, step::setResult);
		});

		processAttachments(testCaseModel.getAttachments(), squashServerConfig, testCaseModel::getDescription, testCaseModel::setDescription);
		processAttachments(testCaseModel.getAttachments(), squashServerConfig, testCaseModel::getPrerequisite, testCaseModel::setPrerequisite);
	}

	private void processAttachments(List<SquashAttachmentModel> attachments, SquashServerConfig squashServerConfig, Supplier<String> getter, Consumer<String> setter) {
		// Nothing is written back when there are no attachments or the field is null.
		if (attachments != null && !attachments.isEmpty() && getter.get() != null) {
			// Folds the attachments, in list order, over the field text. Each call receives the
			// text left by the previous one and returns it with that attachment replaced by Base64
			// content. The combiner only serves parallel streams, and this stream is sequential.
			String updatedContent = attachments.stream()
				.reduce(
					getter.get(),
					(content, attachment) -> squashAttachmentManagementService.replaceAttachmentWithBase64(attachment, squashServerConfig, content),
					(c1, c2) -> c2
				);

			setter.accept(updatedContent);
		}
	}

	private Set<BraviBexCaseStub> findTestCaseIds(Issue issue) {
		Set<BraviBexCaseStub> testCaseIds = new HashSet<>();
		// totalPages starts at 0, so a first page without _embedded ends the loop after a single
		// request.
		int totalPages = 0, currentPageNumber = 0;

		do {
			// Page numbers start at 0 and are sent as strings.
			String jsonResponse = testCaseDao.findSynchronizedSquashRequirementsAsJson(issue, Integer.toString(currentPageNumber));

			// A substring check on the raw response; only when it holds is the body parsed and
			// totalPages read.
			if (jsonResponse.contains(SYNCHRONIZED_REQUESTS_JSON_EMBEDDED_NODE)) {
				try {
					JsonNode json = objectMapper.readValue(jsonResponse, JsonNode.class);
					JsonNode embeddedNode = json.get(SYNCHRONIZED_REQUESTS_JSON_EMBEDDED_NODE);
					JsonNode pageNode = json.get(SYNCHRONIZED_REQUESTS_JSON_PAGE_NODE);
					totalPages = pageNode.get(SYNCHRONIZED_REQUESTS_JSON_TOTAL_PAGES_NODE).asInt();
					// Uses requirements when that node exists, otherwise high-level-requirements.
					JsonNode requirementsNode = Objects.isNull(embeddedNode.get(SYNCHRONIZED_REQUESTS_JSON_REQUIREMENTS_NODE))
						? embeddedNode.get(SYNCHRONIZED_REQUESTS_JSON_HIGH_LEVEL_REQUIREMENTS_NODE)
						: embeddedNode.get(SYNCHRONIZED_REQUESTS_JSON_REQUIREMENTS_NODE);
					List<SquashRequirementStub> requirementsList = objectMapper.convertValue(
						requirementsNode,
						new TypeReference<List<SquashRequirementStub>>() {}
					);

					// Stubs with a null id are dropped before adding, so only identifiable test
					// cases reach the set.
					for (SquashRequirementStub requirement : requirementsList) {
						List<BraviBexCaseStub> verifyingTestCaseStubs = requirement
							.getCurrentVersion()
							.getTestCaseList()
							.stream()
							.filter(it -> it.getId() != null)
							.collect(Collectors.toList());
						testCaseIds.addAll(verifyingTestCaseStubs);
					}
				}catch (JsonParseException e) {
					log.error(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_TEST_CASES_SEARCH_CONTEXT, e);
					throw new RuntimeException(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_TEST_CASES_SEARCH_CONTEXT, e);
				} catch (JsonMappingException e) {
					log.error(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_TEST_CASES_SEARCH_CONTEXT, e);
					throw new RuntimeException(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_TEST_CASES_SEARCH_CONTEXT, e);
				} catch (IOException e) {
					log.error(ERROR_MESSAGE_IO + ERROR_MESSAGE_TEST_CASES_SEARCH_CONTEXT, e);
					throw new RuntimeException(ERROR_MESSAGE_IO + ERROR_MESSAGE_TEST_CASES_SEARCH_CONTEXT, e);
				}
			}
		} while (++currentPageNumber < totalPages);

		return testCaseIds;
	}

	private static void configureObjectMapper() {
		// Ignoring unknown properties lets the models map responses that carry more fields than
		// they declare.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private static void initImportanceValueMap() {
		importanceValueMap = new HashMap<>();
		importanceValueMap.put("LOW", 0);
		importanceValueMap.put("MEDIUM", 1);
		importanceValueMap.put("HIGH", 2);
		importanceValueMap.put("VERY_HIGH", 3);
	}

	private static void createComparator() {
		// The map lookup happens at compare time, on each model's importance code.
		Comparator<BraviBexCaseModel> tcImportanceComparator = Comparator.comparingInt(tc ->
			importanceValueMap.get(tc.getImportance())
		);
		Comparator<BraviBexCaseModel> tcReferenceComparator = Comparator.comparing(BraviBexCaseModel::getReference);
		Comparator<BraviBexCaseModel> tcNameComparator = Comparator.comparing(BraviBexCaseModel::getName);

		braviBexCaseModelComparator = tcImportanceComparator
			.reversed()
			.thenComparing(tcReferenceComparator)
			.thenComparing(tcNameComparator);
	}
}
