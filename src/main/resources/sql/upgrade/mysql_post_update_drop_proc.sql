-- Removes the helper of the upgrade scripts.
DROP PROCEDURE IF EXISTS opa_add_column;
