-- Hub schema for MySQL / MariaDB, built from the SQL of the hub's storage classes.

CREATE TABLE CONFIG_PROPERTY (
  config_property_name VARCHAR(255) NOT NULL PRIMARY KEY,
  config_property_type INT NOT NULL DEFAULT 0,
  config_property_int_value INT NULL,
  config_property_str_value TEXT NULL,
  config_property_public INT NOT NULL DEFAULT 0,
  config_property_description VARCHAR(1024) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SITEKEY (
  kid VARCHAR(255) NOT NULL PRIMARY KEY,
  status INT NOT NULL DEFAULT 0,
  contents TEXT NOT NULL,
  last_modified DATETIME(3) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE AUTHENTICATION (
  authentication_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_name VARCHAR(255) NOT NULL,
  full_name VARCHAR(255) NULL,
  email VARCHAR(255) NULL,
  status INT NOT NULL DEFAULT 0,
  invalid_logins INT NOT NULL DEFAULT 0,
  change_password INT NOT NULL DEFAULT 0,
  hub_admin INT NOT NULL DEFAULT 0,
  user_type INT NOT NULL DEFAULT 0,
  last_login_timestamp DATETIME(3) NULL,
  last_locked_timestamp DATETIME(3) NULL,
  UNIQUE KEY authentication_user_name (user_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE AUTHENTICATION_PWD (
  authentication_pwd_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  authentication_id INT NOT NULL,
  password VARCHAR(512) NOT NULL,
  created_date DATETIME(3) NOT NULL,
  status INT NOT NULL DEFAULT 1,
  KEY authentication_pwd_auth (authentication_id),
  CONSTRAINT authentication_pwd_fk FOREIGN KEY (authentication_id) REFERENCES AUTHENTICATION (authentication_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ROLE (
  role_id INT NOT NULL PRIMARY KEY,
  role_name VARCHAR(64) NOT NULL,
  UNIQUE KEY role_name_uk (role_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE COLLECTION (
  collection_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  collection_name VARCHAR(255) NOT NULL,
  collection_status INT NOT NULL DEFAULT 0,
  collection_description VARCHAR(1024) NULL,
  deleted_timestamp DATETIME(3) NULL,
  UNIQUE KEY collection_name_uk (collection_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE AUTH_ROLE_COLL (
  authentication_id INT NOT NULL,
  role_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (authentication_id, role_id, collection_id),
  CONSTRAINT auth_role_coll_auth_fk FOREIGN KEY (authentication_id) REFERENCES AUTHENTICATION (authentication_id) ON DELETE CASCADE,
  CONSTRAINT auth_role_coll_role_fk FOREIGN KEY (role_id) REFERENCES ROLE (role_id),
  CONSTRAINT auth_role_coll_coll_fk FOREIGN KEY (collection_id) REFERENCES COLLECTION (collection_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SECURITY_TOKEN (
  security_token_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_name VARCHAR(255) NULL,
  token_value VARCHAR(255) NOT NULL,
  created_date DATETIME(3) NOT NULL,
  last_verified_date DATETIME(3) NOT NULL,
  long_term INT NOT NULL DEFAULT 0,
  UNIQUE KEY security_token_value (token_value),
  KEY security_token_user (user_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SSL_PRIVATE_KEY (
  ssl_private_key_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  key_name VARCHAR(255) NOT NULL,
  keystore MEDIUMTEXT NOT NULL,
  last_updated DATETIME(3) NULL,
  fingerprint_sha256 VARCHAR(255) NULL,
  fingerprint_sha1 VARCHAR(255) NULL,
  issuer VARCHAR(1024) NULL,
  subject VARCHAR(1024) NULL,
  valid_from DATETIME(3) NULL,
  valid_to DATETIME(3) NULL,
  UNIQUE KEY ssl_private_key_name (key_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SSL_PUBLIC_CERTIFICATE (
  ssl_certificate_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cert_alias VARCHAR(255) NOT NULL,
  certificate MEDIUMTEXT NOT NULL,
  last_updated DATETIME(3) NULL,
  fingerprint_sha256 VARCHAR(255) NULL,
  fingerprint_sha1 VARCHAR(255) NULL,
  issuer VARCHAR(1024) NULL,
  subject VARCHAR(1024) NULL,
  valid_from DATETIME(3) NULL,
  valid_to DATETIME(3) NULL,
  UNIQUE KEY ssl_public_certificate_alias (cert_alias)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DATA_SERVICE (
  data_service_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  service_name VARCHAR(255) NOT NULL,
  service_type VARCHAR(64) NOT NULL,
  version VARCHAR(64) NULL,
  url VARCHAR(2048) NULL,
  service_user VARCHAR(255) NULL,
  service_pass TEXT NULL,
  shared_secret TEXT NULL,
  rn_shared_secret TEXT NULL,
  cx_site_name VARCHAR(255) NULL,
  last_updated DATETIME(3) NULL,
  soap_action_pattern VARCHAR(1024) NULL,
  bearer_token_param VARCHAR(255) NULL,
  cookie_param VARCHAR(255) NULL,
  use_wss INT NULL,
  wss_use_timestamp INT NULL,
  metadata LONGTEXT NULL,
  use_trust_store INT NULL,
  ssl_private_key VARCHAR(255) NULL,
  assoc_client_id INT NULL,
  status INT NOT NULL DEFAULT 0,
  UNIQUE KEY data_service_name (service_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DATA_SERVICE_COLL (
  data_service_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (data_service_id, collection_id),
  CONSTRAINT data_service_coll_ds_fk FOREIGN KEY (data_service_id) REFERENCES DATA_SERVICE (data_service_id) ON DELETE CASCADE,
  CONSTRAINT data_service_coll_coll_fk FOREIGN KEY (collection_id) REFERENCES COLLECTION (collection_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SNAPSHOT (
  snapshot_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  uploaded_date DATETIME(3) NULL,
  fingerprint_sha256 VARCHAR(255) NULL,
  scan_status INT NOT NULL DEFAULT 0,
  scan_message VARCHAR(1024) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SNAPSHOT_CHUNK (
  snapshot_id INT NOT NULL,
  chunk_sequence INT NOT NULL,
  chunk_slice LONGBLOB NOT NULL,
  PRIMARY KEY (snapshot_id, chunk_sequence),
  CONSTRAINT snapshot_chunk_fk FOREIGN KEY (snapshot_id) REFERENCES SNAPSHOT (snapshot_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT (
  deployment_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_name VARCHAR(255) NOT NULL,
  deployment_description VARCHAR(1024) NULL,
  last_updated DATETIME(3) NULL,
  activated_version_id INT NULL,
  activated_interview INT NOT NULL DEFAULT 0,
  activated_webservice INT NOT NULL DEFAULT 0,
  activated_interviewservice INT NOT NULL DEFAULT 0,
  activated_mobile INT NOT NULL DEFAULT 0,
  activated_chatservice INT NOT NULL DEFAULT 0,
  activated_embedjs INT NOT NULL DEFAULT 0,
  compatibility_mode INT NOT NULL DEFAULT 0,
  user_name VARCHAR(255) NULL,
  deleted_timestamp DATETIME(3) NULL,
  UNIQUE KEY deployment_name_uk (deployment_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT_COLL (
  deployment_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (deployment_id, collection_id),
  CONSTRAINT deployment_coll_dep_fk FOREIGN KEY (deployment_id) REFERENCES DEPLOYMENT (deployment_id) ON DELETE CASCADE,
  CONSTRAINT deployment_coll_coll_fk FOREIGN KEY (collection_id) REFERENCES COLLECTION (collection_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT_VERSION (
  deployment_version_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version INT NOT NULL,
  snapshot_id INT NULL,
  user_name VARCHAR(255) NULL,
  opa_version VARCHAR(64) NULL,
  description VARCHAR(4000) NULL,
  activatable INT NOT NULL DEFAULT 1,
  snapshot_date DATETIME(3) NULL,
  snapshot_deleted_timestamp DATETIME(3) NULL,
  mapping_type VARCHAR(64) NULL,
  data_service_id INT NULL,
  data_service_used INT NOT NULL DEFAULT 0,
  UNIQUE KEY deployment_version_uk (deployment_id, deployment_version),
  CONSTRAINT deployment_version_dep_fk FOREIGN KEY (deployment_id) REFERENCES DEPLOYMENT (deployment_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT_ACTIVATION_HISTORY (
  deployment_activation_hist_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version_id INT NULL,
  activation_date DATETIME(3) NOT NULL,
  user_name VARCHAR(255) NULL,
  status_webservice INT NOT NULL DEFAULT 0,
  status_interview INT NOT NULL DEFAULT 0,
  status_mobile INT NOT NULL DEFAULT 0,
  status_interviewservice INT NOT NULL DEFAULT 0,
  status_chatservice INT NOT NULL DEFAULT 0,
  KEY deployment_activation_dep (deployment_id),
  CONSTRAINT deployment_activation_dep_fk FOREIGN KEY (deployment_id) REFERENCES DEPLOYMENT (deployment_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT_CHANNEL_DEFAULT (
  channel_default_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  collection_id INT NOT NULL,
  default_interview INT NOT NULL DEFAULT 1,
  default_webservice INT NOT NULL DEFAULT 0,
  default_interviewservice INT NOT NULL DEFAULT 0,
  default_mobile INT NOT NULL DEFAULT 0,
  default_chatservice INT NOT NULL DEFAULT 0,
  defaults_can_override INT NOT NULL DEFAULT 1,
  UNIQUE KEY deployment_channel_default_coll (collection_id),
  CONSTRAINT deployment_channel_default_fk FOREIGN KEY (collection_id) REFERENCES COLLECTION (collection_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT_RULEBASE_REPOS (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_version_id INT NOT NULL,
  chunk_sequence INT NOT NULL,
  chunk_slice LONGBLOB NOT NULL,
  uploaded_date DATETIME(3) NULL,
  KEY deployment_rulebase_repos_ver (deployment_version_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE OPERATION (
  operation_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  operation_name VARCHAR(255) NOT NULL,
  operation_type INT NOT NULL DEFAULT 0,
  operation_state INT NOT NULL DEFAULT 0,
  operation_version VARCHAR(64) NULL,
  operation_model LONGTEXT NULL,
  invoke_url VARCHAR(2048) NULL,
  status_url VARCHAR(2048) NULL,
  query_param_names VARCHAR(2048) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT_VERSION_OPERATION (
  deployment_version_id INT NOT NULL,
  operation_id INT NOT NULL,
  PRIMARY KEY (deployment_version_id, operation_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PROJECT (
  project_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_name VARCHAR(255) NOT NULL,
  project_description VARCHAR(4000) NULL,
  last_updated DATETIME(3) NULL,
  latest_version INT NULL,
  deleted_timestamp DATETIME(3) NULL,
  UNIQUE KEY project_name_uk (project_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PROJECT_COLL (
  project_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (project_id, collection_id),
  CONSTRAINT project_coll_proj_fk FOREIGN KEY (project_id) REFERENCES PROJECT (project_id) ON DELETE CASCADE,
  CONSTRAINT project_coll_coll_fk FOREIGN KEY (collection_id) REFERENCES COLLECTION (collection_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PROJECT_VERSION (
  project_version_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL,
  project_version INT NOT NULL,
  project_snapshot_id INT NULL,
  user_name VARCHAR(255) NULL,
  description VARCHAR(4000) NULL,
  creation_date DATETIME(3) NULL,
  opa_version VARCHAR(64) NULL,
  activatable INT NOT NULL DEFAULT 1,
  version_uuid VARCHAR(64) NULL,
  deleted_timestamp DATETIME(3) NULL,
  UNIQUE KEY project_version_uk (project_id, project_version),
  CONSTRAINT project_version_proj_fk FOREIGN KEY (project_id) REFERENCES PROJECT (project_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PROJECT_VERSION_CHANGE (
  project_version_change_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_version_id INT NOT NULL,
  object_name VARCHAR(1024) NOT NULL,
  change_type INT NOT NULL,
  CONSTRAINT project_version_change_fk FOREIGN KEY (project_version_id) REFERENCES PROJECT_VERSION (project_version_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE PROJECT_OBJECT_STATUS (
  project_object_status_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  project_id INT NOT NULL,
  object_name VARCHAR(767) NOT NULL,
  lock_machine VARCHAR(255) NULL,
  lock_folder VARCHAR(1024) NULL,
  lock_user INT NULL,
  lock_timestamp DATETIME(3) NULL,
  UNIQUE KEY project_object_status_uk (project_id, object_name),
  CONSTRAINT project_object_status_fk FOREIGN KEY (project_id) REFERENCES PROJECT (project_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE MODULE (
  module_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  module_name VARCHAR(255) NOT NULL,
  UNIQUE KEY module_name_uk (module_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE MODULE_COLL (
  module_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (module_id, collection_id),
  CONSTRAINT module_coll_mod_fk FOREIGN KEY (module_id) REFERENCES MODULE (module_id) ON DELETE CASCADE,
  CONSTRAINT module_coll_coll_fk FOREIGN KEY (collection_id) REFERENCES COLLECTION (collection_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE MODULE_VERSION (
  module_version_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  module_id INT NOT NULL,
  version_number INT NULL,
  create_timestamp DATETIME(3) NULL,
  definition LONGTEXT NULL,
  rulebase_deployable INT NOT NULL DEFAULT 0,
  fingerprint_sha256 VARCHAR(255) NULL,
  snapshot_id INT NULL,
  CONSTRAINT module_version_fk FOREIGN KEY (module_id) REFERENCES MODULE (module_id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE AUDIT_LOG (
  audit_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audit_date DATETIME(3) NOT NULL,
  auth_id INT NULL,
  auth_name VARCHAR(255) NULL,
  object_type VARCHAR(64) NULL,
  object_id INT NULL,
  operation VARCHAR(64) NULL,
  result INT NULL,
  description TEXT NULL,
  extension LONGTEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE LOG_ENTRY (
  log_entry_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  entry_timestamp DATETIME(3) NOT NULL,
  origin VARCHAR(255) NULL,
  code VARCHAR(255) NULL,
  message TEXT NULL,
  entry_type VARCHAR(64) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE STATISTICS_CHART (
  statistics_chart_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  chart_type VARCHAR(64) NULL,
  chart_data LONGTEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DEPLOYMENT_STATS_CHART (
  deployment_stats_chart_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  chart_number INT NOT NULL,
  statistics_chart_id INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE OVERVIEW_STATS_CHART (
  overview_stats_chart_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  chart_number INT NOT NULL,
  statistics_chart_id INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE FUNCTION_STATS_LOG (
  function_stats_log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  product_code INT NOT NULL,
  product_function_code INT NOT NULL,
  product_function_version VARCHAR(64) NULL,
  last_used_timestamp DATETIME(3) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RULE_ELEMENT (
  rule_element_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  rule_element_name VARCHAR(767) NOT NULL,
  UNIQUE KEY rule_element_name_uk (rule_element_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE RULE_ELEMENT_STATS_LOG (
  rule_element_stats_log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version_id INT NOT NULL,
  rule_element_id INT NOT NULL,
  reference_count INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ASSESSMENT_STATS_LOG (
  assessment_stats_log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version_id INT NULL,
  product_code INT NULL,
  product_version VARCHAR(64) NULL,
  product_function_code INT NULL,
  product_function_version VARCHAR(64) NULL,
  auth_id VARBINARY(64) NULL,
  authenticated INT NULL,
  cases_read INT NULL,
  cases_processed INT NULL,
  duration_millis BIGINT NULL,
  duration_sec INT NULL,
  duration_min INT NULL,
  created_timestamp DATETIME(3) NULL,
  created_year INT NULL,
  created_month INT NULL,
  created_day INT NULL,
  created_hour INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_STATS_TEMPLATE (
  session_stats_template_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deployment_id INT NOT NULL,
  deployment_version_id INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_SCREEN_TEMPLATE (
  session_screen_template_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_template_id INT NOT NULL,
  screen_id VARCHAR(255) NOT NULL,
  screen_title VARCHAR(1024) NULL,
  screen_action_code INT NULL,
  screen_order INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_STATS_LOG (
  session_stats_log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_template_id INT NULL,
  deployment_id INT NOT NULL,
  deployment_version_id INT NULL,
  product_code INT NULL,
  product_version VARCHAR(64) NULL,
  product_function_code INT NULL,
  product_function_version VARCHAR(64) NULL,
  auth_id VARBINARY(64) NULL,
  authenticated INT NULL,
  completed INT NULL,
  screens_visited INT NULL,
  duration_millis BIGINT NULL,
  duration_sec INT NULL,
  duration_min INT NULL,
  created_timestamp DATETIME(3) NULL,
  created_year INT NULL,
  created_month INT NULL,
  created_day INT NULL,
  created_hour INT NULL,
  last_modified_timestamp DATETIME(3) NULL,
  last_modified_year INT NULL,
  last_modified_month INT NULL,
  last_modified_day INT NULL,
  last_modified_hour INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_STATS_UID (
  session_stats_log_id INT NOT NULL,
  session_uid VARCHAR(255) NOT NULL,
  PRIMARY KEY (session_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_SCREEN_LOG (
  session_screen_log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_log_id INT NOT NULL,
  session_stats_template_id INT NULL,
  deployment_id INT NULL,
  deployment_version_id INT NULL,
  product_code INT NULL,
  product_version VARCHAR(64) NULL,
  product_function_code INT NULL,
  auth_id VARBINARY(64) NULL,
  authenticated INT NULL,
  screen_id VARCHAR(255) NULL,
  screen_order INT NULL,
  screen_sequence INT NULL,
  screen_action_code INT NULL,
  entry_transition_code INT NULL,
  exit_transition_code INT NULL,
  entry_timestamp DATETIME(3) NULL,
  submit_timestamp DATETIME(3) NULL,
  exit_timestamp DATETIME(3) NULL,
  session_created_timestamp DATETIME(3) NULL,
  duration_millis BIGINT NULL,
  duration_sec INT NULL,
  duration_min INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_STATS_LOG_V2 (
  session_stats_log_v2_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_template_id INT NULL,
  deployment_id INT NOT NULL,
  deployment_version_id INT NULL,
  product_code INT NULL,
  product_version VARCHAR(64) NULL,
  product_function_code INT NULL,
  product_function_version VARCHAR(64) NULL,
  auth_id VARBINARY(64) NULL,
  auth_role INT NULL,
  agent INT NULL,
  data_service_id INT NULL,
  data_service_type INT NULL,
  data_service_version VARCHAR(64) NULL,
  completed INT NULL,
  screens_visited INT NULL,
  duration_millis BIGINT NULL,
  duration_sec INT NULL,
  duration_min INT NULL,
  created_timestamp DATETIME(3) NULL,
  created_year INT NULL,
  created_month INT NULL,
  created_day INT NULL,
  created_hour INT NULL,
  last_modified_timestamp DATETIME(3) NULL,
  last_modified_year INT NULL,
  last_modified_month INT NULL,
  last_modified_day INT NULL,
  last_modified_hour INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_STATS_UID_V2 (
  session_stats_log_v2_id INT NOT NULL,
  session_uid VARCHAR(255) NOT NULL,
  PRIMARY KEY (session_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SESSION_SCREEN_LOG_V2 (
  session_screen_log_v2_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  session_stats_log_v2_id INT NOT NULL,
  session_stats_template_id INT NULL,
  deployment_id INT NULL,
  deployment_version_id INT NULL,
  product_code INT NULL,
  product_version VARCHAR(64) NULL,
  product_function_code INT NULL,
  auth_id VARBINARY(64) NULL,
  auth_role INT NULL,
  agent INT NULL,
  data_service_id INT NULL,
  data_service_type INT NULL,
  data_service_version VARCHAR(64) NULL,
  screen_id VARCHAR(255) NULL,
  screen_order INT NULL,
  screen_sequence INT NULL,
  screen_action_code INT NULL,
  entry_transition_code INT NULL,
  exit_transition_code INT NULL,
  entry_timestamp DATETIME(3) NULL,
  submit_timestamp DATETIME(3) NULL,
  exit_timestamp DATETIME(3) NULL,
  session_created_timestamp DATETIME(3) NULL,
  duration_millis BIGINT NULL,
  duration_sec INT NULL,
  duration_min INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
