ALTER TABLE policy_models ADD COLUMN is_data_connected INTEGER NOT NULL DEFAULT 0;
ALTER TABLE assessments ADD COLUMN data_connection_context TEXT;
