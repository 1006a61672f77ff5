/*
 * Turns a tree of JS node objects into compact JavaScript source in one shared StringBuilder.
 * printLine handles statements and printExpression handles expressions, and the two call each
 * other as they recurse through functions, blocks, loops and sub-expressions. Whitespace is only
 * written where a keyword needs it, such as after "var", "return", "new" or "else".
 */
package com.oracle.determinations.engine.clientjs.minify;

public class PrettyPrint
{
	/**
	 * Output builds up here across every print call, and nothing in this class clears it, so a
	 * later tree is appended after the earlier one.
	 */
	StringBuilder builder = new StringBuilder();

	/**
	 * Statement forms print their own terminators or braces. Any other node is printed as an
	 * expression statement followed by a semicolon, so a function in statement position ends
	 * without a trailing semicolon.
	 */
	void printLine(Object obj)
	{
		if (obj instanceof JSFunction)
			printFunction((JSFunction)obj);
		else if (obj instanceof JSReturn)
			printReturn((JSReturn)obj);
		else if (obj instanceof JSVar)
			printVarLine((JSVar)obj);
		else if (obj instanceof JSIf)
			printIf((JSIf)obj);
		else if (obj instanceof JSFor)
			printFor((JSFor)obj);
		else if (obj instanceof JSWhile)
			printWhile((JSWhile)obj);
		else if (obj instanceof JSBlock)
			printBlock((JSBlock)obj);
		else if (obj instanceof JSContinue) {
			JSContinue cont = (JSContinue)obj;
			if (cont.label != null)
				builder.append("continue " + cont.label + ";");
			else
				builder.append("continue;");
		}
		else {
			printExpression(obj);
			builder.append(";");
		}
	}

	/**
	 * Shortens integer literals that end in three or more zeros: "25000" becomes "25e3". "1200"
	 * (two zeros), "100" (under four characters) and any value with a decimal point are returned
	 * unchanged.
	 */
	String packNumber(String v)
	{
		if (v.indexOf('.') >= 0)
			return v;
		if (v.length() < 4)
			return v;
		int trailingZeroes = 0;
		for (int idx = v.length()-1; ; idx--) {
			if (idx < 0 || v.charAt(idx) != '0')
				break;
			trailingZeroes++;
		}

		if (trailingZeroes < 3)
			return v;

		return v.substring(0, v.length()-trailingZeroes) + "e" + trailingZeroes;
	}

	/**
	 * Parentheses appear only where the tree holds a JSSubExpression, so precedence relies on the
	 * tree already having those nodes. An unrecognised object prints as "???" instead of throwing.
	 */
	void printExpression(Object obj)
	{
		if (obj instanceof JSNumber)
			builder.append(packNumber(((JSNumber)obj).value));
		else if (obj instanceof JSIdentifier)
			builder.append(((JSIdentifier)obj).identifier);
		else if (obj instanceof JSTernary) {
			JSTernary ternary = (JSTernary)obj;
			printExpression(ternary.testVal);
			builder.append('?');
			printExpression(ternary.trueVal);
			builder.append(':');
			printExpression(ternary.falseVal);
		}
		else if (obj instanceof JSTerm) {
			JSTerm term = (JSTerm)obj;
			// Operators go between factors, so ops is read at idx-1 and holds one fewer entry than
			// factors; for a+b-c, factors is [a,b,c] and ops is [+,-].
			for (int idx = 0; idx < term.factors.size(); idx++) {
				if (idx > 0)
					builder.append(term.ops.get(idx-1));
				printExpression(term.factors.get(idx));
			}
		}
		else if (obj instanceof JSFactor) {
			JSFactor factor = (JSFactor)obj;
			for (int idx = 0; idx < factor.prefixes.size(); idx++)
				builder.append(factor.prefixes.get(idx));
			printExpression(factor.value);
			// Suffixes are applied in list order after the value, so the chain a.b[0]() is stored
			// as .b, [0], ().
			for (int idx = 0; idx < factor.suffixes.size(); idx++) {
				Object suffix = factor.suffixes.get(idx);
				if (suffix instanceof JSDotRef)
				{
					builder.append(".");
					builder.append(((JSDotRef)suffix).field);
				}
				else if (suffix instanceof JSIndex)
				{
					builder.append("[");
					printExpression(((JSIndex)suffix).value);
					builder.append("]");
				}
				else if (suffix instanceof JSInvoke)
				{
					JSInvoke invoke = (JSInvoke)suffix;
					builder.append("(");
					for (int p=0; p<invoke.params.size(); p++) {
						if (p > 0)
							builder.append(",");
						printExpression(invoke.params.get(p));
					}
					builder.append(")");
				}
				else if (suffix instanceof JSSuffixOp)
				{
					builder.append(((JSSuffixOp)suffix).op);
				}
				else
					builder.append(factor.suffixes.get(idx));
			}
		}
		else if (obj instanceof JSSubExpression) {
			builder.append("(");
			printExpression(((JSSubExpression)obj).value);
			builder.append(")");
		}
		else if (obj instanceof JSString)
			builder.append(((JSString)obj).text);
		else if (obj instanceof JSArrayValue) {
			JSArrayValue val = (JSArrayValue)obj;
			builder.append("[");
			for (int idx=0; idx<val.values.size(); idx++) {
				if (idx > 0)
					builder.append(",");
				printExpression(val.values.get(idx));
			}
			builder.append("]");
		}
		else if (obj instanceof JSObjectValue) {
			JSObjectValue val = (JSObjectValue)obj;
			builder.append("{");
			// fields and values are parallel lists read at the same index, and field names are
			// written as they are, with no quoting.
			for (int idx=0; idx<val.fields.size(); idx++) {
				if (idx > 0)
					builder.append(",");
				builder.append  (val.fields.get(idx));
				builder.append(":");
				printExpression(val.values.get(idx));
			}
			builder.append("}");
		}
		else if (obj instanceof JSNew) {
			builder.append("new ");
			printExpression(((JSNew)obj).value);
		}
		else if (obj instanceof JSFunction) {
			printFunction((JSFunction)obj);
		}
		else if (obj instanceof JSThrow) {
			builder.append("throw ");
			printExpression(((JSThrow)obj).val);
		}
		else
			builder.append("???");
	}

	void printFunction(JSFunction fn)
	{
		if (fn.name != null) {
			builder.append("function ");
			builder.append(fn.name);
		} else
			builder.append("function");
		builder.append("(");
		// A null params list prints as (). body is read with no null check.
		if (fn.params != null) {
			for (int idx = 0; idx < fn.params.size(); idx++) {
				if (idx > 0)
					builder.append(",");
				builder.append(fn.params.get(idx));
			}
		}
		builder.append("){");

		for (int idx = 0; idx < fn.body.size(); idx++)
			printLine(fn.body.get(idx));

		builder.append("}");
	}

	void printReturn(JSReturn ret)
	{
		if (ret.val != null) {
			builder.append("return ");
			printExpression(ret.val);
			builder.append(";");
		} else
			builder.append("return;");
	}

	void printVarDecl(JSVar var)
	{
		builder.append("var ");
		for (int idx = 0; idx < var.names.size(); idx++) {
			if (idx > 0)
				builder.append(",");
			builder.append(var.names.get(idx));
			// names and values are parallel lists; a null value gives a declaration with no
			// initialiser, as in var a,b=1.
			Object val = var.values.get(idx);
			if (val != null) {
				builder.append("=");
				printExpression(val);
			}
		}
	}

	void printVarLine(JSVar var)
	{
		printVarDecl(var);
		builder.append(";");
	}

	void printFor(JSFor jsfor)
	{
		if (jsfor.label != null) {
			builder.append(jsfor.label);
			builder.append(":");
		}
		builder.append("for(");
		// A var initialiser goes through printVarDecl so that no semicolon is added before the
		// header's own ";".
		if (jsfor.init instanceof JSVar)
			printVarDecl((JSVar)jsfor.init);
		else
			printExpression(jsfor.init);
		builder.append(";");
		printExpression(jsfor.cond);
		builder.append(";");
		printExpression(jsfor.post);
		builder.append(")");
		printLine(jsfor.body);
	}

	private void printWhile(JSWhile jswhile)
	{
		if (jswhile.label != null) {
			builder.append(jswhile.label);
			builder.append(":");
		}
		builder.append("while(");
		printExpression(jswhile.cond);
		builder.append(")");
		printLine(jswhile.body);
	}

	void printIf(JSIf jsif)
	{
		builder.append("if(");
		printExpression(jsif.cond);
		builder.append(")");
		// Bodies go through printLine, so a single-statement body carries its own semicolon and a
		// JSBlock body brings its braces.
		printLine(jsif.body);
		if (jsif.elseBody != null) {
			builder.append("else ");
			printLine(jsif.elseBody);
		}
	}

	void printBlock(JSBlock block)
	{
		builder.append("{");

		for (int idx = 0; idx < block.body.size(); idx++)
			printLine(block.body.get(idx));

		builder.append("}");
	}
}
