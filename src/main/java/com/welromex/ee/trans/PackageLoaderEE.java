package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.update.CopyModifyExpression;
import com.welromex.ee.update.InsertExpression;
import com.welromex.trans.PackageLoaderPE;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.PackageLoaderHE;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * The loader of exported stylesheet packages for the enterprise configuration. Besides what the
 * professional loader reads, it reads the expressions that only this edition generates: the
 * switch and indexed filter expressions made by the optimizer, and the copy-modify and insert
 * expressions that {@code saxon:update} and {@code saxon:insert} compile to. Each needs the
 * enterprise XSLT licence (feature 2), checked against the package being loaded, before it is
 * read.
 */

public class PackageLoaderEE extends PackageLoaderPE {

    static {
        register("switch", PackageLoaderEE::loadSwitch);
        register("indexedFilter2", (loader, element) -> {
            String flags = element.getAttributeValue("", "flags");
            return new IndexedFilterExpression(
                    loader.getExpressionWithRole(element, "base"),
                    loader.getExpressionWithRole(element, "use"),
                    loader.getExpressionWithRole(element, "search"),
                    loader.makeAtomicComparer(element.getAttributeValue("", "comp"), element),
                    flags != null && flags.contains("u"));
        });
        register("copyModify", (loader, element) -> {
            CopyModifyExpression exp = new CopyModifyExpression(
                    loader.getFirstChildExpression(loader.getChild(element, 1)),
                    loader.getFirstChildExpression(loader.getChild(element, 2)),
                    Validation.STRIP);
            exp.setCopyBindings(loader.getFirstChildExpression(loader.getChild(element, 0)));
            return exp;
        });
        register("insert", (loader, element) -> new InsertExpression(
                loader.getFirstChildExpression(element), loader.getSecondChildExpression(element),
                Arrays.asList(Token.tokens).indexOf(element.getAttributeValue("", "position")),
                Validation.PRESERVE, true, true));
    }

    private static void register(String name, ExpressionLoader loader) {
        eMap.put(name, (packageLoader, element) -> {
            packageLoader.needsEELicense(name);
            return loader.loadFrom(packageLoader, element);
        });
    }

    /**
     * Create a package loader
     *
     * @param config the configuration
     */

    public PackageLoaderEE(EnterpriseConfiguration config) {
        super(config);
    }

    /**
     * Check that a construct needing the enterprise XSLT licence may be loaded: the configuration
     * must have the licence, or the package being loaded a local licence that allows it.
     *
     * @param name the name of the construct, for the message
     * @throws net.sf.saxon.trans.LicenseException if it is not licensed
     */

    @Override
    public void needsEELicense(String name) {
        checkPackageLicense(2, name);
    }

    /**
     * Read a switch expression: the subject (role "value"), then one {@code case} element for each
     * constant, holding the constant and the action it selects, then the default action (role
     * "default")
     */

    private static Expression loadSwitch(PackageLoaderHE loader, NodeInfo element) throws XPathException {
        SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
        String coll = element.getAttributeValue("", "coll");
        info.collation = coll == null
                ? CodepointCollator.getInstance()
                : loader.getConfiguration().getCollation(coll);
        info.commonlhs = loader.getExpressionWithRole(element, "value");
        info.defaultAction = loader.getExpressionWithRole(element, "default");
        AxisIterator kids = element.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child.getNodeKind() == Type.ELEMENT && child.getLocalPart().equals("case")) {
                info.values.add((AtomicValue) ((Literal) loader.getFirstChildExpression(child)).getValue());
                info.actions.add(loader.getSecondChildExpression(child));
            }
        }
        info.makeIndex();
        return new SwitchExpression(info);
    }
}
