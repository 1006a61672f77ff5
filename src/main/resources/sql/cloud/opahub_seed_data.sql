-- Seed data of a cloud hub.
-- Roles that users hold in collections; the ids are the bits of the hub's role masks.
INSERT INTO ROLE (role_id, role_name) VALUES (1, 'Project Author');
INSERT INTO ROLE (role_id, role_name) VALUES (2, 'Project Admin');
INSERT INTO ROLE (role_id, role_name) VALUES (4, 'Hub Manager');
INSERT INTO ROLE (role_id, role_name) VALUES (8, 'Web Service API');
INSERT INTO ROLE (role_id, role_name) VALUES (16, 'Mobile User');
INSERT INTO ROLE (role_id, role_name) VALUES (32, 'Chat Service');

-- The default collection (workspace), with interviews as its default deployment channel.
INSERT INTO COLLECTION (collection_name, collection_status, collection_description) VALUES ('Default Collection', 0, 'The default collection');
INSERT INTO DEPLOYMENT_CHANNEL_DEFAULT (collection_id, default_interview, default_webservice, default_interviewservice, default_mobile, default_chatservice, defaults_can_override)
  SELECT collection_id, 1, 0, 0, 0, 0, 1 FROM COLLECTION WHERE collection_name = 'Default Collection';

-- The administrator. The install sets its password (reset_password can set it again).
INSERT INTO AUTHENTICATION (user_name, full_name, email, status, hub_admin, user_type, change_password) VALUES ('admin', 'Administrator', NULL, 0, 1, 0, 0);
INSERT INTO AUTH_ROLE_COLL (authentication_id, role_id, collection_id)
  SELECT a.authentication_id, r.role_id, c.collection_id FROM AUTHENTICATION a, ROLE r, COLLECTION c
  WHERE a.user_name = 'admin' AND c.collection_name = 'Default Collection' AND r.role_id IN (1, 2, 4, 8);

-- Configuration properties (type 0 text, 1 integer; public ones are listed and set by the admin tools).
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('schema_version', 0, '12.2.17.343', 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('opa_app_version', 0, '12.2.17.343', 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('site_type', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('externally_managed_identity', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('external_logout_url', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_url', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_client_id', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_client_sec', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('idcs_audience', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('application_identity', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('max_active_deployments', 1, 0, 1, 'The maximum number of active deployments (0 is no limit)');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_max_size_mb', 1, 100, 1, 'The largest deployment or project that can be uploaded, in megabytes');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('memcached_enabled', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('memcached_serverList', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('memcached_keyPrefix', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('clamd_location', 0, NULL, 1, 'Where the ClamAV virus scanner listens (host:port); empty for no scanning');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('log_enabled', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_billingId', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_instanceId', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_productFamily', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_trackingHost', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('log_engagementRequestSecure', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_outputDirectory', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('log_outputRecordPerFile', 1, 1000, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('log_outputRolloverInterval', 1, 60, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_ipForwarderPropertyFile', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_ipForwarderPropertyKey', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('log_level', 0, 'INFO', 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('audit_enabled', 1, 1, 1, 'Record an audit trail of changes');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_invalidLogins', 1, 5, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_invalidLockMinutes', 1, 30, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_passwordExpireIntervalDays', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_passwordExpireGraceDays', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_passwordExpireWarnDays', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_minPasswordLength', 1, 8, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_maxCharacterRepetitions', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_maxCharacterOccurrences', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_minLowercaseChars', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_minUppercaseChars', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_minSpecialChars', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_minNumbersAndSpecialChars', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('pwd_previousPasswordsNoRepeat', 1, 3, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('runtime_disabled_for_sessions', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('runtime_disabled_for_users', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('runtime_enabled_for_employees', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('det_server_request_validation', 1, 0, 1, 'Validate SOAP requests to the determinations server');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('det_server_response_validation', 1, 0, 1, 'Validate SOAP responses of the determinations server');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('det_server_soap_action_pattern', 0, NULL, 1, 'The SOAP action pattern of the determinations server');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('det_server_batch_request_max_mb', 1, 10, 1, 'The largest batch request of the determinations server, in megabytes');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('det_server_cors_whitelist', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('interview_cors_whitelist', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('hub_cors_whitelist', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('cloud_batch_concurrent_limit_enabled', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('cloud_batch_concurrent_proc_max', 1, 4, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('cloud_batch_concurrent_queue_max', 1, 16, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('file_attach_max_mb_single', 1, 10, 1, 'The largest single interview attachment, in megabytes');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('file_attach_max_mb_total', 1, 50, 1, 'The largest total of interview attachments, in megabytes');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('file_attach_name_max_chars', 1, 100, 1, 'The longest attachment file name');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('interview_timeout_warning_enabled', 1, 1, 1, 'Warn interview users before their session times out');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('wsc_req_timeout_for_metadata', 1, 60, 1, 'Timeout of web service connection metadata requests, in seconds');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_allow_duplicate_emails', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_asynchronous_checkpoints', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('osvc_connect_api_version', 0, 'v1_2', 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_req_timeout_for_metadata', 1, 60, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_req_timeout_for_enum_values', 1, 60, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('osvc_max_enum_list_length', 1, 1000, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('docgen_server_url_pattern', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('use_local_jet_files', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_repository_enabled', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_mobile_enabled', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_deployment_stats_enabled', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_gse_operations_enabled', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_compatibility_mode_enabled', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_assess_api_enabled', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_offer_anon_assess', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_live_projects_enabled', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_web_rules_enabled', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_auto_data_maintenance', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_interaction_statistics', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('feature_metrics_enabled', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_stats_logging_interval', 1, 60, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_stats_batch_cases_per_session', 1, 1000, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('deployment_stats_cases_per_interaction', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('url_startInterview', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('opm_deploymentModel', 1, 1, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('opa_help_url', 0, NULL, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('web_service_api_status', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('db_message_log_enabled', 1, 0, 0, NULL);
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('audit_max_entries_service', 1, 100, 1, 'The most audit entries one REST API request returns');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public, config_property_description) VALUES ('audit_max_entries_download', 1, 10000, 1, 'The most audit entries one download returns');
INSERT INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public, config_property_description) VALUES ('pwned_password_url', 0, NULL, 1, 'Where the list of breached passwords (SHA-1 hashes) is read from');
