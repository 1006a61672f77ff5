package com.oracle.determinations.batch;

import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.dataset.provider.InstanceBindingItem;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.analytics.Coverage;
import com.oracle.determinations.engine.analytics.CoverageSet;
import com.oracle.determinations.engine.analytics.EntityAttributeName;
import com.oracle.determinations.engine.analytics.SessionCoverage;
import com.oracle.determinations.util.BinaryInputStream;
import com.oracle.determinations.util.BinaryOutputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * Calculates and maintains goal coverage statistics.
 */
public class BatchCoverage {

	/**
	 * Hashtable of attributes gathered for goals identified by their
	 * fully-qualified goal name.
	 */
	private Hashtable<EntityAttributeName, Coverage> goals = new Hashtable<EntityAttributeName, Coverage>();


	/**
	 * Creates a new BatchCoverage object.
	 */
	public BatchCoverage() {
		// Nothing to do
	}


	/**
	 * Adds coverage information from the given case.
	 *
	 * @param		c
	 *				A Case object from which coverage information
	 *				will be taken.
	 */
	public void addCoverage(Case c) {
		// For each bound table that has bindings, adds one single-goal SessionCoverage per output
		// attribute of the table's own entity. Tables whose bindings are null are skipped.
		Session session = c.getSession();
		Rulebase rb = session.getRulebase();
		for (DataTable table : c.boundTables()) {
			List<InstanceBindingItem> bindings = c.getBindings(table);
			if (bindings == null) {
				continue;
			}
			Entity rbent = rb.getEntity(table.getEntityName());
			for (DataMappingAttribute attr : table.getOutputDataMappingAttributes()) {
				if (!attr.getTargetEntity().equals(table.getEntityName())) {
					// Only consider attributes of the table's own entity
					continue;
				}
				Attribute rbattr = rbent.getAttribute(attr.getTargetAttr());
				// The key is the pair of entity name and target attribute, so the same pair seen
				// in later cases adds to one Coverage.
				EntityAttributeName goalName = new EntityAttributeName(table.getEntityName(), attr.getTargetAttr());
				Coverage goalCoverage = goals.get(goalName);
				if (goalCoverage == null) {
					goalCoverage = new Coverage();
					goals.put(goalName, goalCoverage);
				}
				// Each SessionCoverage gets exactly one goal here, which matches the single-goal
				// filter in mergeFrom.
				SessionCoverage sessionGoalCoverage = new SessionCoverage(session);
				sessionGoalCoverage.addGoal(rbattr);
				goalCoverage.addSession(sessionGoalCoverage);
			}
		}
	}


	/**
	 * Converts this BatchCoverage instance to a CoverageSet instance.
	 *
	 * @return		A CoverageSet object containing the collected goal
	 *				coverage.
	 */
	public CoverageSet toCoverageSet() {
		CoverageSet coverageSet = new CoverageSet();
		// Hashtable iteration order is unspecified, so the CoverageSet order can differ between
		// runs.
		for (Object goalCoverageObj : goals.values()) {
			coverageSet.add((Coverage)goalCoverageObj);
		}
		return coverageSet;
	}


	/**
	 * Writes the current coverage information to the given file. If the file
	 * already exists, it will be overwritten.
	 *
	 * @param		filepath
	 *				The path of the output file.
	 *
	 * @throws		IOException
	 *				if an output exception occurs.
	 */
	public void write(String filepath)
		throws IOException {
		// Opening the stream is outside the try, so a failed open leaves nothing to close. Once it
		// is open, it is closed even if the write fails.
		BinaryOutputStream coverageStream = new BinaryOutputStream(new FileOutputStream(filepath));
		try {
			toCoverageSet().write(coverageStream);
		} finally {
			coverageStream.close();
		}
	}


	/**
	 * Merges coverage information found in the specified file into this
	 * coverage object.
	 *
	 * @param		filepath
	 *				The path of the input file containing coverage
	 *				information.
	 *
	 * @throws		IOException
	 *				if an input exception occurs.
	 */
	public void mergeFrom(String filepath)
		throws IOException {
		BinaryInputStream coverageStream = new BinaryInputStream(new FileInputStream(filepath));
		CoverageSet coverageSet;
		try {
			// If the read throws, the stream is still closed and goals is left unchanged.
			coverageSet = CoverageSet.read(coverageStream);
		} finally {
			coverageStream.close();
		}
		// Entries with zero or several goals are dropped.
		for (Coverage goalCoverage : coverageSet.toArray()) {
			if (goalCoverage.getGoals().size() != 1) {
				// Only single-goal coverage is merged
				continue;
			}
			// A goal of any other type fails here with a ClassCastException.
			EntityAttributeName goalName = (EntityAttributeName)goalCoverage.getGoals().toArray()[0];
			Coverage existingGoalCoverage = goals.get(goalName);
			if (existingGoalCoverage == null) {
				// The Coverage object as read is stored, not a copy.
				goals.put(goalName, goalCoverage);
			} else {
				// The merged result replaces the existing entry.
				Coverage mergedCoverage = Coverage.merge(new Coverage[] {existingGoalCoverage, goalCoverage});
				goals.put(goalName, mergedCoverage);
			}
		}
	}
}
