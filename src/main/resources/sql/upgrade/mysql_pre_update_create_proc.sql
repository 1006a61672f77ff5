-- Helper used by the upgrade scripts: adds a column to a table of the current database unless
-- it is there already.
DROP PROCEDURE IF EXISTS opa_add_column;
DELIMITER $$
CREATE PROCEDURE opa_add_column(IN p_table VARCHAR(64), IN p_column VARCHAR(64), IN p_definition VARCHAR(1024))
BEGIN
  IF NOT EXISTS (SELECT 1 FROM information_schema.COLUMNS
                 WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = p_table AND COLUMN_NAME = p_column) THEN
    SET @opa_sql = CONCAT('ALTER TABLE ', p_table, ' ADD COLUMN ', p_column, ' ', p_definition);
    PREPARE opa_stmt FROM @opa_sql;
    EXECUTE opa_stmt;
    DEALLOCATE PREPARE opa_stmt;
  END IF;
END$$
DELIMITER ;
