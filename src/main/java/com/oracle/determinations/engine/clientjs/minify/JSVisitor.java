/*
 * Visitor interface with one visit overload for each syntax node type. Each node's accept calls
 * the overload for its own class, so which method runs is chosen by the node's runtime type.
 * Adding a node type means adding an overload here and in every implementation, such as
 * JSNodeWalker.
 */
package com.oracle.determinations.engine.clientjs.minify;

public interface JSVisitor
{
    void visit(JSFunction fn);

    void visit(JSFor jsFor);

    void visit(JSBlock jsBlock);

    void visit(JSArrayValue jsArrayValue);

    void visit(JSContinue jsContinue);

    void visit(JSFactor jsFactor);

    void visit(JSIdentifier jsIdentifier);

    void visit(JSIf jsIf);

    void visit(JSIndex jsIndex);

    void visit(JSInvoke jsInvoke);

    void visit(JSNew jsNew);

    void visit(JSNumber jsNumber);

    void visit(JSObjectValue jsObjectValue);

    void visit(JSReturn jsReturn);

    void visit(JSString jsString);

    void visit(JSSubExpression jsSubExpression);

    void visit(JSTerm jsTerm);

    void visit(JSTernary jsTernary);

    void visit(JSThrow jsThrow);

    void visit(JSVar jsVar);

    void visit(JSWhile jsWhile);

    void visit(JSDotRef jsDotRef);

    void visit(JSSuffixOp jsSuffixOp);
}
