/*
 * Loads rows from mapped data tables into rule engine entity instances and follows containment
 * relationships downward. loadContainedInstances takes parallel lists of source rows, instances
 * and cases. For each containment relationship it fetches the target rows in one look-up, creates
 * a child instance for each unbound matching row, and fills that instance through
 * bindAndloadAttributes. It then recurses into the child table with the new lists. Non-containment
 * relationships are handed to the late loader with the same lists.
 */
package com.oracle.determinations.batch.dataset.provider;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.Parameter;
import com.oracle.determinations.batch.dataset.ParameterSet;
import com.oracle.determinations.batch.event.CaseEvent;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.util.EngineUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetBinder {

	private static final Logger LOGGER = LogManager.getLogger(SetBinder.class);

	private final MetaData metaData;
	private final ParameterSet parameterSet;
	private final Rulebase rulebase;

	public SetBinder(MetaData metaData, ParameterSet parameterSet, Rulebase rulebase) {
		super();
		this.metaData = metaData;
		this.parameterSet = parameterSet;
		this.rulebase = rulebase;
	}
	
	/**
	 * Binds the row to the instance in the case first, even when the instance is null. Attribute
	 * values are set only when the row carries no error message and the instance exists.
	 */
	public void bindAndloadAttributes(String entityName, EntityInstance entityInstance, DataTable table, DataRow row, Case binding) {
		
		if(LOGGER.isDebugEnabled())		
			LOGGER.debug("Attempting to bind and load attributes: entityName=" + entityName + ", table=" + table.getSource() + ", row=" + row.buildRowKey());
			
        binding.bind(entityInstance, row);
        
        if (!row.hasErrorMessage()) {
                        
            for (DataMappingAttribute mapattr : table.getDataMappingAttributes()) {
                
                if (!mapattr.getTargetEntity().equals(entityName)
                    || entityInstance == null) {
                        continue;
                }
                
                Object value = row.getField(mapattr.getSourceColumn());

				Entity entity = rulebase.getEntity(entityName);
				
                try {
                    Attribute attr = entity.getAttribute(mapattr.getTargetAttr());
                    attr.setValue(entityInstance, value);
                    
    				if(LOGGER.isDebugEnabled())		
    					LOGGER.debug("Bound field [" + mapattr.getSourceTable() + '.' + mapattr.getSourceField() + "] to attribute [" + mapattr.getTargetEntity() + '.' + mapattr.getTargetAttr() + "], value=" + value);

                } catch(ValidationException e) {
                                
                        CaseEvent event = new CaseEvent("error", "Error setting attribute '" + mapattr.getTargetEntity() + '.' + mapattr.getTargetAttr() + "' to value '" + value + "': " + e.getMessage());
                        binding.addErrorEvent(event);
                        // Leaves the loop, so mapped attributes after the failing one stay unset.
                        // The entity's parameters below are still applied.
                        break;
                }
            }
            
            // Parameters are applied after the row's columns, so a parameter for an attribute that
            // is also mapped from a column overwrites the column value.
            Collection<Parameter> parameters = parameterSet.getParameters(entityName);
            
            if(parameters!=null && entityInstance!=null) {
            	for(Parameter parameter: parameters) {
            		Entity entity = rulebase.getEntity(entityName);
            		Attribute attribute = entity.getAttribute(parameter.getAttribute());
            		attribute.setValue(entityInstance, parameter.getValue());
            		
            		if(LOGGER.isDebugEnabled())		
    					LOGGER.debug("Bound attribute [" + parameter.getEntity() + '.' + parameter.getAttribute() + "] to parameter, value=" + parameter.getValue());
            	}
            }
            
        } else {
                
            // A row that already carries an error is only reported as an error event on the case;
            // none of its values are loaded.
            CaseEvent event = new CaseEvent("error", row.getErrorMessage());
            binding.addErrorEvent(event);
        }
	}

	/**
	 * Duplicates collapse, so two source rows that share a key give one look-up value.
	 */
	private static final Set<Object> getFieldValues(List<DataRow> dataRows, String fieldName) {
        
        Set<Object> values = new HashSet<Object>();
        for (DataRow nextRow : dataRows) {
			values.add(nextRow.getField(fieldName));
        }
        
        return values;
	}
	
	/**
	 * sourceInstanceList, sourceRowList and existingBindings are read by the same index, so entry
	 * i of each must belong together. The instance and case lists must be at least as long as the
	 * row list. A null instance still has its target rows bound, but gets no child instances.
	 */
	public void loadContainedInstances(DataInterface dataInterface, String sourceEntityName, List<EntityInstance> sourceInstanceList, DataTable sourceTable, List<DataRow> sourceRowList, List<Case> existingBindings, BatchLoader lateLoader) {
		
		if(LOGGER.isDebugEnabled())		
			LOGGER.debug("Loading instances: sourceEntityName=" + sourceEntityName + ", sourceTable=" + sourceTable.getSource() + ", #instances=" + sourceInstanceList.size() + ", #rows=" + sourceRowList.size() + ", #relationships=" + sourceTable.getDataMappingRelationships().size());
		
		for (DataMappingRelationship mapreln : sourceTable.getDataMappingRelationships()) {
			
			if (!mapreln.getSourceEntity().equals(sourceEntityName))
				continue;
	
			if(mapreln.isContainment()) {
			
	    		String targetEntityName = mapreln.getTargetEntity();
	
				DataTable targetTable = metaData.getTableBySource(mapreln.getTargetTable());
				// Output-only target tables are not read, and containment is not marked complete
				// for them.
				if (targetTable.isOutputOnly()) {
					continue;
				}
	
				if(LOGGER.isDebugEnabled())		
					LOGGER.debug("Containment relationship found. Fetching target rows: reln=" + mapreln.getName() + ", sourceTable=" + mapreln.getSourceTable() + ", targetTable=" + targetTable.getSource() + ", targetEntity=" + targetEntityName);

				// One look-up serves every source row at once; for example, source keys 1 and 2
				// query the target key against {1, 2}. The result is split per source row below.
				Set<Object> sourceKeyValues = SetBinder.getFieldValues(sourceRowList, mapreln.getSourceKey());
				List<DataRow> allTargetRowList = dataInterface.lookupMultiRows(targetTable, mapreln.getTargetKey(), sourceKeyValues);
			    
				List<DataRow> newTargetRows = new ArrayList<DataRow>();
				List<EntityInstance> newTargetInstances = new ArrayList<EntityInstance>();
				List<Case> newTargetBindings = new ArrayList<Case>();
	
				for (int idx = 0; idx < sourceRowList.size(); idx++) {
					Case binding;
	
					binding = existingBindings.get(idx);
	
					DataRow sourceRow = sourceRowList.get(idx);
					Object sourceKey = sourceRow.getField(mapreln.getSourceKey());
					
					for(DataRow targetRow : allTargetRowList) {
	
						if (!sourceKey.equals(targetRow.getField(mapreln.getTargetKey()))) {
							// skip 
							continue;
						}
				
						// A target row already bound in this case is skipped, so reaching the same
						// row twice creates only one instance.
						if (null == binding.lookupBinding(targetTable, targetRow)) {
							
							if(LOGGER.isDebugEnabled())		
								LOGGER.debug("Loading target row: sourceEntity=" + sourceEntityName + ", targetEntity=" + mapreln.getTargetEntity() + ", targetKey=" + targetRow.buildRowKey());
							
							EntityInstance inst = sourceInstanceList.get(idx);
							Entity targetEntity = rulebase.getEntity(targetEntityName);
							EntityInstance targetInstance = null;
							
				            try {
								// The child is created inside the containing instance and keyed by
								// the target row key. With no containing instance, or when
								// creation throws IllegalArgumentException, the child stays null,
								// but the row is still bound and collected.
								if (inst != null)
									targetInstance = EngineUtil.createEntityInstance(inst.getSession(), targetEntity, inst, targetRow.buildRowKey());
				            } catch (IllegalArgumentException iae) {
				                LOGGER.warn("Cannot create entity instance ["+targetEntity.getName()+"] with key '"+targetRow.buildRowKey()+"' in containing entity ["+inst.getEntity().getName()+"]: "+iae.getMessage());
				            }

							bindAndloadAttributes(targetEntityName, targetInstance, targetTable, targetRow, binding);
	
							// The three new lists grow together to keep the index pairing for the
							// recursive call. For example, source keys [1, 2] and target keys 1,
							// 1, 2 give three entries, and the first two carry the first source
							// row's case.
							newTargetRows.add(targetRow);
							newTargetInstances.add(targetInstance);
							newTargetBindings.add(binding);
						}				
					}
				}
			    
				// now nested relationships
				loadContainedInstances(dataInterface, targetEntityName, newTargetInstances, targetTable, 
						newTargetRows, newTargetBindings, lateLoader);
				
				// mark containment as complete
				Entity targetEntity = rulebase.getEntity(targetEntityName);
				// Every non-null source instance is marked, even one with no matching target rows.
				// Inferred target entities are never marked.
				for(EntityInstance insta: sourceInstanceList) {	
					if (insta != null && !targetEntity.isInferred()) {
						insta.markContainmentComplete(true, targetEntity);
					}
				}
	
			} else {
				
				if(LOGGER.isDebugEnabled())		
					LOGGER.debug("Non-containment relationship found. Deferring to late loader: reln=" + mapreln.getName() + ", sourceTable=" + mapreln.getSourceTable());
					
				// The late loader receives the full source lists unchanged; no target rows are
				// fetched here.
				lateLoader.addRelationshipInstance(mapreln, sourceRowList, sourceInstanceList, existingBindings);
			}
		}		
	
		return;
	}

	public MetaData getSet() {
		return metaData;
	}

	public Rulebase getRulebase() {
		return rulebase;
	}
}
