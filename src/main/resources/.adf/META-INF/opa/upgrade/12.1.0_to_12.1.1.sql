CREATE TABLE IF NOT EXISTS key_value_store (key_name TEXT PRIMARY KEY, value TEXT);
