/*
 * Parses the XQuery Update expressions (insert, delete, replace node, replace value, rename and
 * copy-modify) into expression objects. Each entry point is called on the token that selected it
 * and returns the built expression wrapped by the parser's tracer at its start offset. The simple
 * forms read their parts with parseExprSingle, check any joining keyword with expect, and capture
 * settings from the QueryModule static context at parse time. The copy-modify form declares one
 * range variable per copy clause, builds nested let bindings around a CopyModifyExpression, and
 * undeclares the variables once the modify and return parts are parsed.
 */
package com.welromex.ee.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trace.LocationKind;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class UpdateParser {

    private UpdateParser() {}

    /**
     * Parse a transform expression
     * TransformExpr := "copy" "$" VarName ":=" ExprSingle ("," "$" VarName ":=" ExprSingle)* "modify" ExprSingle "return" ExprSingle
     * @return the resulting expression
     * @throws XPathException if a static error is detected
     */

    public static Expression parseTransformExpression(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;
        List<CopyClause> clauseList = new ArrayList<CopyClause>(4);
        // Each call consumes one copy keyword and every comma-separated binding after it, so this
        // loop also accepts a repeated copy keyword before modify.
        while (tokenizer.currentToken == Token.COPY) {
            parseCopyClause(parser, clauseList);
        }
        int modifyOffset = tokenizer.currentTokenStartOffset;
        parser.expect(Token.MODIFY);
        // The tokenizer state is reset after each keyword so the following token is read in
        // default state before the subexpression is parsed.
        tokenizer.setState(Tokenizer.DEFAULT_STATE);
        parser.nextToken();
        Expression updateExp = parser.parseExprSingle();
        updateExp =
                parser.makeTracer(modifyOffset, updateExp, LocationKind.COPY_MODIFY_EXPRESSION, null);

        int returnOffset = tokenizer.currentTokenStartOffset;
        parser.expect(Token.RETURN);
        tokenizer.setState(Tokenizer.DEFAULT_STATE);
        parser.nextToken();
        Expression returnExp = parser.parseExprSingle();

        returnExp =
                parser.makeTracer(returnOffset, returnExp, LocationKind.RETURN_EXPRESSION, null);
        // The revalidation mode comes from the module, where a declare revalidation prolog
        // declaration stores it.
        int revalidationMode = ((QueryModule)parser.getStaticContext()).getRevalidationMode();
        CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidationMode);
        Expression result = copyExp;

        // We generate a nest of LetExpressions with the innermost delivering a CopyModifyExpression.
        // The CopyModifyExpression needs to know the bindings of the range variables concerned with copying.
        // Here we short-circuit that by collating these bindings in a Block expression which the
        // CopyModifyExpression can access.
        List<Expression> b = new ArrayList<Expression>(clauseList.size());
        // Walking the clauses from last to first makes each LetExpression wrap the result built so
        // far, so the first clause ends up outermost. For copy $a := X, $b := Y this yields let $a
        // := X return let $b := Y return copy-modify, and the binding block holds references in
        // reverse clause order, $b then $a.
        for (int i = clauseList.size()-1; i >= 0; i--) {
            CopyClause clause = clauseList.get(i);
            LetExpression let = clause.binding;
            VariableReference var = new LocalVariableReference(let);
            b.add(var);
            let.setAction(result);
            result = let;
        }
        copyExp.setCopyBindings(Block.makeBlock(b));

        // Remove the range variables from scope
        for (int i = clauseList.size()-1; i >= 0; i--) {
            // One undeclare per clause balances the declareRangeVariable calls in parseCopyClause;
            // it has to come after modify and return are parsed, since those refer to the
            // variables.
            parser.undeclareRangeVariable();
        }
        parser.setLocation(result, offset);
        // The tracer and the location both use the offset of the first copy keyword.
        return parser.makeTracer(offset, result, LocationKind.COPY_MODIFY_EXPRESSION, null);
    }

    private static void parseCopyClause(XPathParser parser, List<CopyClause> clauseList) throws XPathException {
        // The first clause takes its offset from the copy keyword before that keyword is consumed;
        // each later clause takes the offset of the token after its comma.
        boolean first = true;
        Tokenizer tokenizer = parser.getTokenizer();
        do {
            CopyClause clause = new CopyClause();
            if (first) {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            clauseList.add(clause);
            // Skips the copy keyword or the comma that introduces this clause.
            parser.nextToken();
            if (first) {
                first = false;
            } else {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            parser.expect(Token.DOLLAR);
            parser.nextToken();
            parser.expect(Token.NAME);
            String variableName = tokenizer.currentTokenValue;
            LetExpression binding = new LetExpression();
            StructuredQName varQName = parser.makeStructuredQName(variableName, "");
            // The variable is seen to be declared as a single-node
            binding.setRequiredType(SequenceType.SINGLE_NODE);
            binding.setVariableQName(varQName);
            clause.binding = binding;

            parser.nextToken();
            parser.expect(Token.ASSIGN);
            parser.nextToken();

            Expression rhs = parser.parseExprSingle();

            RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.UPDATING_EXPR, "copyModify", 0);
            role.setErrorCode("XUTY0013");
            // The right-hand side is checked at run time to be nodes and then exactly one item,
            // both failures reporting XUTY0013; for example, a sequence of two elements passes the
            // item check and fails the cardinality check.
            rhs = new ItemChecker(rhs, AnyNodeTest.getInstance(), role);
            rhs = CardinalityChecker.makeCardinalityChecker(rhs, StaticProperty.EXACTLY_ONE, role);

            boolean preserve = ((QueryModule)parser.getStaticContext()).isPreserveNamespaces();
            // The variable is bound to a copy marked for update, so modify works on a copy rather
            // than the original node; namespace preservation follows the module's setting.
            CopyOf copy = new CopyOf(rhs, preserve, 4, null, true);
            copy.setCopyForUpdate(true);

            binding.setSequence(copy);

            // The variable is declared at once, which puts it in scope for the right-hand sides of
            // later clauses as well as for modify and return.
            parser.declareRangeVariable(binding);
        } while (tokenizer.currentToken == Token.COMMA);
    }

    /**
     * Pairs each copy binding with the source offset of its clause.
     */
    private static class CopyClause {
        public LetExpression binding;
        public int offset;
    }

    public static Expression parseInsertExpression(XPathParser p) throws XPathException {
        Tokenizer t = p.getTokenizer();
        int offset = t.currentTokenStartOffset;
        // Moves past the token that selected this parser; the source expression follows.
        p.nextToken();
        // "insert" "node" SourceExpr ("as first" | "as last")? "into" TargetExpr
        // | "insert" "nodes" SourceExpr TargetPosition TargetExpr
        // | "insert" "attribute" SourceExpr "into" TargetExpr
        // | "insert" "attributes" SourceExpr TargetExpr

        // the source expression, up to the insert position keyword
        Expression source = p.parseExprSingle();

        int op = t.currentToken;
        int position;

        // position keeps the token code of the placement keyword. After as, only the first-into or
        // last-into token is accepted; otherwise before, after or into is taken directly.
        if (op == Token.AS) {
            p.nextToken();

            op = t.currentToken;
            if (op == Token.FIRST_INTO || op == Token.LAST_INTO) {
                position = op;
            } else {
                p.grumble("Expected 'as first into' or 'as last into'");
                // unreachable:
                return null;
            }
        } else if (op == Token.AFTER || op == Token.BEFORE || op == Token.INTO) {
            position = op;
        } else {
            p.grumble("insert position must be one of: before | after | as first into | as last into | into");
            // unreachable:
            return null;
        }
        p.nextToken();
        Expression target = p.parseExprSingle();

        // Construction mode and the namespace inherit and preserve settings are captured from the
        // module now and passed to the expression.
        QueryModule env = (QueryModule)p.getStaticContext();
        int constructionMode = env.getConstructionMode();
        boolean inherit = env.isInheritNamespaces();
        boolean preserve = env.isPreserveNamespaces();

        Expression e = new InsertExpression(source, target, position, constructionMode,
                inherit, preserve);
        return p.makeTracer(offset, e, LocationKind.INSERT_EXPRESSION, null);

    }

    public static Expression parseDeleteExpression(XPathParser p) throws XPathException {
    	// "delete" "nodes"? TargetExpr

        int offset = p.getTokenizer().currentTokenStartOffset;
        // Moves past the token that selected this parser, so the target expression is parsed next.
        p.nextToken();
        Expression target = p.parseExprSingle();

        Expression e = new DeleteExpression(target);
        return p.makeTracer(offset, e, LocationKind.DELETE_EXPRESSION, null);
    }

   
     public static Expression parseReplaceNodeExpression(XPathParser p) throws XPathException {
        // "replace" "node" TargetExpr "with" ReplaceExpr

         int offset = p.getTokenizer().currentTokenStartOffset;
        p.nextToken();
        Expression target = p.parseExprSingle();
        // A missing with keyword between target and replacement is reported as a syntax error by
        // expect.
        p.expect(Token.WITH);
        p.nextToken();
        Expression replacement = p.parseExprSingle();
        Expression e = new ReplaceNodeExpression(target, replacement, ((QueryModule)p.getStaticContext()).getConstructionMode());
        return p.makeTracer(offset, e, LocationKind.REPLACE_EXPRESSION, null);
     }

    public static Expression parseReplaceValueExpression(XPathParser p) throws XPathException {
        // "replace" "value" "of" "node" TargetExpr "with" ReplaceExpr

        int offset = p.getTokenizer().currentTokenStartOffset;
        p.nextToken();
        Expression target = p.parseExprSingle();
        p.expect(Token.WITH);
        p.nextToken();
        Expression replacement = p.parseExprSingle();
        // The replacement is passed as parsed; stringifying it and checking the target happen
        // later in ReplaceValueExpression.typeCheck.
        Expression e = new ReplaceValueExpression(target, replacement);
        return p.makeTracer(offset, e, LocationKind.REPLACE_EXPRESSION, null);
    }

    public static Expression parseRenameExpression(XPathParser p) throws XPathException {
        // "rename" "node" TargetExpr "as" NewNameExpr

        int offset = p.getTokenizer().currentTokenStartOffset;
        StaticContext env = p.getStaticContext();
        p.nextToken();
        Expression target = p.parseExprSingle();

        p.expect(Token.AS);
        p.nextToken();
        Expression newName = p.parseExprSingle();

        // The static context's namespace resolver and default element namespace are passed so the
        // expression still has them after parsing ends.
        Expression e = new RenameExpression(
                target,
                newName,
                env.getNamespaceResolver(),
                env.getDefaultElementNamespace());

        return p.makeTracer(offset, e, LocationKind.RENAME_EXPRESSION, null);

    }

}
