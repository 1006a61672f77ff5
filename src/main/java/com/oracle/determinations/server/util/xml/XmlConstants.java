package com.oracle.determinations.server.util.xml;

import javax.xml.namespace.QName;

/**
 * Small class that holds all the constants that we need to handle the marshaling
 * and unmarshaling for the XML elements in our services.
 * 
 * <p><b>Thread Management:</b> This class only holds constants, thus needing no special
 * management in case that this is accessed thread concurrently.</p>
 */
public class XmlConstants {

	/**
	 * Namespace for anything that involves our Determinations Server service
	 */
	public static final String BASE_DS_NAMESPACE    = "http://vendor.example/determinations/server";

	/**
	 * Default prefix for the Determinations Server namespace.
	 */
	public static final String DEFAULT_DS_NS_PREFIX = "typ";
	
	/** xml.util.services.XmlConstants.rulebase_loaded.elementName */
	public static final String XmlLoadRulebaseReqEl   = "load-rulebase-request";
	/** xml.util.services.XmlConstants.rulebase_loaded.prefix */
	public static final String XmlLoadRulebaseRespEl  = "load-rulebase-response";
	/** xml.util.services.XmlConstants.rulebase.prefix */
	public static final String XmlRulebaseEl          = "rulebase";
	/** xml.util.services.XmlConstants.rulebase_loaded.rulebase_version */
	public static final String XmlRulebaseLoadedEl     = "rulebase-loaded";
	/** xml.util.services.XmlConstants.list_rulebases.elementName */
	public static final String XmlListRulebaseReqEl   = "list-rulebases-request";
	/** xml.util.services.XmlConstants.list_rulebases.prefix */
	public static final String XmlListRulebaseRespEl  = "list-rulebases-response";
	/** xml.util.services.XmlConstants.generic_wsdl.elementName */
	public static final String XmlGenericWsdlEl       = "generic-wsdl";
	/** xml.util.services.XmlConstants.specific_wsdl.elementName */
	public static final String XmlSpecificWsdlEl      = "specific-wsdl";
	/** xml.util.services.XmlConstants.list_rulebases.language_list */
	public static final String XmlLangListEl          = "available-languages";
	/** xml.util.services.XmlConstants.rulebase_version.elementName */
	public static final String XmlRulebaseVersion     = "rulebase-version";
	/** xml.util.services.XmlConstants.list_rulebases.build_time */
	public static final String XmlBuildTimeEl         = "build-time";
	/** xml.util.services.XmlConstants.list_rulebases.opm_version */
	public static final String XmlOPMVersionEl        = "policy-modeling-version";
	/** xml.util.services.XmlConstants.list_rulebases.lang */
	public static final String XmlLangEl              = "language";
	/** xml.util.services.XmlConstants.list_rulebases.service_list */
	public static final String XmlServiceListEl       = "available-services";
	/** xml.util.services.XmlConstants.list_rulebases.service */
	public static final String XmlServiceEl           = "service";
	/** xml.util.services.XmlConstants.get_version.elementName */
	public static final String XmlGetVersionReqEl      = "get-version-request";
	/** xml.util.services.XmlConstants.get_version.server_version */
	public static final String XmlServerVersionEl      = "determinations-server-version";
	/** xml.util.services.XmlConstants.get_version.engine_version */
	public static final String XmlEngineVersionEl      = "determinations-engine-version";
	/** xml.util.services.XmlConstants.get_version.engine_timezone */
	public static final String XmlTimezoneEl      = "determinations-engine-timezone";
	/** xml.util.services.XmlConstants.get_version.prefix */
	public static final String XmlGetVersionRespEl      = "get-version-response";
	/** xml.util.services.XmlConstants.get_server_info.elementName */
	public static final String XmlGetSvrInfReqEl       = "get-server-info-request";
	/** xml.util.services.XmlConstants.get_server_info.prefix */
	public static final String XmlGetSvrInfRespEl      = "get-server-info-response";
	/** xml.util.services.XmlConstants.get_server_info.int_version */
	public static final String XmlIntEngVersionEl      = "interview-engine-version";
	/** xml.util.services.XmlConstants.list_goals.elementName */
	public static final String XmlListGoalsReqEl      = "list-goals-request";
	/** xml.util.services.XmlConstants.list_goals.prefix */
	public static final String XmlListGoalsResp      = "list-goals-response";
	/** xml.util.services.XmlConstants.assess.elementName */
	public static final String XmlAssessReqEl          = "assess-request";
	/** xml.util.services.XmlConstants.assess.prefix */
	public static final String XmlAssessRespEl         = "assess-response";
	/** xml.util.services.XmlConstants.assess.configuration_elements */
	public static final String XmlConfigEl             = "config";
	/** xml.util.services.XmlConstants.assess.showsilent_elements */
	public static final String XmlShowSilentEl         = "show-silent";
	/** xml.util.services.XmlConstants.assess.showinvisible_elements */
	public static final String XmlShowInvisibleEl      = "show-invisible";
	/** xml.util.services.XmlConstants.assess.showprops_elements */
	public static final String XmlShowPropsEl          = "show-properties";
	/** xml.util.services.XmlConstants.assess.showevents_elements */
	public static final String XmlShowEventsEl          = "show-events";
	/** xml.util.services.XmlConstants.assess.resolve_relationships */
	public static final String XmlResolveRelsEl         = "resolve-indecision-relationships";
	/** xml.util.services.XmlConstants.assess.outcome */
	public static final String XmlOutcome           = "outcome";
	/** xml.util.services.XmlConstants.error_element.elementName */
	public static final String XmlErrorRespEl       = "error-response";
	/** xml.util.services.XmlConstants.error_element.code */
	public static final String XmlCodeEl               = "code";
	/** xml.util.services.XmlConstants.error_element.message */
	public static final String XmlMessageEl            = "message";
	/** xml.util.services.XmlConstants.session_data.prefix */
	public static final String XmlSessionDataEl      = "session-data";
	/** xml.util.services.XmlConstants.session_data.entity_elements */
	public static final String XmlEntityEl           = "entity";
	/** xml.util.services.XmlConstants.session_data.attr_elements */
	public static final String XmlAttrEl             = "attribute";
	/** xml.util.services.XmlConstants.session_data.boolean_value */
	public static final String XmlBooleanValEl       = "boolean-val";
	/** xml.util.services.XmlConstants.session_data.date_value */
	public static final String XmlDateValEl          = "date-val";
	/** xml.util.services.XmlConstants.session_data.datetime_value */
	public static final String XmlDateTimeValEl      = "datetime-val";
	/** xml.util.services.XmlConstants.session_data.time_value */
	public static final String XmlTimeValEl          = "time-val";
	/** xml.util.services.XmlConstants.session_data.numeric_value */
	public static final String XmlNumberValEl        = "number-val";
	/** xml.util.services.XmlConstants.session_data.text_value */
	public static final String XmlTextValEl          = "text-val";
	/** xml.util.services.XmlConstants.session_data.change_point_value */
	public static final String XmlChangePointEl      = "change-point";
	/** xml.util.services.XmlConstants.session_data.unknown_value */
	public static final String XmlUnknownValEl       = "unknown-val";
	/** xml.util.services.XmlConstants.session_data.uncertain_value */
	public static final String XmlUncertainValEl     = "uncertain-val";
	/** xml.util.services.XmlConstants.decision_report.attr_decision_node */
	public static final String XmlAttrDecisionNodeEl = "attribute-decision-node";
	/** xml.util.services.XmlConstants.decision_report.rel_decision_node */
	public static final String XmlRelDecisionNodeEl  = "relationship-decision-node";
	/** xml.util.services.XmlConstants.decision_report.already_proven_decision_node */
	public static final String XmlAlredayProvenEl    = "already-proven";
	/** xml.util.services.XmlConstants.decision_report.list_entity */
	public static final String XmlListEntityEl       = "list-entity";
	/** xml.util.services.XmlConstants.decision_report.attr_outcome */
	public static final String XmlAttrOutcomeEl      = "attribute-outcome";
	/** xml.util.services.XmlConstants.decision_report.rel_outcome */
	public static final String XmlRelOutcomeEl       = "relationship-outcome";
	/** xml.util.services.XmlConstants.decision_report.relationship */
	public static final String XmlRelEl              = "relationship";
	/** xml.util.services.XmlConstants.decision_report.global_instance */
	public static final String XmlGlobalInstEl   = "global-instance";
	/** xml.util.services.XmlConstants.decision_report.instance */
	public static final String XmlInstanceEl         = "instance";
	/** xml.util.services.XmlConstants.decision_report.attr_node */
	public static final String XmlAttrNodeEl         = "attribute-node";
	/** xml.util.services.XmlConstants.decision_report.rel_node */
	public static final String XmlRelNodeEl          = "relationship-node";
	/** xml.util.services.XmlConstants.decision_report.already_proven_node */
	public static final String XmlAlreadyProvenNodeEl = "already-proven-node";
	/** xml.util.services.XmlConstants.decision_report.prefix */
	public static final String XmlDecisionReportEl   = "decision-report";
	/** xml.util.services.XmlConstants.decision_report.global */
	public static final String XmlGlobalEl = "global";
	/** xml.util.services.XmlConstants.decision_report.relationships_instance */
	public static final String XmlRelationsEl          = "relationships";
	/** xml.util.services.XmlConstants.decision_report.target */
	public static final String XmlTargetEl          = "target";

	//
	// generic constants
	//
	
	/**xml.util.services.XmlConstants.entity_list_prefix.prefix */
	public static final String ENTITY_LIST_PREFIX       = "list-";

	//
	// attributes
	//
	
	/** xml.util.services.XmlConstants.name_attr.attribute_name */
	public static final String XmlNameAttr                 = "name";
	/** xml.util.services.XmlConstants.entity_type_attr.attribute_name */
	public static final String XmlEntTypeAttr              = "entity-type";
	/** xml.util.services.XmlConstants.id_attr.attribute_name */
	public static final String XmlIdAttr                   = "id";
	/** xml.util.services.XmlConstants.text_attr.attribute_name */
	public static final String XmlTextAttr                 = "text";
	/** xml.util.services.XmlConstants.type_attr.attribute_name */
	public static final String XmlTypeAttr                 = "type";
	/** xml.util.services.XmlConstants.report_style_attr.attribute_name */
	public static final String XmlReportStyleAttr          = "report-style";
	/** xml.util.services.XmlConstants.attr_id_attr.attribute_name */
	public static final String XmlAttrIdAttr               = "attribute-id";
	/** xml.util.services.XmlConstants.ent_id_attr.attribute_name */
	public static final String XmlEntIdAttr                = "entity-id";
	/** xml.util.services.XmlConstants.rel_name_attr.attribute_name */
	public static final String XmlRelNameAttr              = "relationship-name";
	/** xml.util.services.XmlConstants.source_attr.attribute_name */
	public static final String XmlSourceAttr               = "source";
	/** xml.util.services.XmlConstants.state_attr.attribute_name */
	public static final String XmlStateAttr                = "state";
	/** xml.util.services.XmlConstants.target_attr.attribute_name */
	public static final String XmlTargetAttr               = "target";
	/** xml.util.services.XmlConstants.inferenceing_type_attr.attribute_name */
	public static final String XmlInfTypeAttr              = "inferencing-type";
	/** xml.util.services.XmlConstants.outcome_style_attr.attribute_name */
	public static final String XmlOutcomeStyleAttr         = "outcome-style";
	/** xml.util.services.XmlConstants.known_outcome_style_attr.attribute_name */
	public static final String XmlKnownOutcomeStyleAttr    = "known-outcome-style";
	/** xml.util.services.XmlConstants.unknown_outcome_style_attr.attribute_name */
	public static final String XmlUnknownOutcomeStyleAttr  = "unknown-outcome-style";
	/** xml.util.services.XmlConstants.screen_if_unknown_attr.attribute_name */
	public static final String XmlScreenIfUnknownAttr      = "screen-if-unknown";
	/** xml.util.services.XmlConstants.date_attr.attribute_name */
	public static final String XmlDateAttr                 = "date";
	/** xml.util.services.XmlConstants.collected_attr.attribute_name */
	public static final String XmlCollectedAttr             = "collected";
	/** xml.util.services.XmlConstants.start_relevance_attr.attribute_name */
	public static final String XmlStartRelevanceAttr      = "start-relevance";
	/** xml.util.services.XmlConstants.end_relevance_attr.attribute_name */
	public static final String XmlEndRelevanceAttr         = "end-relevance";
	/** xml.util.services.XmlConstants.hypothetical_instance_attr.attribute_name */
	public static final String XmlHypotheicalInstAttr          = "hypothetical-instance";
	/** xml.util.services.XmlConstants.inferred_attr.attribute_name */
	public static final String XmlInferredAttr         = "inferred";
	

	/** qname of constant xml.util.services.XmlConstants.name_attr.attribute_name */
	public static final QName QNameAttr           = QName.valueOf(XmlNameAttr);
	/** qname of constant xml.util.services.XmlConstants.entity_type_attr.attribute_name */
	public static final QName QEntTypeAttr        = QName.valueOf(XmlEntTypeAttr);
	/** qname of constant xml.util.services.XmlConstants.id_attr.attribute_name */
	public static final QName QIdAttr              = QName.valueOf(XmlIdAttr);
	/** qname of constant xml.util.services.XmlConstants.text_attr.attribute_name */
	public static final QName QTextAttr           = QName.valueOf(XmlTextAttr);
	/** qname of constant xml.util.services.XmlConstants.type_attr.attribute_name */
	public static final QName QTypeAttr           = QName.valueOf(XmlTypeAttr);
	/** qname of constant xml.util.services.XmlConstants.report_style_attr.attribute_name */
	public static final QName QReportStyleAttr    = QName.valueOf(XmlReportStyleAttr);
	/** qname of constant xml.util.services.XmlConstants.attr_id_attr.attribute_name */
	public static final QName QAttrIdAttr         = QName.valueOf(XmlAttrIdAttr);
	/** qname of constant xml.util.services.XmlConstants.ent_id_attr.attribute_name */
	public static final QName QEntIdAttr          = QName.valueOf(XmlEntIdAttr);
	/** qname of constant xml.util.services.XmlConstants.inferenceing_type_attr.attribute_name */
	public static final QName QInfTypeAttr        = QName.valueOf(XmlInfTypeAttr);
	/** qname of constant xml.util.services.XmlConstants.outcome_style_attr.attribute_name */
	public static final QName QOutcomeStyleAttr   = QName.valueOf(XmlOutcomeStyleAttr);
	/** qname of constant xml.util.services.XmlConstants.known_outcome_style_attr.attribute_name */
	public static final QName QKnownOutcomeStyleAttr = QName.valueOf(XmlKnownOutcomeStyleAttr);
	/** qname of constant xml.util.services.XmlConstants.unknown_outcome_style_attr.attribute_name */
	public static final QName QUnknownOutcomeStyleAttr = QName.valueOf(XmlUnknownOutcomeStyleAttr);
	/** qname of constant xml.util.services.XmlConstants.screen_if_unknown_attr.attribute_name */
	public static final QName QScreenIfUnknownAttr = QName.valueOf(XmlScreenIfUnknownAttr);
	/** qname of constant xml.util.services.XmlConstants.date_attr.attribute_name */
	public static final QName QDateAttr            = QName.valueOf(XmlDateAttr);


	//
	// open close session elements
	//
	
	/** xml.util.services.XmlConstants.open_session_req.prefix */
	public static final String XmlOpenSessionRequest   = "open-session-request";
	/** xml.util.services.XmlConstants.open_session_resp.prefix */
	public static final String XmlOpenSessionResponse  = "open-session-response";
	/** xml.util.services.XmlConstants.interview_session_id */
	public static final String XmlInterviewSessionId  = "interview-session-id";
	/** xml.util.services.XmlConstants.close_session_req.elementName */
	public static final String XmlCloseSessionRequest = "close-session-request";
	/** xml.util.services.XmlConstants.close_session_resp.prefix */
	public static final String XmlCloseSessionResponse = "close-session-response";

	
	//
	// investigate elements
	//
	
	/** xml.util.services.XmlConstants.investigate_request.prefix */
	public static final String XmlInvestigateRequest   = "investigate-request";
	/** xml.util.services.XmlConstants.investigate_response.prefix */
	public static final String XmlInvestigateResponse  = "investigate-response";
	/** xml.util.services.XmlConstants.include_commentary.prefix */
	public static final String XmlIncludeCommentary    = "include-commentary";

	//
	// list screens
	//
	
	/** xml.util.services.XmlConstants.list_screens_request constant */
	public static final String XmlListScreensRequest  = "list-screens-request";
	/** xml.util.services.XmlConstants.list_screens_response constant */
	public static final String XmlListScreensResponse = "list-screens-response";

	//
	// get screen request - response
	//
	
	/** xml.util.services.XmlConstants.get_screen_response.elementName constant */
	public static final String XmlGetScreenResponse   = "get-screen-response";
	/** xml.util.services.XmlConstants.get_screen_request.elementName constant */
	public static final String XmlGetScreenRequest    = "get-screen-request";

	//
	// load case
	//
	
	/** xml.util.services.XmlConstants.load_case_request constant */
	public static final String XmlLoadCaseRequest  = "load-case-request";
	/** xml.util.services.XmlConstants.load_case_response constant */
	public static final String XmlLoadCaseResponse = "load-case-response";

	//
	// save case
	//
	
	/** xml.util.services.XmlConstants.save_case_request constant */
	public static final String XmlSaveCaseRequest  = "save-case-request";
	/** xml.util.services.XmlConstants.save_case_response constant */
	public static final String XmlSaveCaseResponse = "save-case-response";

	//
	// get decision report
	//
	
	/** xml.util.services.XmlConstants.get_decision_report_request constant */
	public static final String XmlGetDecisionReportRequest = "get-decision-report-request";
	/** xml.util.services.XmlConstants.get_decision_report_response constant */
	public static final String XmlGetDecisionReportResponse = "get-decision-report-response";
	
	//
	// get user set data
	//
	
	/** xml.util.services.XmlConstants.get_user_set_data_response constant */
	public static final String XmlGetUserSetDataResponse = "get-user-set-data-response";
	
	/** xml.util.services.XmlConstants.get_user_set_data_request constant */
	public static final String XmlGetUserSetDataRequest = "get-user-set-data-request";

	//
	// set screen
	//
	
	/** xml.util.services.XmlConstants.set_screen_request constant */
	public static final String XmlSetScreenRequest = "set-screen-request";
	/** xml.util.services.XmlConstants.set_screen_response constant */
	public static final String XmlSetScreenResponse = "set-screen-response";
	
	//
	// list cases
	//
	
	/** xml.util.services.XmlConstants.list_cases_request constant */
	public static final String XmlListCasesRequest = "list-cases-request";
	/** xml.util.services.XmlConstants.list_cases_response constant */
	public static final String XmlListCasesResponse = "list-cases-response";
	
	/** xml.util.services.XmlConstants.get_document_request constant */
	public static final String XmlGetDocumentRequest = "get-document-request";
	/** xml.util.services.XmlConstants.get_document_response constant */
	public static final String XmlGetDocumentResponse = "get-document-response";
	
	/** xml.util.services.XmlConstants.instance_id constant  */
	public static final String XmlInstanceIdEl    = "instance-id";
	/** xml.util.services.XmlConstants.attribute_id constant  */
	public static final String XmlAttributeIdEl  = "attribute-id";
	/** xml.util.services.XmlConstants.relationship_id constant  */
	public static final String XmlRelationshipIdEl  = "relationship-id";
	/** xml.util.services.XmlConstants.goal constant  */
	public static final String XmlGoal           = "goal";
	/** xml.util.services.XmlConstants.goal_id constant  */
	public static final String XmlGoalId         = "goal-id";
	/** xml.util.services.XmlConstants.goal_state constant  */
	public static final String XmlGoalState      = "goal-state";
	/** xml.util.services.XmlConstants.goal_text constant  */
	public static final String XmlGoalText       = "goal-text";
	/** xml.util.services.XmlConstants.progress constant  */
	public static final String XmlProgress       = "progress";


	/** xml.util.services.XmlConstants.screen_id  */
	public static final String XmlScreenId        = "screen-id";
	/** xml.util.services.XmlConstants.case_id  */
	public static final String XmlCaseId          = "case-id";
	/** xml.util.services.XmlConstants.show_irrelevant  */
	public static final String XmlShowIrrelevant  = "show-irrelevant";
	/** xml.util.services.XmlConstants.show_silent  */
	public static final String XmlShowSilent      = "show-silent";
	/** xml.util.services.XmlConstants.show_invisible  */
	public static final String XmlShowInvisible   = "show-invisible";
	/** xml.util.services.XmlConstants.case_id_el  */
	public static final String XmlCaseIdEl        = "case-id";
	/** xml.util.services.XmlConstants.mime_type_el  */
	public static final String XmlMimeTypeEl      = "mime-type";
	/** xml.util.services.XmlConstants.document_id_el  */
	public static final String XmlDocumentIdEl    = "document-id";
	/** xml.util.services.XmlConstants.document_content_el  */
	public static final String XmlDocumentContentEl = "document-content";
	/** xml.util.services.XmlConstants.commentary_el  */
	public static final String XmlCommentaryEl    = "commentary";
	/** xml.util.services.XmlConstants.success_el  */
	public static final String XmlSuccessEl    = "success";
	/** xml.util.services.XmlConstants.has_decision_report_el  */
	public static final String XmlHasDecisionReportEl    = "has-decision-report";

	//
	// screen types
	//
	/** xml.util.services.XmlConstants.screen  */
	public static final String XmlScreen         = "screen";

	/** xml.util.services.XmlConstants.text_control element name  */
	public static final String XmlTextControl = "text-control";
	/** xml.util.services.XmlConstants.label_control element name  */
	public static final String XmlLabelControl = "label-control";
	/** xml.util.services.XmlConstants.goal_control element name  */
	public static final String XmlGoalControl = "goal-control";
	/** xml.util.services.XmlConstants.date_control element name  */
	public static final String XmlDateControl = "date-control";
	/** xml.util.services.XmlConstants.datetime_control element name  */
	public static final String XmlDateTimeControl = "datetime-control";
	/** xml.util.services.XmlConstants.currency_control element name  */
	public static final String XmlCurrencyControl = "currency-control";
	/** xml.util.services.XmlConstants.boolean_control element name  */
	public static final String XmlBooleanControl = "boolean-control";
	/** xml.util.services.XmlConstants.number_control element name  */
	public static final String XmlNumberControl = "number-control";
	/** xml.util.services.XmlConstants.time_of_day_control element name  */
	public static final String XmlTimeOfDayControl = "time-of-day-control";
	/** xml.util.services.XmlConstants.containment_relationship_control element name  */
	public static final String XmlContainmentRelationshipControl = "containment-relationship-control";
	/** xml.util.services.XmlConstants.reference_relationship_control element name  */
	public static final String XmlReferenceRelationshipControl = "reference-relationship-control";
	/** xml.util.services.XmlConstants.entity_instance_control element name  */
	public static final String XmlEntityInstanceControl = "entity-instance-control";
	
	/** xml.util.services.XmlConstants.data_review_control element name  */
	public static final String XmlDataReviewControlEl = "data-review-control";
	/** xml.util.services.XmlConstants.folder_control element name  */
	public static final String XmlFolderControlEl = "folder-control";
	/** xml.util.services.XmlConstants.document_control element name  */
	public static final String XmlDocumentControlEl = "document-control";
	
	
	/** xml.util.services.XmlConstants.currrent_value element */
	public static final String XmlCurrentValueEl = "current-value";
	/** xml.util.services.XmlConstants.default_value element */
	public static final String XmlDefaultValueEl = "default-value";
	/** xml.util.services.XmlConstants.goal_value element */
	public static final String XmlGoalValueEl = "goal-value";

	
	/** xml.util.services.XmlConstants.properties element */
	public static final String XmlPropertiesEl   = "properties";
	/** xml.util.services.XmlConstants.property element */
	public static final String XmlPropEl   = "property";

	
	///
	/// relationship group control
	///
	/** xml.util.services.XmlConstants.relationship_group_control element name  */
	public static final String XmlRelationshipGroupControl = "relationship-group-control";
	/** xml.util.services.XmlConstants.events element name  */
	public static final String XmlEventsEl = "events";
	/** xml.util.services.XmlConstants.event element name  */
	public static final String XmlEventEl = "event";
	/** xml.util.services.XmlConstants.parameters element name  */
	public static final String XmlParamsEl = "parameters";
	/** xml.util.services.XmlConstants.value element name  */
	public static final String XmlValEl = "value";
	/** xml.util.services.XmlConstants.is_known element name  */
	public static final String XmlIsKnownEl = "is-known";
	/** xml.util.services.XmlConstants.entity-id element name  */
	public static final String XmlEntityIdEl = "entity-id";
	/** xml.util.services.XmlConstants.set_targets element name  */
	public static final String XmlSetTargetsEl = "set-targets";
	/** xml.util.services.XmlConstants.possible_targets element name  */
	public static final String XmlPossibleTargetsEl = "possible-targets";
	/** xml.util.services.XmlConstants.list_options element name  */
	public static final String XmlListOptionsEl = "list-options";
	/** xml.util.services.XmlConstants.list_option element name  */
	public static final String XmlListOptionEl = "list-option";


	/** xml.util.services.XmlConstants.summary screen type */
	public static final String XmlSummaryScreenType = "summary";
	/** xml.util.services.XmlConstants.question screen type */
	public static final String XmlQuestionScreenType = "question";
	/** xml.util.services.XmlConstants.data review screen type */
	public static final String XmlDataReviewScreenType = "data-review";
	/** xml.util.services.XmlConstants.decision report screen type */
	public static final String XmlDecisionReportScreenType = "decision-report";

	/** xml.util.services.XmlConstants.title attribute */
	public static final String XmlTitleAttr = "title";
	/** xml.util.services.XmlConstants.is_automatic attribute */
	public static final String XmlIsAutomaticAttr = "is-automatic";
	/** xml.util.services.XmlConstants.is_visible attribute */
	public static final String XmlIsVisibleAttr = "is-visible";
	/** xml.util.services.XmlConstants.is_enabled attribute */
	public static final String XmlIsEnabledAttr = "is-enabled";
	/** xml.util.services.XmlConstants.caption attribute */
	public static final String XmlCaptionAttr = "caption";
	/** xml.util.services.XmlConstants.caption_style attribute */
	public static final String XmlCaptionStyleAttr = "caption-style";
	/** xml.util.services.XmlConstants.is_mandatory attribute */
	public static final String XmlIsMandatoryAttr = "is-mandatory";
	/** xml.util.services.XmlConstants.is_read_only attribute */
	public static final String XmlIsReadOnlyAttr = "is-read-only";
	/** xml.util.services.XmlConstants.selection_style attribute */
	public static final String XmlSelectionStyleAttr = "selection-style";
	/** xml.util.services.XmlConstants.line_count attribute */
	public static final String XmlLineCountAttr = "line-count";
	/** xml.util.services.XmlConstants.input_style attribute */
	public static final String XmlInputStyleAttr = "input-style";
	/** xml.util.services.XmlConstants.minute_increment attribute */
	public static final String XmlMinuteIncrementAttr = "minute-increment";
	/** xml.util.services.XmlConstants.second_increment attribute */
	public static final String XmlSecondIncrementAttr = "second-increment";
	/** xml.util.services.XmlConstants.isUserProvidedCaptionText attribute */
	public static final String XmlIsUserProvidedCaptionTextAttr = "is-user-provided-caption-text";
	
	/** xml.util.services.XmlConstants.context-entity-id attribute */
	public static final String XmlContextEntityIdAttr = "context-entity-id";
	/** xml.util.services.XmlConstants.context-instance-id attribute */
	public static final String XmlContextInstanceIdAttr = "context-instance-id";
	/** xml.util.services.XmlConstants.source-entity-id attribute */
	public static final String XmlSourceEntityIdAttr = "source-entity-id";
	/** xml.util.services.XmlConstants.source-instance-id attribute */
	public static final String XmlSourceInstanceIdAttr = "source-instance-id";

	/** xml.util.services.XmlConstants.target-entity-id attribute */
	public static final String XmlTargetEntityIdAttr = "target-entity-id";
	/** xml.util.services.XmlConstants.relationship-id attribute */
	public static final String XmlRelationshipIdAttr = "relationship-id";
	/** xml.util.services.XmlConstants.entity-id attribute */
	public static final String XmlEntityIdAttr = "entity-id";
	/** xml.util.services.XmlConstants.instance-id attribute */
	public static final String XmlInstanceIdAttr = "instance-id";
	/** xml.util.services.XmlConstants.display-style attribute */
	public static final String XmlDisplayStyleAttr = "display-style";
	/** xml.util.services.XmlConstants.display-value attribute */
	public static final String XmlDisplayValueAttr = "display-value";
	/** xml.util.services.XmlConstants.display-text attribute */
	public static final String XmlDisplayTextAttr = "display-text";
	
	/** xml.util.services.XmlConstants.key attribute */
	public static final String XmlKeyAttr = "key";

	/** xml.util.services.XmlConstants.mime_type_attr attribute */
	public static final String XmlMimeTypeAttr = "mime-type";
	
	// decision report controls
	
	/** xml.util.services.XmlConstants.goal_id attribute */
	public static final String XmlGoalIdAttr = "goal-id";
	/** xml.util.services.XmlConstants.attribute_id attribute */
	public static final String XmlAttributeIdAttr = "attribute-id";
	/** xml.util.services.XmlConstants.has_decision_report attribute */
	public static final String XmlHasDecisionReportAttr = "has-decision-report";
	/** xml.util.services.XmlConstants.relationship_type attribute */
	public static final String XmlRelationshipTypeAttr = "relationship-type";
	/** xml.util.services.XmlConstants.is-html attribute */
	public static final String XmlIsHTMLAttr = "is-html";
	/** xml.util.services.XmlConstants.css-class attribute */
	public static final String XmlCSSClassAttr = "css-class";
	/** xml.util.services.XmlConstants.css-style attribute */
	public static final String XmlCSSStyleAttr= "css-style";
	/** xml.util.services.XmlConstants.document-id attribute */
	public static final String XmlDocumentIdAttr= "document-id";

	//
	// qnames
	//
	/** qname of constant xml.util.services.XmlConstants.title  */
	public static final QName QTitleAttr = QName.valueOf(XmlTitleAttr);
	/** qname of constant xml.util.services.XmlConstants.is_automatic  */
	public static final QName QIsAutomaticAttr = QName.valueOf(XmlIsAutomaticAttr);
	
	/**  qname of constant xml.util.services.XmlConstants.source-entity-id  */
	public static final QName QSourceEntityIdAttr = QName.valueOf(XmlSourceEntityIdAttr);
	/**  qname of constant xml.util.services.XmlConstants.source-instance-id  */
	public static final QName QSourceInstanceIdAttr = QName.valueOf(XmlSourceInstanceIdAttr);
	/**  qname of constant xml.util.services.XmlConstants.target-entity-id  */
	public static final QName QTargetEntityIdAttr = QName.valueOf(XmlTargetEntityIdAttr);
	/**  qname of constant xml.util.services.XmlConstants.relationship-id  */
	public static final QName QRelationshipIdAttr = QName.valueOf(XmlRelationshipIdAttr);
	/**  qname of constant xml.util.services.XmlConstants.entity-id  */
	public static final QName QEntityIdAttr = QName.valueOf(XmlEntityIdAttr);
	/**  qname of constant xml.util.services.XmlConstants.instance-id  */
	public static final QName QInstanceIdAttr = QName.valueOf(XmlInstanceIdAttr);
	/**  qname of constant xml.util.services.XmlConstants.display-style  */
	public static final QName QDisplayStyleAttr = QName.valueOf(XmlDisplayStyleAttr);
	/**  qname of constant xml.util.services.XmlConstants.display-value  */
	public static final QName QDisplayValueAttr = QName.valueOf(XmlDisplayValueAttr);
	/**  qname of constant xml.util.services.XmlConstants.inferred  */
	public static final QName QInferredAttr = QName.valueOf(XmlInferredAttr);


	/**  xml.util.services.XmlConstants.decision-report-control  */
	public static final String XmlDecisionReportControlEl = "decision-report-control";
	/**  xml.util.services.XmlConstants.attribute-node-control  */
	public static final String XmlAttributeNodeControlEL = "attribute-node-control";
	/**  xml.util.services.XmlConstants.relationship-node-control  */
	public static final String XmlRelationshipNodeControlEl = "relationship-node-control";
	/**  xml.util.services.XmlConstants.entity-instance-node-control  */
	public static final String XmlEntityInstanceNodeControlEl = "entity-instance-node-control";
	/**  xml.util.services.XmlConstants.attribute-value  */
	public static final String XmlAttributeValuelEl = "attribute-value";
	/**  xml.util.services.XmlConstants.ignore-silent  */
	public static final String XmlIgnoreSilentAttr = "ignore-silent";
	/**  xml.util.services.XmlConstants.ignore-invisible  */
	public static final String XmlIgnoreInvisibleAttr = "ignore-invisible";
	/**  xml.util.services.XmlConstants.is-base-level  */
	public static final String XmlIsBaseLevelAttr = "is-base-level";
	/**  xml.util.services.XmlConstants.is-user-set  */
	public static final String XmlIsUserSetAttr = "is-user-set";
	/**  xml.util.services.XmlConstants.is-known  */
	public static final String XmlIsKnownAttr = "is-known";
	/**  xml.util.services.XmlConstants.set-on-screen  */
	public static final String XmlSetOnScreenAttr = "set-on-screen";
	

	/** xml.util.services.XmlConstants.error element name */
	public static final String XmlErrorEl = "error";
	/** xml.util.services.XmlConstants.error-list element name */
	public static final String XmlErrorListEl = "error-list";
	/** xml.util.services.XmlConstants.warning element name */
	public static final String XmlWarningEl = "warning";
	/** xml.util.services.XmlConstants.warning-list element name */
	public static final String XmlWarningListEl = "warning-list";
	/** xml.util.services.XmlConstants.invalid-value-change element name */
	public static final String XmlInvalidValueChangeEl = "invalid-value-change";
}
