/*
 * Default visitor that walks a JavaScript syntax tree depth first, visiting each node's children
 * and doing nothing at leaves. Each visit calls accept on the children, which dispatches back to
 * the matching overload here. A subclass can therefore override one node type and still get the
 * recursion for the rest. Children are visited in field order; for a for loop that is init, cond,
 * post, then body. Null is allowed only for JSVar entries, a return value and an if's else branch;
 * every other child field and list element must be non-null.
 */
package com.oracle.determinations.engine.clientjs.minify;

import java.util.List;

public class JSNodeWalker implements JSVisitor
{

    public JSNodeWalker()
    {

    }

    @Override
    public void visit(JSFunction fn)
    {
        for (int ix=0; ix < fn.body.size(); ix++)
        {
            fn.body.get(ix).accept(this);
        }
    }

    /**
     * Shared helper for list-valued children that visits the elements by index, in order.
     */
    private void acceptList(List<JSNode> lst)
    {
        for (int ix=0; ix < lst.size(); ix++)
        {
            lst.get(ix).accept(this);
        }
    }

    @Override
    public void visit(JSFor jsFor)
    {
        jsFor.init.accept(this);
        jsFor.cond.accept(this);
        jsFor.post.accept(this);
        jsFor.body.accept(this);

    }

    @Override
    public void visit(JSBlock jsBlock)
    {
        acceptList(jsBlock.body);
    }

    @Override
    public void visit(JSArrayValue jsArrayValue)
    {
        acceptList(jsArrayValue.values);
    }

    @Override
    public void visit(JSContinue jsContinue)
    {
    }

    /**
     * prefixes are plain strings, so only the value node and the suffix nodes are walked.
     */
    @Override
    public void visit(JSFactor jsFactor)
    {
        jsFactor.value.accept(this);
        acceptList(jsFactor.suffixes);
    }

    @Override
    public void visit(JSIdentifier jsIdentifier)
    {
    }

    @Override
    public void visit(JSIf jsIf)
    {
        jsIf.cond.accept(this);
        jsIf.body.accept(this);
        if (jsIf.elseBody != null)
        {
            jsIf.elseBody.accept(this);
        }
    }

    @Override
    public void visit(JSIndex jsIndex)
    {
        jsIndex.value.accept(this);
    }

    @Override
    public void visit(JSInvoke jsInvoke)
    {
        acceptList(jsInvoke.params);
    }

    @Override
    public void visit(JSNew jsNew)
    {
        jsNew.value.accept(this);
    }

    @Override
    public void visit(JSNumber jsNumber)
    {
    }

    /**
     * The field names are strings, so only the value nodes are walked.
     */
    @Override
    public void visit(JSObjectValue jsObjectValue)
    {
        acceptList(jsObjectValue.values);
    }

    @Override
    public void visit(JSReturn jsReturn)
    {
        if (jsReturn.val != null)
        {
            jsReturn.val.accept(this);
        }
    }

    @Override
    public void visit(JSString jsString)
    {
    }

    @Override
    public void visit(JSSubExpression jsSubExpression)
    {
        jsSubExpression.value.accept(this);
    }

    /**
     * ops holds strings, so only the factor nodes are visited.
     */
    @Override
    public void visit(JSTerm jsTerm)
    {
        acceptList(jsTerm.factors);
    }

    @Override
    public void visit(JSThrow jsThrow)
    {
        jsThrow.val.accept(this);
    }

    /**
     * Entries in values may be null, and those are skipped.
     */
    @Override
    public void visit(JSVar jsVar)
    {
        for (int ix=0; ix < jsVar.values.size(); ix++)
        {
            JSNode lst = jsVar.values.get(ix);
            if (lst != null)
            {
                lst.accept(this);
            }
        }
    }

    @Override
    public void visit(JSWhile jsWhile)
    {
        jsWhile.cond.accept(this);
        jsWhile.body.accept(this);
    }

    @Override
    public void visit(JSTernary jsTernary)
    {
        jsTernary.testVal.accept(this);
        jsTernary.trueVal.accept(this);
        jsTernary.falseVal.accept(this);
    }

    /**
     * JSDotRef and JSSuffixOp, like identifiers, numbers and strings, are treated as leaves.
     */
    @Override
    public void visit(JSDotRef jsDotRef)
    {
    }

    @Override
    public void visit(JSSuffixOp jsSuffixOp)
    {
    }

}
