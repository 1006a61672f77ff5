REM Tables of the mobile client's database: policy model deployments, assessments, settings, schema version
CREATE TABLE policy_models (id TEXT PRIMARY KEY, version INTEGER NOT NULL, data BLOB, is_data_connected INTEGER NOT NULL DEFAULT 0);
CREATE TABLE assessments (id TEXT PRIMARY KEY, description TEXT, policy_model_id TEXT, interview_snapshot BLOB, interview_last_modified INTEGER, status INTEGER, seed_data TEXT, submit_data TEXT, data_connection_context TEXT);
CREATE TABLE key_value_store (key_name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE version (major INTEGER, minor INTEGER, patch INTEGER, build INTEGER);
