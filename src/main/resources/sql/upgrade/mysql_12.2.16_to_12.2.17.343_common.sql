-- 12.2.16 to 12.2.17: chat service and interview service channels, web service connection
-- options, connection clients, operations, modules, site keys and the second statistics tables.
CALL opa_add_column('DEPLOYMENT', 'activated_interviewservice', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DEPLOYMENT', 'activated_chatservice', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DEPLOYMENT', 'activated_embedjs', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DEPLOYMENT_ACTIVATION_HISTORY', 'status_interviewservice', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DEPLOYMENT_ACTIVATION_HISTORY', 'status_chatservice', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DEPLOYMENT_CHANNEL_DEFAULT', 'default_interviewservice', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DEPLOYMENT_CHANNEL_DEFAULT', 'default_chatservice', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DEPLOYMENT_VERSION', 'data_service_id', 'INT NULL');
CALL opa_add_column('DEPLOYMENT_VERSION', 'data_service_used', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('DATA_SERVICE', 'cookie_param', 'VARCHAR(255) NULL');
CALL opa_add_column('DATA_SERVICE', 'ssl_private_key', 'VARCHAR(255) NULL');
CALL opa_add_column('DATA_SERVICE', 'assoc_client_id', 'INT NULL');
CALL opa_add_column('SNAPSHOT', 'fingerprint_sha256', 'VARCHAR(255) NULL');
CALL opa_add_column('SNAPSHOT', 'scan_status', 'INT NOT NULL DEFAULT 0');
CALL opa_add_column('SNAPSHOT', 'scan_message', 'VARCHAR(1024) NULL');
CALL opa_add_column('PROJECT_VERSION', 'version_uuid', 'VARCHAR(64) NULL');

CREATE TABLE IF NOT EXISTS SITEKEY (
  kid VARCHAR(255) NOT NULL PRIMARY KEY,
  status INT NOT NULL DEFAULT 0,
  contents TEXT NOT NULL,
  last_modified DATETIME(3) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS OPERATION (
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

CREATE TABLE IF NOT EXISTS DEPLOYMENT_VERSION_OPERATION (
  deployment_version_id INT NOT NULL,
  operation_id INT NOT NULL,
  PRIMARY KEY (deployment_version_id, operation_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS MODULE (
  module_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  module_name VARCHAR(255) NOT NULL,
  UNIQUE KEY module_name_uk (module_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS MODULE_COLL (
  module_id INT NOT NULL,
  collection_id INT NOT NULL,
  PRIMARY KEY (module_id, collection_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS MODULE_VERSION (
  module_version_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  module_id INT NOT NULL,
  version_number INT NULL,
  create_timestamp DATETIME(3) NULL,
  definition LONGTEXT NULL,
  rulebase_deployable INT NOT NULL DEFAULT 0,
  fingerprint_sha256 VARCHAR(255) NULL,
  snapshot_id INT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SESSION_STATS_LOG_V2 (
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

CREATE TABLE IF NOT EXISTS SESSION_STATS_UID_V2 (
  session_stats_log_v2_id INT NOT NULL,
  session_uid VARCHAR(255) NOT NULL,
  PRIMARY KEY (session_uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SESSION_SCREEN_LOG_V2 (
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

INSERT IGNORE INTO ROLE (role_id, role_name) VALUES (32, 'Chat Service');
INSERT IGNORE INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_int_value, config_property_public) VALUES ('feature_interaction_statistics', 1, 1, 0);
INSERT IGNORE INTO CONFIG_PROPERTY (config_property_name, config_property_type, config_property_str_value, config_property_public) VALUES ('opa_app_version', 0, '12.2.17.343', 0);
