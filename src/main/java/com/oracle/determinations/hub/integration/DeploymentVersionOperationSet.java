package com.oracle.determinations.hub.integration;

import com.oracle.determinations.connector.core.integration.mapping.OperationMapping;
import com.oracle.determinations.connector.core.integration.mapping.OperationModel;
import com.oracle.determinations.connector.core.integration.mapping.OperationParser;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.OperationState;
import com.oracle.determinations.hub.model.OperationType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The temporary, internal definition of a set of operation information that applies to a specific deployment version.
 */
public class DeploymentVersionOperationSet {

	/**
	 * Class logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger(DeploymentVersionOperationSet.class);

	/**
	 * The template used to generate operation names.
	 */
	private static final String GENERATED_NAME_TEMPLATE = "%s %s v%d";

	/**
	 * The list of new operations.
	 */
	private final List<Operation> newOps;

	/**
	 * The list of retained operation IDs.
	 */
	private final List<Integer> retainedOps;

	/**
	 * The list of retired operation IDs.
	 */
	private final List<Integer> retiredOps;

	/**
	 * Creates a new DeploymentVersionOperationSet object.
	 */
	private DeploymentVersionOperationSet(){
		this.newOps = new ArrayList<Operation>();
		this.retainedOps = new ArrayList<Integer>();
		this.retiredOps = new ArrayList<Integer>();
	}


	/*
	 * Adds a new Operation to the set of new Operations.
	 */
	private void addNewOperation(Operation operation){
		this.newOps.add(operation);
	}

	/*
	 * Adds an existing Operation to the set of Operations that are being
	 * retained for the new version.
	 */
	private void addRetainedOperation(Operation operation){
		this.retainedOps.add(operation.getId());
	}

	/*
	 * Adds an existing Operation to the list of Operations that are
	 * superseded by a new version of the Operation.
	 */
	private void addRetiredOperation(Operation operation){
		this.retiredOps.add(operation.getId());
	}

	/**
	 * Returns TRUE if there are new Operations that need to be created to support
	 * the incoming operation set.
	 *
	 * @return TRUE if there are new Operations.
	 */
	public boolean hasNewOperations(){
		return !this.newOps.isEmpty();
	}

	/**
	 * Returns the set of new Operations to be created.
	 *
	 * @return A list of Operation objects.
	 */
	public List<Operation> getNewOperations(){
		// Returns the internal list, so changes made by the caller change this set.
		return this.newOps;
	}


	/**
	 * Returns TRUE if there are Operations from the existing set that are being
	 * retained for the new version.
	 *
	 * @return TRUE if there are retained Operations.
	 */
	public boolean hasRetainedOperations(){
		return !this.retainedOps.isEmpty();
	}

	/**
	 * Returns the set of Operation IDs being retained for the new version.
	 *
	 * @return A list of operation IDs.
	 */
	public List<Integer> getRetainedOperationIds(){
		return this.retainedOps;
	}

	/**
	 * Returns TRUE if there are existing Operations that are superseded by
	 * new versions because their operation model has changed.
	 *
	 * @return TRUE if there are retired operations.
	 */
	public boolean hasRetiredOperations(){
		return !this.retiredOps.isEmpty();
	}

	/**
	 * Returns a list of IDs of retired Operations - that is, those that are no longer fulfilling a need.
	 *
	 * @return A list of Operation IDs.
	 */
	public List<Integer> getRetiredOperationIds(){
		return this.retiredOps;
	}

	/**
	 * Creates a map of the given Operations keyed by their type.
	 *
	 * @param operationList The Operations to map.
	 * @return The Operations keyed by {@link OperationType}.
	 */
	private static final Map<OperationType, Operation> createOperationMap(final List<Operation> operationList){

		final Map<OperationType, Operation> operationMap = new HashMap<OperationType, Operation>();

		for (final Operation operation : operationList){
			// If two existing operations share a type, the later one in the list wins and is the
			// only one compared.
			operationMap.put(operation.getType(), operation);
		}

		return operationMap;

	}

	/**
	 * Generates the name of an {@link Operation}.
	 *
	 * @param prefix The prefix of the operation name.
	 * @param operationType The type of {@link Operation} being generated.
	 * @param version The version of the {@link Operation}.
	 * @return The name of the {@link Operation} to be generated.
	 */
	public static final String generateOperationName(final String prefix, final OperationType operationType, final int version){
		// For example, prefix "Sales", a type whose name() is LOAD and version 3 give "Sales LOAD
		// v3".
		return String.format(DeploymentVersionOperationSet.GENERATED_NAME_TEMPLATE, prefix, operationType.name(), version);
	}

	/**
	 * Creates a new DeploymentVersionOperationSet object.
	 *
	 * @param operationNamePrefix The prefix for generated operation names.
	 * @param existingOperations The existing Operations.
	 * @param compiledRulebase The compiled rulebase to load the incoming operation mapping from.
	 * @return A DeploymentVersionOperationSet object.
	 */
	public static final DeploymentVersionOperationSet load(final String operationNamePrefix, final List<Operation> existingOperations, final ByteBuffer compiledRulebase){

		return DeploymentVersionOperationSet.load(operationNamePrefix, existingOperations, OperationMapping.load(compiledRulebase));

	}

	/**
	 * Creates a new DeploymentVersionOperationSet object.
	 *
	 * @param operationNamePrefix The prefix for generated operation names.
	 * @param existingOperations The existing Operations.
	 * @param incomingOperationMapping The incoming operation mapping.
	 * @return A DeploymentVersionOperationSet object.
	 */
	public static final DeploymentVersionOperationSet load(final String operationNamePrefix, final List<Operation> existingOperations, final OperationMapping incomingOperationMapping){

		final DeploymentVersionOperationSet operationSet = new DeploymentVersionOperationSet();
		final Map<OperationType, Operation> existingOperationMap = DeploymentVersionOperationSet.createOperationMap(existingOperations);

 		// Existing operations whose type is not among the incoming mapping types end up in none of
 		// the three lists.
 		for (final MappingType mappingType : incomingOperationMapping.getMappingTypes()){

 			DeploymentVersionOperationSet.LOGGER.debug("Comparing incoming and existing operation models for mapping type: " + mappingType);

			final OperationType operationType = OperationType.fromMappingType(mappingType);
			final OperationModel incomingModel = incomingOperationMapping.getOperationModel(mappingType);
			final Operation existingOperation = existingOperationMap.get(operationType);

			if (existingOperation == null) {

				// A type with no existing operation always starts at version 1.
				final int version = 1;
				final String name = DeploymentVersionOperationSet.generateOperationName(operationNamePrefix, operationType, version);
				operationSet.addNewOperation(new Operation(name, operationType, OperationState.CURRENT, version, OperationParser.toJsonString(incomingModel)));
				DeploymentVersionOperationSet.LOGGER.debug("New operation created: " + name);
				continue;

			}

			final OperationModel existingModel = OperationParser.fromJsonString(existingOperation.getModel());
			// Only the public interface of the two models is compared. Any nonzero result counts
			// as a change.
			final Comparator<OperationModel> comparator = new OperationModelPublicInterfaceComparator();

			if (comparator.compare(incomingModel, existingModel) != 0) {

				// A changed model creates the next version and retires the old ID. For example,
				// existing v2 produces a new v3, and the v2 ID goes into retiredOps.
				final int version = existingOperation.getVersion() + 1;
				final String name = DeploymentVersionOperationSet.generateOperationName(operationNamePrefix, operationType, version);
				operationSet.addNewOperation(new Operation(name, operationType, OperationState.CURRENT, version, OperationParser.toJsonString(incomingModel)));
				operationSet.addRetiredOperation(existingOperation);
				DeploymentVersionOperationSet.LOGGER.debug("Updated operation created: " + name);

			}else {

				// An unchanged model keeps the existing operation ID, and no new operation is
				// created.
				operationSet.addRetainedOperation(existingOperation);
				DeploymentVersionOperationSet.LOGGER.debug("Existing operation retained: " + existingOperation.getName());

			}

		}

		return operationSet;

	}

}
