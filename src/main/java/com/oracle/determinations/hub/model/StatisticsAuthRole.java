package com.oracle.determinations.hub.model;

public enum StatisticsAuthRole {

	ANONYMOUS   (0),
	AGENT       (1),
	CONTACT     (2),
	INTERNAL    (3),
	/** Stored for a session or screen whose role was never set. */
	UNKNOWN     (-1);
	
    final   int id;
	
	private StatisticsAuthRole (int id) {
		this.id = id;
	}
	
	public int getId () {
		return id;
	}
	
	/**
	 * Overloads the built-in valueOf(String) to look up a role by numeric id. An unknown id throws
	 * IllegalArgumentException.
	 */
	public static final StatisticsAuthRole valueOf (int id) {
		for (StatisticsAuthRole t : values())
			if (t.id == id)
				return t;
		throw new IllegalArgumentException ("Unknown statistics authorization role id: " + id);
	}

}
