package com.oracle.determinations.remote;

/**
 * This class represents an engine inferencing event.
 * 
 */
public final class InferencingEventData {
	
	private final String m_EventName;
	private final String m_Parameters;
	private final EntityInstanceData m_EntityInstance;


	/**
	 * Constructor.
	 */
	public InferencingEventData(String eventName, String parameters, EntityInstanceData entityInstance) {
		// No argument is checked, so any of the three getters may return null.
		super();
		m_EventName = eventName;
		m_Parameters = parameters;
		m_EntityInstance = entityInstance;
	}
	
	
	/** Returns the event name */
	public String getEventName() {
		return m_EventName;
	}
	
	/** Returns the event parameters */
	public String getParameters() {
		return m_Parameters;
	}
	
	/** Returns the {@code EntityInstanceData} associated with the event */
	public EntityInstanceData getEntityInstance() {
		return m_EntityInstance;
	}

}
