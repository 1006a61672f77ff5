/*
 * Builds short debug strings for the three model interfaces, reading only their getters, so every
 * implementation formats the same way. For example, a rule model named Identity gives "RuleModel {
 * name = 'Identity' }".
 */
package com.oracle.determinations.siebel.io.rulemodel;

/**
 * 
 * String representations for {@link RuleModel Model} classes.
 */
public final class StringModelUtils {

	/**
	 * The private constructor means the class is only used through its static methods.
	 */
	private StringModelUtils(){
	}

	public static String toString(RuleModel ruleModel){
		StringBuffer sb = new StringBuffer();
		sb.append("RuleModel {");
		sb.append(" name = '").append(ruleModel.getName());
		sb.append("' }");
		return sb.toString();
	}
	
	public static String toString(EntityModel entityModel){
		StringBuffer sb = new StringBuffer();
		sb.append("EntityModel {");
		// Entity strings carry only the name; the inferred flag is not included.
		sb.append(" name = '").append(entityModel.getName());
		sb.append("' }");
		return sb.toString();
	}
	
	public static String toString(AttributeModel attributeModel){
		StringBuffer sb = new StringBuffer();
		sb.append("AttributeModel {");
		// The trailing ", " plus the leading space of the next append leave two spaces, e.g.
		// "AttributeModel { name = 'age',  inferred = false }".
		sb.append(" name = '").append(attributeModel.getName()).append("', ");
		sb.append(" inferred = ").append(attributeModel.isInferred());
		sb.append(" }");
		return sb.toString();
	}
}
