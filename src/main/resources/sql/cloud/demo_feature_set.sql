-- Demo hubs: every feature on.
UPDATE CONFIG_PROPERTY SET config_property_int_value = 1 WHERE config_property_name IN ('feature_gse_operations_enabled', 'feature_offer_anon_assess', 'feature_web_rules_enabled', 'feature_auto_data_maintenance');
