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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.dao.IterationTestPlanItemDao;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashAttachmentModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashCampaignStub;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashExecutionModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemModel;
import org.bravibex.plugin.jira.Xsquash.domain.model.squash.SquashIterationTestPlanItemStub;
import org.bravibex.plugin.jira.Xsquash.service.IterationTestPlanItemFinder;
import org.bravibex.plugin.jira.Xsquash.service.SquashAttachmentManagementService;
import org.bravibex.plugin.jira.Xsquash.service.SquashServerConfigService;
import org.bravibex.plugin.jira.Xsquash.web.tabpanels.SquashExecutionStatus;

/**
 * Implementation of IterationTestPlanItemFinder service.
 */
@Named
public class IterationTestPlanItemFinderImpl implements IterationTestPlanItemFinder {

    private static final Logger log = Logger.getLogger(IterationTestPlanItemFinderImpl.class);
    private static final String ERROR_MESSAGE_JSON_PARSING = "JSON parsing exception ";
    private static final String ERROR_MESSAGE_JSON_MAPPING = "JSON mapping exception ";
    private static final String ERROR_MESSAGE_IO = "IO exception ";
    private static final String ERROR_MESSAGE_ACCESS_DENIED_ITPI_SEARCH = "An exception occurred during SquashTM itpi search";
    private static final String ERROR_MESSAGE_ITPI_STUB_CONTEXT = "during SquashTM itpi list search";
    private static final String ERROR_MESSAGE_ITPI_SEARCH_CONTEXT = "during SquashTM itpi search";

    //Squash url for the referenced test-case
    private static final String URL_EXTENDER_TEST_CASE = "/test-case-workspace/test-case/%s";

    //Squash url for the last execution done
    private static final String URL_EXTENDER_EXECUTION = "/execution/%s";

    //Squash url for the session if last execution is exploratory
    private static final String URL_EXTENDER_SESSION = "/session-overview/%d";

    //Squash url for the parent iteration
    private static final String URL_EXTENDER_ITERATION = "/campaign-workspace/iteration/%s";

    //Squash url for the parent campaign
    private static final String URL_EXTENDER_CAMPAIGN = "/campaign-workspace/campaign/%s";

    private static final String JSON_EMBEDDED_NODE = "_embedded";
    private static final String JSON_ITPI_NODE = "iteration-test-plan-items";
    private static final String JSON_PAGE_NODE = "page";
    private static final String JSON_TOTAL_PAGES_NODE = "totalPages";

    /**
     * Shared by all instances. It is configured once, in the static block, before any use.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    private static Map<String, Integer> executionStatusValueMap = new HashMap<>();
    private static Comparator<SquashIterationTestPlanItemModel> squashIterationTestPlanItemModelComparator;


    @Inject
    private SquashServerConfigService sqService;

    @Inject
    private IterationTestPlanItemDao iterationTestPlanItemDao;

    @Inject
    private SquashAttachmentManagementService squashAttachmentManagementService;

    static {
        initExecutionStatusMap();
        createComparator();
        configureObjectMapper();
    }

    /**
     * This function is used to get ITPIs from Squash's data source
     *
     * @param issue - JIRA issue that trigger the search of itpi
     * @return Requested itpi list
     */
    @Override
    public List<SquashIterationTestPlanItemModel> getIterationTestPlanItemFromSquash(Issue issue) {
        // Items whose details come back null are dropped. Their attachments are processed only
        // after that filtering, and sorting is the final step.
        List<SquashIterationTestPlanItemModel> result = new ArrayList<>();

        // FIND LIST OF ITERATION-TEST-PLAN-ITEM
        List<SquashIterationTestPlanItemStub> stubList = findIterationTestPlanItemList(issue);

        // FOR EACH ITERATION-TEST-PLAN-ITEM GET DETAILS
        stubList.forEach(squashIterationTestPlanItemStub -> {
            SquashIterationTestPlanItemModel squashIterationTestPlanItemModel = findSquashTMIterationTestPlanItem(squashIterationTestPlanItemStub, issue.getProjectObject().getKey());

            if(squashIterationTestPlanItemModel != null){
                result.add(squashIterationTestPlanItemModel);
            }
        });

        result.forEach(squashIterationTestPlanItemModel -> handleAttachments(squashIterationTestPlanItemModel, issue.getProjectObject().getKey()));

        result.sort(squashIterationTestPlanItemModelComparator);

        return result;
    }

    /**
     * This function is used to get the number of IterationTestPlanItem from Squash's data source
     *
     * @param issue - JIRA issue that trigger the search of itpi
     * @return Number of requested itpi
     */
    @Override
    public long findIterationTestPlanItemsNumber(Issue issue) {

        // FIND LIST OF ITERATION-TEST-PLAN-ITEM STUB
        List<SquashIterationTestPlanItemStub> stubList = findIterationTestPlanItemList(issue);

        // Counts stubs before any detail lookup, so items that are later refused or missing are
        // still counted here.
        return stubList.size();
    }

    /**
     * This function is used to get SquashTM itpi data from a JIRA Issue key.
     *
     * @param squashIterationTestPlanItemStub - SquashTM itpi stub
     * @param projectKey                      - JIRA projectKey that trigger the search of itpi
     * @return requested SquashTM itpi content
     */
    private SquashIterationTestPlanItemModel findSquashTMIterationTestPlanItem(SquashIterationTestPlanItemStub squashIterationTestPlanItemStub, String projectKey) {
        SquashIterationTestPlanItemModel model;

        // RETRIEVE SquashTM server configuration for the JIRA project key provided
        SquashServerConfig squashServerConfig = sqService.getSquashServerConfigByJiraProjectKey(projectKey);

        // A null result, or a body naming AccessDeniedException, yields null, which the caller
        // skips.
        String result = iterationTestPlanItemDao.findSquashTMIterationTestPlanItemByIdAsJson(squashIterationTestPlanItemStub, squashServerConfig);

        //Checking if the ITPI have been found
        if (Objects.isNull(result) || result.contains("org.springframework.security.access.AccessDeniedException")) {
            log.debug(ERROR_MESSAGE_ACCESS_DENIED_ITPI_SEARCH);

            model = null;
        } else {
            //If ITPI have been found, construct the object SquashIterationTestPlanItemModel with the ITPI JSON part and some additional data
            try {
                model = objectMapper.readValue(result, SquashIterationTestPlanItemModel.class);

                model.getReferencedTestCase().setSquashURL(String.format(squashServerConfig.getSquashURL() + URL_EXTENDER_TEST_CASE, model.getReferencedTestCase().getId()));

                //Set squashURL for parent Iteration
                SquashIterationModel iteration = model.getIteration();
                iteration.setSquashURL(String.format(squashServerConfig.getSquashURL() + URL_EXTENDER_ITERATION, iteration.getId()));

                //Set squashURL for parent Campaign
                SquashCampaignStub campaign = iteration.getCampaign();
                campaign.setSquashURL(String.format(squashServerConfig.getSquashURL() + URL_EXTENDER_CAMPAIGN, campaign.getId()));

                List<SquashExecutionModel> executionList = model.getExecutions();

                if (!executionList.isEmpty()) {
                    //Sort the executions in order to get the last execution at the end of the list
                    executionList.sort(Comparator.comparing(SquashExecutionModel::getLastExecutionDate, Comparator.nullsFirst(Comparator.naturalOrder())));

                    SquashExecutionModel lastExecution = getLastExecution(executionList, model, squashServerConfig);

                    //Add the last execution to the SquashIterationTestPlanItemModel object
                    model.setLastExecution(lastExecution);
                }

            } catch (JsonParseException e) {
                //The JSON sent by Squash is poorly formatted
                log.error(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_ITPI_SEARCH_CONTEXT, e);
                // Any parse, mapping or IO failure is rethrown unchecked, which stops the whole
                // list rather than skipping one item.
                throw new RuntimeException(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_ITPI_SEARCH_CONTEXT, e);
            } catch (JsonMappingException e) {
                //The JSON sent by Squash doesn't match with one or more class
                log.error(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_ITPI_SEARCH_CONTEXT, e);
                throw new RuntimeException(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_ITPI_SEARCH_CONTEXT, e);
            } catch (IOException e) {
                //An IOException occurred
                log.error(ERROR_MESSAGE_IO + ERROR_MESSAGE_ITPI_SEARCH_CONTEXT, e);
                throw new RuntimeException(ERROR_MESSAGE_IO + ERROR_MESSAGE_ITPI_SEARCH_CONTEXT, e);
            }
        }

        return model;
    }

    /**
     * The list must be non-empty and already sorted; the last element is taken as the last
     * execution.
     */
    private static SquashExecutionModel getLastExecution(List<SquashExecutionModel> executionList, SquashIterationTestPlanItemModel model, SquashServerConfig squashServerConfig) {
        SquashExecutionModel lastExecution = executionList.get(executionList.size() - 1);

        //If the last execution is exploratory set the url to the last session-overview otherwise set it to the last execution
        if (model.getExploratorySessionOverview() != null) {
            Long sessionId = model.getExploratorySessionOverview().getId();
            lastExecution.setSquashURL(String.format(squashServerConfig.getSquashURL() + URL_EXTENDER_SESSION, sessionId));
        } else {
            lastExecution.setSquashURL(String.format(squashServerConfig.getSquashURL() + URL_EXTENDER_EXECUTION, lastExecution.getId()));
        }
        return lastExecution;
    }

    /**
     * This function is used to find the IterationTestPlanItem list from Squash's data source
     *
     * @param issue - JIRA issue that trigger the search of itpi
     * @return Requested itpi list
     */
    private List<SquashIterationTestPlanItemStub> findIterationTestPlanItemList(Issue issue) {
        // Pages are requested by zero-based number, passed as a string.
        List<SquashIterationTestPlanItemStub> stubList = new ArrayList<>();
        // Stays 0 when the first response has no _embedded node, so the loop ends after one
        // request with an empty list.
        int totalPages = 0;
        int currentPageNumber = 0;

        do {
            String jsonResponse = iterationTestPlanItemDao.findSquashTMIterationTestPlanItemsListByJiraIssueAsJson(issue, Integer.toString(currentPageNumber));

            try {

                // TAKE THE ITPI JSONNODE FROM THE RESPONSE
                JsonNode json = objectMapper.readTree(jsonResponse);
                JsonNode embeddedNode = json.get(JSON_EMBEDDED_NODE);

                // IT MEANS THAT ITPI HAVE BEEN FOUND
                if (embeddedNode != null) {
                    JsonNode pageNode = json.get(JSON_PAGE_NODE);
                    // RETRIEVE PAGINATION INFORMATION
                    totalPages = pageNode.get(JSON_TOTAL_PAGES_NODE).asInt();
                    // RETRIEVE ITPI LIST AND CONVERT INTO MODEL
                    JsonNode iterationTestPlanItemsNode = embeddedNode.get(JSON_ITPI_NODE);
                    // convertValue returns null for a null node, which happens when _embedded
                    // lacks the itpi list; the check below guards that case.
                    List<SquashIterationTestPlanItemStub> pageStubs = objectMapper.convertValue(iterationTestPlanItemsNode, new TypeReference<List<SquashIterationTestPlanItemStub>>() {});
                    if (pageStubs != null) {
                        stubList.addAll(pageStubs);
                    }
                }

            } catch (JsonParseException e) {
                //The JSON sent by Squash is poorly formatted
                log.error(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_ITPI_STUB_CONTEXT, e);
                throw new RuntimeException(ERROR_MESSAGE_JSON_PARSING + ERROR_MESSAGE_ITPI_STUB_CONTEXT, e);
            } catch (JsonMappingException e) {
                //The JSON sent by Squash doesn't match with one or more class
                log.error(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_ITPI_STUB_CONTEXT, e);
                throw new RuntimeException(ERROR_MESSAGE_JSON_MAPPING + ERROR_MESSAGE_ITPI_STUB_CONTEXT, e);
            } catch (IOException e) {
                //An IOException occurred
                log.error(ERROR_MESSAGE_IO + ERROR_MESSAGE_ITPI_STUB_CONTEXT, e);
                throw new RuntimeException(ERROR_MESSAGE_IO + ERROR_MESSAGE_ITPI_STUB_CONTEXT, e);
            }
        }
        while (++currentPageNumber < totalPages);

        return stubList;
    }

    /**
     * The server configuration is looked up once per item. Executions and their steps must not be
     * null, but session notes may be null.
     */
    private void handleAttachments(SquashIterationTestPlanItemModel itpiModel, String projectKey) {
        SquashServerConfig squashServerConfig = sqService.getSquashServerConfigByJiraProjectKey(projectKey);
        itpiModel.getExecutions()
                .forEach(execution -> {
                    processAttachments(execution.getAttachments(), squashServerConfig, execution::getComment, execution::setComment);

                    // Process attachments at step level
                    execution.getExecutionSteps().forEach(step -> {
                        processAttachments(step.getAttachments(), squashServerConfig, step::getComment, step::setComment);
                    });

                    // Process attachments at session note level (when exploratory)
                    if(execution.getSessionNotes() != null){
                        execution.getSessionNotes().forEach(sessionNote -> {
                            processAttachments(sessionNote.getAttachments(), squashServerConfig, sessionNote::getContent, sessionNote::setContent);
                        });
                    }
                });

        // Process attachments referenced in the exploratory session overview comments
        if (itpiModel.getExploratorySessionOverview() != null) {
            processAttachments(
                    itpiModel.getExploratorySessionOverview().getAttachments(), squashServerConfig, itpiModel.getExploratorySessionOverview()::getComments, itpiModel.getExploratorySessionOverview()::setComments);
        }
    }

    /**
     * Common processing method for the attachments included in the comments
     *
     * @param attachments the list of SquashAttachmentModel instances to be processed
     * @param squashServerConfig the SquashServerConfig instance to use to replace the attachments urls replacements
     * @param getter a Supplier&lt;String&gt; pointing to the method used to get the string to which to apply the replacements
     * @param setter a Consumer&lt;String&gt; pointing to the method used to set the string to which to apply the replacements
     */
    private void processAttachments(
            List<SquashAttachmentModel> attachments,
            SquashServerConfig squashServerConfig,
            Supplier<String> getter,
            Consumer<String> setter) {
        // The text is left untouched when there are no attachments or the text is null.
        if (attachments != null && !attachments.isEmpty() && getter.get() != null) {
            // Each attachment's replacement is applied to the text left by the previous one. The
            // combiner only runs on parallel streams, and this stream is sequential.
            String updatedContent = attachments.stream()
                    .reduce(getter.get(), (content, attachment) -> squashAttachmentManagementService.replaceAttachmentWithBase64(attachment, squashServerConfig,  content), (c1, c2) -> c2);
            setter.accept(updatedContent);
        }
    }

    private static void configureObjectMapper() {
        // Fields in the Squash responses that have no matching model property are ignored instead
        // of failing the mapping.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static void initExecutionStatusMap() {
        for (SquashExecutionStatus status : SquashExecutionStatus.values()) {
            // Maps each status enum name to its numeric value.
            executionStatusValueMap.put(
                    status.name(),
                    status.getValue()
            );
        }
    }

    private static void createComparator() {
        // Highest ITPI id first.
        squashIterationTestPlanItemModelComparator = Comparator.comparing(SquashIterationTestPlanItemModel::getId).reversed();
    }
}
