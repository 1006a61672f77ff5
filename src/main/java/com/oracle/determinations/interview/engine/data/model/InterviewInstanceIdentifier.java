/*
 * Builds and parses string keys that name an entity instance by entity name plus instance name.
 * Plain instances keep their own name. Instances of inferred entities get a synthesized name that
 * embeds the identifying attribute value or relationship target along with the parent's key,
 * escaped by encode so the string constructor can split it back apart. Equality uses only the two
 * names, and findEntityInstance resolves parents and targets recursively against a live rule
 * session.
 */
package com.oracle.determinations.interview.engine.data.model;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.TimeZone;

/**
 * This class identifies an entity instance used by an Interview, either by instance name,
 * by identifying attribute value or by identifying relationship target.
 */
public final class InterviewInstanceIdentifier implements Serializable {

    /**
     * SpecialChars and EncodedChar are parallel tables: the character at index i is written as '*'
     * followed by EncodedChar[i], so both must keep the same length and order. '*' is itself in
     * the table so literal asterisks are escaped and decode cannot mistake them for escapes.
     */
    public static char[] SpecialChars = new char[]  {'@', '(', ')', '=', '/', '{', '}', '*'};
    public static String[] EncodedChar = new String[] {"064", "040", "041", "061", "047", "123", "125", "042"};

	/**
	 * Identifies the global entity instance.
	 */
	public static final InterviewInstanceIdentifier GLOBAL_IDENTIFIER = new InterviewInstanceIdentifier("global", "global");

	private static final long serialVersionUID = -971647409379118701L;

	/**
	 * Utility method for constructing instance names for entity instances that are identified by defining attribute.
	 */
	private static String makeInstName(Entity ent, Object definingAttrVal, InterviewInstanceIdentifier parentId) {

		// Values are rendered through their XML string form in the fixed GMT zone held by tz, the
		// same zone the parsing constructor reads with, so dates and times round-trip whatever the
		// default zone is.
		String strVal = AttributeValueXmlUtils.toXmlString(definingAttrVal, ent.getIdentifyingAttribute().getValueType(), tz);
		// A plainly named parent is escaped here and unescaped by fromString; a synthesized parent
		// name is left raw because its parts are already escaped and the parser recognizes it by
		// its prefix.
		String parentName = parentId.type == InstanceIdentifierType.InstanceName ? encode(parentId.getInstanceName()) : parentId.getInstanceName();

		// Yields @_@opa-id-attr(type)=value/parentEntity[parentName]; if the value's XML form is
		// a/b, the value part becomes a*047b, so the first '/' still marks where the parent
		// begins.
		return "@_@opa-id-attr(" + ent.getIdentifyingAttribute().getValueType() + ")=" +
				encode(strVal) + "/" + parentId.getEntityId() + '[' + parentName + ']';

	}

	/**
	 * Utility method for constructing instance names for entity instances that are identified by defining relationship.
	 */
	private static String makeInstName(InterviewInstanceIdentifier assocInstId, InterviewInstanceIdentifier parentId) {

		// Plain target names are encoded, so braces inside them become escapes and cannot upset
		// the brace counting that finds the closing '}' when parsing.
		String assocName = assocInstId.type == InstanceIdentifierType.InstanceName ? encode(assocInstId.name) : assocInstId.name;
		String parentName = parentId.type == InstanceIdentifierType.InstanceName ? encode(parentId.getInstanceName()) : parentId.getInstanceName();

		return (new StringBuilder("@_@opa-rel-target={").append(assocInstId.getEntityId())
				.append('[')
				.append(assocName)
				.append(']')
				.append("}/")
				.append(parentId.getEntityId())
				.append('[')
				.append(parentName)
				.append(']')).toString();

	}

	/**
	 * Copies each character, replacing special ones with '*' plus their three-character code;
	 * "x=y" becomes "x*061y". Empty input gives an empty string.
	 */
	public static String encode(String val) {

        StringBuilder sb = new StringBuilder();
        for (char c : val.toCharArray()) {

            int idx = -1;
            for (int i = 0; i < SpecialChars.length; i++) {
                if (SpecialChars[i] == c) {
                    idx = i;
                    break;
                }
            }

            if (idx > -1) {
                sb.append('*').append(EncodedChar[idx]);
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

	private static String decode(String val) {

        StringBuilder sb = new StringBuilder();
        char[] chars = val.toCharArray();
        int i = 0;
        while (i < chars.length) {
            char c = chars[i++];
            // An escape is taken only when three characters follow the '*' (i already points past
            // it); a trailing '*' with fewer is copied as is, and an unknown code is kept
            // literally.
            if (c == '*' && i + 2 < chars.length) {

                String code = val.substring(i, i + 3);

                int idx = -1;
                for (int j = 0; j < EncodedChar.length; j++) {
                    if (EncodedChar[j].equals(code)) {
                        idx = j;
                        break;
                    }
                }

                if (idx > -1) {
                    sb.append(SpecialChars[idx]);
                } else {
                    sb.append('*').append(code);
                }

                i += 3;
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
	 * Parses an identifier of the form entityId[encodedName].
	 */
	private static InterviewInstanceIdentifier fromString(String str) {
        // Splits at the first '[' and drops the last character, which is taken to be ']'. Passing
        // isEncoded true decodes plain names, while synthesized names are parsed again by prefix,
        // so nested parents resolve recursively.
        String parentEnt = str.substring(0, str.indexOf('['));
        return new InterviewInstanceIdentifier(parentEnt,
                str.substring(parentEnt.length() + 1, str.length() - 1),
                true);
	}

	/**
	 * Declared after GLOBAL_IDENTIFIER, so it is still null while that constant is built; that
	 * construction takes the plain-name branch and never reads tz.
	 */
	private static final TimeZone tz = TimeZone.getTimeZone("GMT");
	private final String id;
	private final String name;
	//used for IdentifyingAttribute and IdentifyingRelationship
	private final InterviewInstanceIdentifier parent;
	//used for IdentifyingAttribute
	private final Object idAttrVal;
	//used for IdentifyingRelationship
	private final InterviewInstanceIdentifier idRelTarget;

	private final InstanceIdentifierType type;


	/**
	 * Recurses into the parent and, for relationship-identified entities, into the target, so the
	 * name encodes the whole chain up to a non-inferred instance.
	 */
	public InterviewInstanceIdentifier(EntityInstance inst) {
		Entity ent = inst.getEntity();
		id = ent.getName();
		if (ent.isInferred()) {
			if (ent.getIdentifyingRelationship() != null) {
				parent = new InterviewInstanceIdentifier(inst.getParent());
				idAttrVal = null;
				idRelTarget = new InterviewInstanceIdentifier(ent.getIdentifyingRelationship().getTarget(inst));
				type = InstanceIdentifierType.IdentifyingRelationship;
				name = makeInstName(idRelTarget, parent);
			} else {
				parent = new InterviewInstanceIdentifier(inst.getParent());
				idAttrVal = ent.getIdentifyingAttribute().getValue(inst);
				idRelTarget = null;
				type = InstanceIdentifierType.IdentifyingAttribute;
				name = makeInstName(ent, idAttrVal, parent);
			}
		} else {
			// The global instance always gets the name "global", independent of the instance's own
			// name.
			name = ent.isGlobal() ? "global" :inst.getName();
			idRelTarget = null;
			idAttrVal = null;
			parent = null;
			type = InstanceIdentifierType.InstanceName;
		}

	}

	public InterviewInstanceIdentifier(Entity ent, Object definingAttrVal, InterviewInstanceIdentifier parentId) {
		// Since isInferred is already required, this accepts only inferred entities with an
		// identifying attribute and no identifying relationship.
		if (ent.isInferred() && ent.getIdentifyingAttribute() != null && (!ent.isInferred() || ent.getIdentifyingRelationship() == null)) {
			parent = parentId;
			id = ent.getName();
			idAttrVal = definingAttrVal;
			type = InstanceIdentifierType.IdentifyingAttribute;
			idRelTarget = null;
			name = makeInstName(ent, definingAttrVal, parentId);
		} else {
			throw new IllegalArgumentException("The specified entity is not inferred and/or identified by defining attribute: " + ent.getName());
		}
	}

	public InterviewInstanceIdentifier(Entity ent, InterviewInstanceIdentifier assocInstId, InterviewInstanceIdentifier parentId) {
		if (ent.isInferred() && ent.getIdentifyingRelationship() != null) {
			parent = parentId;
			id = ent.getName();
			idRelTarget = assocInstId;
			type = InstanceIdentifierType.IdentifyingRelationship;
			idAttrVal = null;
			name = makeInstName(assocInstId, parentId);
		} else {
			throw new IllegalArgumentException("The specified entity is not inferred and/or identified by defining relationship: " + ent.getName());
		}
	}

	/**
	 * The name is treated as unescaped: a plain name is stored exactly as given, while a name with
	 * a synthesized prefix is parsed regardless.
	 */
	public InterviewInstanceIdentifier(String id, String name) {
		this(id, name, false);
	}

	private InterviewInstanceIdentifier(String id, String name, boolean isEncoded) {
		if (id == null || name == null) {
            throw new NullPointerException();
        }

        this.id = id;

        if (name.startsWith("@_@opa-id-attr(")) {
			this.name = name;
			this.type = InstanceIdentifierType.IdentifyingAttribute;
			idRelTarget = null;
			int idx = name.indexOf("(") + 1;
			// Reads the single character after '(' as the value-type byte.
			String strType = name.substring(idx, idx + 1);
			byte type = Byte.valueOf(strType);
			idx = name.indexOf('=', idx) + 1;
			// The value runs from after '=' to the first '/', which is unambiguous because any '/'
			// inside the value was escaped.
			final String strVal = decode(name.substring(idx,name.indexOf('/', idx)));
			idAttrVal = AttributeValueXmlUtils.fromXmlString(type, strVal, tz);
			parent = fromString(name.substring(name.indexOf('/', idx) + 1));
		}
		else if (name.startsWith("@_@opa-rel-target={")) {
			this.name = name;
			this.type = InstanceIdentifierType.IdentifyingRelationship;
			idAttrVal = null;
			int start = "@_@opa-rel-target={".length();
			// Depth starts at 1 for the prefix's '{'; nested target sections raise it, and the
			// loop stops on the '}' that brings it back to 0, leaving end on that brace.
			int brace = 1;
			int end = start;
			while (end < name.length()) {
				char c = name.charAt(end);
				if (c == '{') {
					brace++;
				} else if (c == '}') {
					brace--;
					if (brace == 0) {
						break;
					}
				}
				end++;
			}

			String targetIdStr = name.substring(start, end);
			idRelTarget = InterviewInstanceIdentifier.fromString(targetIdStr);
			start = name.indexOf('/', end) + 1;
			parent = fromString(name.substring(start));
		}
		else {
			// Only names arriving through fromString are decoded; names given to the public
			// constructor keep '*' sequences literally.
			this.name = isEncoded ? decode(name) : name;
			this.type = InstanceIdentifierType.InstanceName;
			idAttrVal = null;
			parent = null;
			idRelTarget = null;
		}

	}

	/**
	 * Resolves a deserialized global identifier to the shared instance.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Deserialization creates a new object, so one equal to the global identifier is swapped
		// for the shared constant.
		if (GLOBAL_IDENTIFIER.equals(this))
			return GLOBAL_IDENTIFIER;
		else
			return this;
	}
	public String getEntityId() {
		return id;
	}

	public String getInstanceName() {
		return name;
	}

	public Object getIdAttrVal() {
		return idAttrVal;
	}

	public InterviewInstanceIdentifier getIdRelTarget() {
		return idRelTarget;
	}

	public InterviewInstanceIdentifier getParent() {
		return parent;
	}

	public InstanceIdentifierType getType() {
		return type;
	}

	public EntityInstance findEntityInstance(InterviewSession iSession) {
		return findEntityInstance(iSession.getRuleSession(), iSession.getRuleSession().getRulebase());
	}

	/**
	 * Returns null rather than throwing when the entity is not in the rulebase, when a parent or
	 * target cannot be resolved, or when no child matches.
	 */
	public EntityInstance findEntityInstance(Session session, Rulebase rulebase) {
		Entity ent = rulebase.getEntity(id);
		if (ent == null) {
			return null;
		} else {

			switch (type) {
				case IdentifyingAttribute: {
					// The parent is resolved first, then its children of this entity are scanned
					// for an equal identifying attribute value; the first match wins.
					EntityInstance parentInst = parent.findEntityInstance(session, rulebase);
					if (parentInst == null) {
						return null;
					}
					for (EntityInstance child : parentInst.getChildren(ent)) {
						if (idAttrVal.equals(ent.getIdentifyingAttribute().getValue(child))) {
							return child;
						}
					}
					return null;
				}
				case IdentifyingRelationship: {
					EntityInstance parentInst = parent.findEntityInstance(session, rulebase);
					EntityInstance idTargetInst = idRelTarget.findEntityInstance(session, rulebase);
					if (parentInst == null || idTargetInst == null) {
						return null;
					}
					for (EntityInstance child : parentInst.getChildren(ent)) {
						// Uses ==, so only the very instance object resolved for the target counts
						// as a match.
						if (idTargetInst == ent.getIdentifyingRelationship().getTarget(child)) {
							return child;
						}
					}
					return null;
				}
				case InstanceName: {
					return ent.getEntityInstance(session, name);
				}
				default:
					return null;
			}
		}
	}

	public EntityInstance getEntityInstance(InterviewSession iSession) {
		EntityInstance inst = findEntityInstance(iSession);
		if (inst == null) {
			throw new InterviewEngineException("Entity instance does not exist: " + toString());
		}
		return inst;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InterviewInstanceIdentifier that = (InterviewInstanceIdentifier) o;

		// Only entity name and instance name are compared; for synthesized names the other fields
		// are encoded in the name, so identifiers of one instance are equal however they were
		// built.
		if (!id.equals(that.id)) return false;
		return name.equals(that.name);
	}

	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + name.hashCode();
		return result;
	}

	public boolean isGlobal() {
		return equals(GLOBAL_IDENTIFIER);
	}

	@Override
	public String toString() {
		return id + '[' + name + ']';
	}
}
