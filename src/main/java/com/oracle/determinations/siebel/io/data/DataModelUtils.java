/*
 * Derives OPA entity names, attribute names, parent names and data types from Siebel repository
 * integration components and their fields, using blank-safe fallbacks wherever the mapping leaves
 * an OPA name unset. getEntityName is the base of the others: attribute names are prefixed with
 * it, parent names reuse it, and both uniqueness checks compare the names it and getAttributeName
 * produce. Output attribute names fall back to the input attribute name. The class also selects a
 * component's identifying field and walks up a tree of data object instances to find an ancestor
 * of a given type.
 */
package com.oracle.determinations.siebel.io.data;

import com.oracle.determinations.siebel.io.metamodel.RepositoryDataType;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIC;
import com.oracle.determinations.siebel.io.metamodel.RepositoryICField;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DataModelUtils {

	public static final String ROOT_CONTAINER_TYPE = "global";

	private DataModelUtils() {
		/* prevent instance creation */
	}

	/**
	 * Uses the mapped OPA attribute after trimming, so a whitespace-only mapping counts as unset;
	 * otherwise builds the name from the field's XML tag, prefixed by the entity name and an
	 * underscore unless the entity is the global root. For example, tag "Status" in an entity
	 * named "account" gives "account_Status", while in the global entity it gives "Status".
	 */
	public static String getAttributeName(final RepositoryIC reposIC, final RepositoryICField reposField) {
		String attribute = reposField.getOPAAttribute();
		if (attribute != null) {
			attribute = attribute.trim();
		}
		if (attribute == null || attribute.length() == 0) {
			final String attrPart = reposField.getXmlTag();
			final String entPart = getEntityName(reposIC);
			if (ROOT_CONTAINER_TYPE.equals(entPart)) {
				attribute = attrPart;
			} else {
				attribute = entPart + '_' + attrPart;
			}
		}
		return attribute;
	}

	/**
	 * A trimmed, non-blank output override wins; otherwise the result is exactly what
	 * getAttributeName returns.
	 */
	public static String getOutputAttributeName(final RepositoryIC reposIC, final RepositoryICField reposField) {
		String attribute = reposField.getOPAAttributeOut();
		if (attribute != null) {
			attribute = attribute.trim();
		}
		if (attribute == null || attribute.length() == 0) {
			attribute = getAttributeName(reposIC, reposField);
		}
		return attribute;
	}

	/**
	 * A component with no mapped entity and no parent becomes the global root; a child component
	 * takes its XML tag in lower case, so tag "Contact" yields "contact".
	 */
	public static String getEntityName(final RepositoryIC reposIC) {
		String entity = reposIC.getOPAEntity();
		if (entity != null) {
			entity = entity.trim();
		}
		if (entity == null || entity.length() == 0) {
			if (reposIC.getParentComponent() == null) {
				entity = ROOT_CONTAINER_TYPE;
			} else {
				entity = reposIC.getXmlTag().toLowerCase();
			}
		}
		return entity;
	}

	/**
	 * The global entity has no parent and gets an empty string. A mapped OPA parent is returned as
	 * is, untrimmed, and only null triggers the fallback to the parent component's entity name, or
	 * to global when there is no parent component.
	 */
	public static String getParentEntityName(final RepositoryIC reposIC) {
		final String entityName = getEntityName(reposIC);
		if (ROOT_CONTAINER_TYPE.equals(entityName)) {
			return "";
		}
		String parentName = reposIC.getOPAParent();
		if (parentName == null) {
			final RepositoryIC parentIC = reposIC.getParentComponent();
			if (parentIC == null) {
				parentName = ROOT_CONTAINER_TYPE;
			} else {
				parentName = getEntityName(parentIC);
			}
		}
		return parentName;
	}

	/**
	 * Names are checked across all components together, so two components whose tags differ only
	 * in case, such as "Contact" and "CONTACT", both become "contact" and fail; the exception
	 * message is the duplicated name.
	 */
	public static void verifyUniqueEntityNames(final RepositoryIO reposIO) {
		final Set entityNames = new HashSet();
		for (final Object o : reposIO.getRepositoryComponents()) {
			final RepositoryIC component = (RepositoryIC) o;
			final String name = getEntityName(component);
			if (entityNames.contains(name)) {
				throw new IllegalStateException(name);
			}
			entityNames.add(name);
		}
	}

	/**
	 * The name set is rebuilt for each component, so the same attribute name may appear in
	 * different components but not twice within one.
	 */
	public static void verifyUniqueAttributeName(final RepositoryIO reposIO) {
		for (final Object o : reposIO.getRepositoryComponents()) {
			final RepositoryIC component = (RepositoryIC) o;
			final Set attrNames = new HashSet();
			for (final Object o2 : component.getFields()) {
				final RepositoryICField field = (RepositoryICField) o2;
				final String name = getAttributeName(component, field);
				if (attrNames.contains(name)) {
					throw new IllegalStateException(name);
				}
				attrNames.add(name);
			}
		}
	}

	/**
	 * Any type not listed here, including null, maps to Text; INTEGER and NUMBER both become
	 * Number, and DATETIME and UTCDATETIME both become DateTime.
	 */
	public static String getOPADataType(final RepositoryDataType type) {
		String dType = "Text";

		if (type == RepositoryDataType.BOOL) {
			dType = "Boolean";
		} else if (type == RepositoryDataType.CURRENCY) {
			dType = "Currency";
		} else if (type == RepositoryDataType.DATE) {
			dType = "Date";
		} else if (type == RepositoryDataType.DATETIME) {
			dType = "DateTime";
		} else if (type == RepositoryDataType.INTEGER) {
			dType = "Number";
		} else if (type == RepositoryDataType.NUMBER) {
			dType = "Number";
		} else if (type == RepositoryDataType.TIME) {
			dType = "TimeOfDay";
		} else if (type == RepositoryDataType.UTCDATETIME) {
			dType = "DateTime";
		}

		return dType;
	}

	/**
	 * A field flagged as the OPA primary key takes precedence, and a later flagged field replaces
	 * an earlier one; without any flag, the first field named exactly "Id" is used, and the result
	 * is null if neither exists.
	 */
	public static RepositoryICField getIdentifyingAttribute(final RepositoryIC reposIC) {
		RepositoryICField primaryField = null;

		final List fieldList = reposIC.getFields();
		for (final Object objField : fieldList) {
			final RepositoryICField field = (RepositoryICField) objField;
			if (field.isOPAPrimaryKey()) {
				primaryField = field;
				continue;
			}
			if (primaryField == null && "Id".equals(field.getName())) {
				primaryField = field;
			}
		}

		return primaryField;
	}

	/**
	 * The starting instance itself is tested first, then each parent in turn; the walk returns
	 * null once it reaches the root container, since the root is never tested against the type.
	 */
	public static DataObjectInstance findAncestorByType(DataObjectInstance curr, final String type) {
		while (curr != null) {
			if (type.equals(curr.getInstanceType())) {
				return curr;
			}
			final DataObjectContainer parent = curr.getParent();
			if (parent.isRoot()) {
				break;
			}
			// Every non-root parent is cast to an instance, so the walk relies on intermediate
			// containers being data object instances.
			curr = (DataObjectInstance) parent;
		}
		return null;
	}

}
