/*
 * Describes a relationship owned by one HubTable: its source and target tables, its key fields and
 * whether it is direct. For a direct relationship the dotted name splits into a list name and a
 * list type name, and an indirect relationship yields null for both.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

/**
 *
 * Represents a Hub relationship
 */
public class HubRelationship extends HubObject {

	private String sourceTable;
	private String targetTable;
	private String primaryKeyField;
	private String foreignKeyField;
	private boolean isDirect;
	private HubTable tableOwner;

	public HubRelationship(HubTable table) {
		super();
		this.tableOwner = table;
	}

	public String getObjectListTypeName() {
		if (this.isDirect()) {
			// Splits at the first dot, so "A.B.C" gives "B.C"; a direct name without any dot is
			// returned whole.
			return this.getName().contains(".") ? this.getName().substring(this.getName().indexOf(".") + 1) : this.getName();
		} else {
			return null;
		}
	}

	public String getObjectListName() {
		// Needs both a direct relationship and a dot, so "A.B" gives "A" but a plain "A" gives
		// null, unlike getObjectListTypeName.
		if (this.isDirect() && this.getName().contains(".")) {
			return this.getName().substring(0, this.getName().indexOf("."));
		} else {
			return null;
		}
	}

	/**
	 * The object type name is simply the target table name.
	 */
	public String getObjectTypeName() {
		return this.getTargetTable();
	}

	public String getSourceTable() {
		return sourceTable;
	}

	public void setSourceTable(String sourceTable) {
		this.sourceTable = sourceTable;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	public String getPrimaryKeyField() {
		return primaryKeyField;
	}

	public void setPrimaryKeyField(String primaryKeyAttribute) {
		this.primaryKeyField = primaryKeyAttribute;
	}

	public String getForeignKeyField() {
		return foreignKeyField;
	}

	public void setForeignKeyField(String foreignKeyAttribute) {
		this.foreignKeyField = foreignKeyAttribute;
	}

	/** The table to which this relationship is a member
	 *
	 * @return HubTable
	 */
	public HubTable getTable() {
		return this.tableOwner;
	}

	public boolean isDirect() {
		return isDirect;
	}

	public void setDirect(boolean direct) {
		isDirect = direct;
	}

}
