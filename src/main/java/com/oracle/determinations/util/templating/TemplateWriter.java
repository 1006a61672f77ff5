/*
 * Renders a parsed template by walking its operations in order: plain text is written out with
 * each "$" placeholder replaced by an evaluated value, and directives run macro calls, foreach
 * loops, if/elseif/else chains, macro definitions, nested template parsing and variable
 * assignment. Expressions go through a small hand-written evaluator: splitCondition breaks a
 * condition into an operator and two operands, evaluateOperation handles arithmetic and
 * parentheses, and evaluateValue resolves literals and "$" paths against the context by
 * reflection. All state lives in the shared TemplateContext. Loops and macro calls save the
 * entries they overwrite and restore them afterwards, and PARSE recurses into write with the same
 * context and writer.
 */
package com.oracle.determinations.util.templating;

import com.oracle.determinations.util.reflection.ClassWrapper;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
* Applies template data to a {@link Template} object.
*/
public class TemplateWriter {
	/**
	 * String operands are first resolved through evaluateValue. Arithmetic happens only when both
	 * sides are Integer or both are Double, so 2 + 2.5 yields null, as does any other operator.
	 * Integer division truncates, so 7 / 2 gives 3, and an Integer divisor of zero throws
	 * ArithmeticException.
	 */
	private static Object evaluateCalculation(Object leftValue, char operator, Object rightValue, TemplateContext context) {
		if (leftValue instanceof String) leftValue = evaluateValue(leftValue.toString(), context);
		if (rightValue instanceof String) rightValue = evaluateValue(rightValue.toString(), context);
		
		switch (operator) {
			case '*':
				if (leftValue instanceof Integer && rightValue instanceof Integer)
					return ((Integer)leftValue) * ((Integer)rightValue);
				else if (leftValue instanceof Double && rightValue instanceof Double)
					return ((Double)leftValue) * ((Double)rightValue);
				break;
				
			case '+':
				if (leftValue instanceof Integer && rightValue instanceof Integer)
					return ((Integer)leftValue) + ((Integer)rightValue);
				else if (leftValue instanceof Double && rightValue instanceof Double)
					return ((Double)leftValue) + ((Double)rightValue);
				break;
				
			case '-':
				if (leftValue instanceof Integer && rightValue instanceof Integer)
					return ((Integer)leftValue) - ((Integer)rightValue);
				else if (leftValue instanceof Double && rightValue instanceof Double)
					return ((Double)leftValue) - ((Double)rightValue);
				break;
				
			case '/':
				if (leftValue instanceof Integer && rightValue instanceof Integer)
					return ((Integer)leftValue) / ((Integer)rightValue);
				else if (leftValue instanceof Double && rightValue instanceof Double)
					return ((Double)leftValue) / ((Double)rightValue);
				break;
		}
		
		return null;
	}
	
	/**
	 * A split condition either recurses for a logical operator or compares two evaluated operands;
	 * text with no operator falls through to a truthiness test at the end.
	 */
	private static Boolean evaluateCondition(String expression, TemplateContext context) {
		TemplateCondition condition = splitCondition(expression);
		
		if (condition != null) {
			TemplateOperator conditionOperator = condition.getOperator();
			String leftExpression = condition.getLeftExpression();
			String rightExpression = condition.getRightExpression();
			
			// Each side is recursed on as raw text, and && and || short-circuit. Because
			// splitCondition splits at the first "&&", "a && b || c" becomes a AND (b || c).
			switch (conditionOperator) {
				case LOGIC_AND:
					return evaluateCondition(leftExpression, context)
							&& evaluateCondition(rightExpression, context);
				case LOGIC_NOT:
					return !evaluateCondition(leftExpression, context);
				case LOGIC_OR:
					return evaluateCondition(leftExpression, context)
							|| evaluateCondition(rightExpression, context);
			}
			
			Object leftValue = evaluateValue(leftExpression, context);
			Object rightValue = evaluateValue(rightExpression, context);
			
			// Nulls are settled before any comparison. Two nulls count as equal, so ==, >= and <=
			// give true and != gives false. One null makes == false and != true, and > and < are
			// false whenever either side is null.
			switch (conditionOperator) {
				case EQUAL:
				case GREATER_THAN_EQUAL:
				case LESS_THAN_EQUAL:
					if (leftValue == null && rightValue == null)
						return true;
					else if (leftValue == null || rightValue == null)
						return false;
					break;
				case GREATER_THAN:
				case LESS_THAN:
					if (leftValue == null || rightValue == null)
						return false;
					break;
				case NOT_EQUAL:
					if (leftValue == null && rightValue == null)
						return false;
					else if (leftValue == null || rightValue == null)
						return true;
					break;
			}
			
			// Both values are non-null here. When only one side is a String, the other is turned
			// into text so that equals compares like with like, making 5 == "5" true.
			if (leftValue instanceof String && !(rightValue instanceof String)) {
				rightValue = rightValue.toString();
			} else if (rightValue instanceof String && !(leftValue instanceof String)) {
				leftValue = leftValue.toString();
			}
		
			// Ordering operators parse the text of both sides as double, so "10" > 9 compares
			// numerically; text that is not a number throws NumberFormatException.
			switch (conditionOperator) {
				case EQUAL:
					return leftValue.equals(rightValue);
				case GREATER_THAN_EQUAL:
					return Double.parseDouble(leftValue.toString()) >= Double.parseDouble(rightValue.toString());
				case LESS_THAN_EQUAL:
					return Double.parseDouble(leftValue.toString()) <= Double.parseDouble(rightValue.toString());
				case GREATER_THAN:
					return Double.parseDouble(leftValue.toString()) > Double.parseDouble(rightValue.toString());
				case LESS_THAN:
					return Double.parseDouble(leftValue.toString()) < Double.parseDouble(rightValue.toString());
				case NOT_EQUAL:
					return !leftValue.equals(rightValue);
			}
		}
		
		// Truthiness without an operator: null is false, a Boolean gives its own value, and any
		// other value counts as true.
		Object expressionValue = evaluateValue(expression, context);
		if (expressionValue == null)
			return false;
		else if (expressionValue.getClass().equals(Boolean.class)) {
			Boolean bObject = (Boolean)expressionValue;
			return bObject.booleanValue();
		} else {
			return true;
		}
	}
	
	/**
	 * Scans left to right. A parenthesised group, evaluated recursively, becomes the left value.
	 * At the first operator, any text since the last group becomes the left value instead, and the
	 * whole remainder is evaluated recursively as the right value. There is no precedence and
	 * operators group to the right: "2 * 3 + 4" gives 2 * (3 + 4) = 14, and "10 - 2 - 3" gives 10
	 * - (2 - 3) = 11.
	 */
	private static Object evaluateOperation(String expression, TemplateContext context) {
		int lastIndex = 0;
		int end;
		Object leftValue = null;
		
		for (int index = 0; index < expression.length(); index++) {
			char c = expression.charAt(index);
			
			if (c == '(') {
				end = findSubExpression(expression, index);
				// The group is used only when it is matched and non-empty; for an unmatched "("
				// (end is -1) or "()", the character is skipped. lastIndex moves past the closing
				// ")" so the group text is not read again as left text.
				if (end > (index + 1)) {
					leftValue = evaluateOperation(expression.substring(index+1, end).trim(), context);
					lastIndex = (index = end) + 1;
				}
			} else if (c == '+' || c == '/' || c == '*' || c == '-') {
				if (index > lastIndex) {
					String leftText = expression.substring(lastIndex, index).trim();
					if (leftText.length() > 0)
						leftValue = evaluateValue(leftText, context);
				}
				
				Object rightValue = evaluateOperation(expression.substring(index+1).trim(), context);
				return evaluateCalculation(leftValue, c, rightValue, context);
			}
		}
		
		// No operator was found, so the result is the value of a lone group, or else the whole
		// text as a single value.
		return leftValue != null ? leftValue : evaluateValue(expression, context);
	}
	
	/**
	 * Arguments are evaluated first, depth first, and their values are handed to the expression's
	 * method lookup. No arguments give a null array rather than an empty one.
	 */
	private static Object evaluateMacro(TemplateMacro macro, TemplateContext context) {
		ArrayList<Object> argValues = new ArrayList<Object>();
		
		for (TemplateMacro arg : macro.getArguments())
			argValues.add(evaluateMacro(arg, context));
		
		Object[] args = argValues.isEmpty() ? null : argValues.toArray();
		return evaluateValue(macro.getExpression(), args, context);
	}
	
	private static Object evaluateValue(String expression, TemplateContext context) {
		return evaluateValue(expression, null, context);
	}
	
	private static Object evaluateValue(String expression, Object[] argumentValues, TemplateContext context) {
		Object value = null;
		
		// One outer pair of parentheses is stripped only when the text holds no other parenthesis,
		// so "(5)" becomes "5" but "(a(b))" is left whole.
		if (expression.startsWith("(") && expression.endsWith(")") && expression.indexOf("(", 1) < 0 && expression.lastIndexOf(")", expression.length()-2) < 0)
			expression = expression.substring(1, expression.length() - 1);
		
		// A quoted literal: each "${...}" placeholder inside it is replaced by its evaluated
		// value, with null written as empty text. String.replace swaps every occurrence of the
		// same placeholder at once.
		if (expression.length() > 1 && expression.startsWith("\"") && expression.endsWith("\"")) {
			String stringValue = expression.substring(1, expression.length()-1);
			
			int start, end;
			while ((start = stringValue.indexOf("${"))  > -1) {
				end = stringValue.indexOf("}", start);
				
				if (end > start) {
					String subExpression = stringValue.substring(start, end + 1);
					// The full placeholder, braces included, is passed on, so it reaches
					// evaluateValue's "${" branch, which strips them.
					Object subValue = evaluateOperation(subExpression, context);
					stringValue = stringValue.replace(subExpression, subValue == null ? "" : subValue.toString());
				} else {
					// unterminated placeholder, leave the rest as it is
					break;
				}
			}
			
			value = stringValue;
		} else if (expression.startsWith("$")) {
			// variable
			if (expression.startsWith("${") && expression.endsWith("}")) {
				// "${name}" and "$name" both reduce to name before the path is split.
				expression = expression.substring(2, expression.length()-1);
			} else {
				expression = expression.substring(1);
			}
			// The first part names a context entry, and a missing one yields null. Later parts
			// are, in order of checking, a method call ending in ")", "length" on an array, a
			// field, or else a getter "get" plus the title-cased name. A null along the way
			// gives null.
			String[] parts = StringUtils.split(expression, ".");
			
			for (int partIndex = 0; partIndex < parts.length; partIndex++) {
				String part = parts[partIndex];
				if (partIndex == 0) {
					if (context.containsKey(part)) {
						value = context.get(part);
					} else {
						return value;
					}
				} else if (value == null) {
					return null;
				} else {
					if (part.endsWith(")")) {
						// method
						value = evaluateValueForMethod(part, value, argumentValues);
					} else if (value instanceof Object[] && part.equals("length")) {
						// Returns at once, so any parts after "length" are ignored:
						// "$arr.length.x" gives the array length.
						return ((Object[])value).length;
					} else {
						ClassWrapper cw = new ClassWrapper(value);
						// A field with the part's name takes priority over a getter of the same
						// name.
						if (cw.hasField(part)) {
							value = cw.invokeField(value, part);
						} else {
							String methodName = "get" + StringUtils.toTitleCase(part);
							// The same argument values are offered to every method and getter
							// along the path, not only the last one.
							value = evaluateValueForMethod(methodName, value, argumentValues);
						}
					}
				}
			}
		} else if (expression.equals("true")) {
			value = true;
		} else if (expression.equals("false")) {
			value = false;
		} else if (expression.length() > 0 && Character.isDigit(expression.charAt(0)) && Character.isDigit(expression.charAt(expression.length()-1))) {
			value = expression.indexOf('.') > -1 ? (Object)Double.parseDouble(expression) : (Object)Integer.parseInt(expression);
		}
		
		return value;
	}
	
	/**
	 * Strips a trailing "()" and builds the parameter types from the runtime classes of the
	 * argument values. When no such method exists, the result is null, except that "size" on an
	 * array gives its length.
	 */
	private static Object evaluateValueForMethod(String methodName, Object value, Object[] argumentValues) {
		if (methodName.endsWith("()"))
			methodName = methodName.substring(0, methodName.length()-2);
		
		ClassWrapper cw = new ClassWrapper(value);
		
		Class[] types = null;
		if (argumentValues != null && argumentValues.length > 0) {
			types = new Class[argumentValues.length];
			int argIndex = 0;
			for (Object argValue : argumentValues)
				types[argIndex++] = argValue.getClass();
		}
		
		if (!cw.hasMethod(methodName, types)) {
			if (value instanceof Object[] && methodName.equals("size")) {
				value = ((Object[])value).length;
			} else {
				value = null;
			}
		} else {
			value = cw.invokeMethod(value, methodName, argumentValues);
		}
		
		return value;
	}
	
	/**
	 * Counts parentheses from index and returns the position of the ")" that brings the count back
	 * to zero, or -1 if it never does. From 0 in "(a(b))" it returns 5.
	 */
	private static int findSubExpression(String expression, int index) {
		int count = 0;
		char c;
		
		while (index < expression.length()) {
			c = expression.charAt(index);
			
			if (c == '(')
				count++;
			else if (c == ')') {
				if (--count == 0)
					return index; // end position found
			}
			
			index++;
		} // end while
		
		return -1; // end position not found
	}
	
	/**
	 * One outer pair of parentheses is removed only when the "(" at 0 is matched by the last
	 * character. Operators are then tried in a fixed order, each at its first occurrence: &&, ||,
	 * a leading !, >=, >, ==, <=, <, !=. The two-character forms come before > and < so that "x >=
	 * 3" splits as x and 3 rather than x and "= 3".
	 */
	private static TemplateCondition splitCondition(String expression) {
		if (expression.startsWith("(") && expression.endsWith(")") && findSubExpression(expression, 0) == expression.length() - 1)
			expression = expression.substring(1, expression.length() - 1).trim();
		
		int conditionIndex = expression.indexOf("&&");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 2, TemplateOperator.LOGIC_AND);
		
		conditionIndex = expression.indexOf("||");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 2, TemplateOperator.LOGIC_OR);
		
		// NOT keeps the whole rest as its left operand and leaves the right one empty; "!a == b"
		// therefore negates "a == b".
		if (expression.startsWith("!"))
			return new TemplateCondition(TemplateOperator.LOGIC_NOT, expression.substring(1).trim(), "");
		
		conditionIndex = expression.indexOf(">=");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 2, TemplateOperator.GREATER_THAN_EQUAL);
		
		conditionIndex = expression.indexOf(">");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 1, TemplateOperator.GREATER_THAN);
		
		conditionIndex = expression.indexOf("==");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 2, TemplateOperator.EQUAL);
		
		conditionIndex = expression.indexOf("<=");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 2, TemplateOperator.LESS_THAN_EQUAL);
		
		conditionIndex = expression.indexOf("<");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 1, TemplateOperator.LESS_THAN);
		
		conditionIndex = expression.indexOf("!=");
		if (conditionIndex > -1) return splitExpression(expression, conditionIndex, 2, TemplateOperator.NOT_EQUAL);
		
		return null;
	}
	
	/**
	 * The operator's conditionLength characters are skipped and both sides are trimmed.
	 */
	private static TemplateCondition splitExpression(String expression, int conditionIndex, int conditionLength, TemplateOperator operator) {
		String leftExpression = expression.substring(0, conditionIndex).trim();
		String rightExpression = expression.substring(conditionIndex + conditionLength).trim();
		return new TemplateCondition(operator, leftExpression, rightExpression);
	}
	
	/**
	 * Macro parameters and call arguments are split on spaces and paired by position. Parameters
	 * beyond the call's arguments are left untouched, and extra arguments are ignored. Returns the
	 * saved earlier values for restoring, or null if nothing was set.
	 */
	private static TemplateContextValue[] storeAndSetParameterValues(TemplateDirective directive, TemplateDirective macro, TemplateContext context) {
		ArrayList<TemplateContextValue> storedValues = new ArrayList<TemplateContextValue>();
		
		String directiveExpression = directive.getExpression();
		String macroExpression = macro.getExpression();
		
		if (!StringUtils.isEmpty(directiveExpression) && !StringUtils.isEmpty(macroExpression)) {
			String[] directiveParams = StringUtils.split(directiveExpression, " ");
			String[] macroParams = StringUtils.split(macroExpression, " ");
			
			Object paramValue;
			int paramCount = 0;
			for (String macroParam : macroParams) {
				if (paramCount < directiveParams.length) {
					// The earlier value is saved before the put so that restoreValues can bring
					// back the outer value after the macro body runs.
					storedValues.add(context.storeValue(macroParam));
					
					String directiveParam = directiveParams[paramCount];
					// A token starting with "$" is read from the context; any other token is
					// passed as its literal text.
					paramValue = directiveParam.startsWith("$") ? context.get(directiveParam) : directiveParam;
					context.put(macroParam, paramValue);
				}
				
				paramCount++;
			}
		}
		
		return storedValues.isEmpty() ? null : storedValues.toArray(new TemplateContextValue[0]);
	}
	
	/**
	 * Applies template data to a {@link Template} object and writes the output to the given {@link Writer}.
	 * @param template Actual {@link Template} to apply data to.
	 * @param context Contextual data used in writing the output.
	 * @param writer Writer stream.
	 * @return True if no errors occurred during processing.
	 * @throws IOException if writing to the writer fails.
	 */
	public static boolean write(Template template, TemplateContext context, Writer writer) throws IOException {
		// Returns true whenever the loop completes; write failures propagate as IOException.
		for (TemplateOperation operation : template.getOperations())
			writeOperation(operation, context, writer);
		
		return true;
	}
	
	private static void writeDirective(TemplateDirective directive, TemplateContext context, Writer writer) throws IOException {
		switch (directive.getDirectiveType()) {
			case CUSTOM_MACRO:
				TemplateDirective macro = context.getMacro(directive.getVariable());
				// An unknown macro call is written back as text, "#name(args)", or just "#" when
				// the call has no name.
				if (macro == null) {
					writer.write("#");
					
					if (!StringUtils.isEmpty(directive.getVariable()))
						writer.write(directive.getVariable() + "(" + directive.getExpression() + ")");
				} else {
					// Parameters are bound only for the duration of the body and then restored, so
					// they do not leak into the caller's context.
					TemplateContextValue[] existingValues = storeAndSetParameterValues(directive, macro, context);
					
					for (TemplateOperation op : macro.getOperations())
						writeOperation(op, context, writer);
					
					context.restoreValues(existingValues);
				}
				break; // end CUSTOM_MACRO
				
			case FOREACH:
				// Only arrays and Lists iterate; anything else, null included, writes nothing.
				// velocityCount is 1-based, so the third item sees 3. Both the loop variable and
				// the counter are saved and restored, so after a nested loop the outer loop's
				// values return.
				Object listObject = evaluateValue(directive.getExpression(), context);
				boolean isArray = listObject instanceof Object[];
				boolean isList = listObject instanceof List;
				
				if (isArray || isList) {
					TemplateContextValue previous = context.storeValue(directive.getVariable());
					TemplateContextValue vc = context.storeValue("velocityCount");
					int count = 1;
					
					if (isList) {
						List list = (List)listObject;
						if (list != null) {
							for (Object listValue : list)
								writeDirectiveForEach(listValue, count++, directive, context, writer);
						}
					} else if (isArray) {
						Object[] list = (Object[])listObject;
						if (list != null) {
							for (Object listValue : list)
								writeDirectiveForEach(listValue, count++, directive, context, writer);
						}
					}
					
					context.restoreValue(directive.getVariable(), previous);
					context.restoreValue("velocityCount", vc);
				}
				break; // end FOREACH
				
			case IF:
				// Children are walked in order and doIt gates output. Once a branch has run, the
				// next ELSEIF or ELSE ends the chain. For #if(false) A #elseif(true) B #else C, A
				// is skipped, the elseif sets doIt to true, B is written, and the else breaks.
				Boolean doIt = evaluateCondition(directive.getExpression(), context);
				TemplateDirective opDirective;
				
				for (TemplateOperation op : directive.getOperations()) {
					if (op instanceof TemplateDirective) {
						opDirective = (TemplateDirective)op;
						
						if (opDirective.getDirectiveType() == TemplateDirectiveType.ELSEIF) {
							if (doIt) // if condition was previously met, we must break
								break;
							else
								doIt = evaluateCondition(opDirective.getExpression(), context);
						} else if (op == TemplateDirective.ELSE_DIRECTIVE) {
							if (doIt) // if condition was previously met, we must break
								break;
							else
								doIt = true;
						} else if (doIt) {
							writeDirective(opDirective, context, writer);
						}
					} else if (doIt) {
						writeOperation(op, context, writer);
					}
				}
				break; // end IF
				
			case MACRO:
				// Only registers the definition and writes nothing. Because operations run in
				// order, a call processed before its definition is written back as text.
				context.addMacro(directive);
				break;
				
			case PARSE:
				// The value's text names a template fetched through the context. Nothing is
				// written if the value is null or no template is returned, and the sub-template
				// shares this context, so its #set values persist.
				Object templateValue = evaluateValue(directive.getExpression(), context);
				Template subTemplate = templateValue == null ? null : context.getTemplate(templateValue.toString());
				
				if (subTemplate != null)
					write(subTemplate, context, writer);
				
				break;
				
			case SET:
				Object value;
				
				// A parsed macro expression takes priority over the raw text, which is otherwise
				// evaluated as arithmetic. The value is never restored, so it stays set for the
				// rest of the rendering.
				if (directive.getExpressionMacro() == null)
					value = evaluateOperation(directive.getExpression(), context);
				else
					value = evaluateMacro(directive.getExpressionMacro(), context);
				
				context.put(directive.getVariable(), value);
				break;
		}
	}
	
	/**
	 * The loop variable and counter are put fresh for each item, so changes the body makes to them
	 * last only until the next iteration.
	 */
	private static void writeDirectiveForEach(Object listValue, int count, TemplateDirective directive, TemplateContext context, Writer writer) throws IOException {
		context.put(directive.getVariable(), listValue);
		context.put("velocityCount", count);
		
		for (TemplateOperation operation : directive.getOperations())
			writeOperation(operation, context, writer);
	}
	
	/**
	 * Operations that are neither directives nor text are skipped silently.
	 */
	private static void writeOperation(TemplateOperation operation, TemplateContext context, Writer writer) throws IOException {
		if (operation instanceof TemplateDirective) {
			writeDirective((TemplateDirective)operation, context, writer);
		} else if (operation instanceof TemplateText) {
			writeText((TemplateText)operation, context, writer);
		}
	}
	
	/**
	 * Each subtext starting with "$" consumes the next macro in order, so the macros array must
	 * line up with those subtexts. The macro, not the subtext itself, is evaluated, and a null
	 * value is written as empty text.
	 */
	private static void writeText(TemplateText text, TemplateContext context, Writer writer) throws IOException {
		int macroIndex = 0;
		String stringValue;
		Object value;
		
		for (String subtext : text.getSubtexts()) {
			if (subtext.startsWith("$")) {
				value = evaluateMacro(text.getMacros()[macroIndex++], context);
				stringValue = value == null ? "" : value.toString();
				writer.write(stringValue);
			} else {
				writer.write(subtext);
			}
		} // end for loop
	}
}
