package com.welromex.trans;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.instruct.DeepUpdate;
import com.welromex.xsltextn.instruct.DoInstr;
import com.welromex.xsltextn.instruct.TabulateMaps;
import com.welromex.xsltextn.instruct.While;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.PackageLoaderHE;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * The loader of exported stylesheet packages for the professional configuration. Besides what the
 * host loader reads, it reads the instructions that this edition exports: xsl:evaluate and the
 * extension instructions saxon:do, saxon:while, saxon:deep-update and saxon:tabulate-maps. Each of
 * these needs the professional licence (feature 8), checked against the package being loaded,
 * before it is read: a loader without that licence refuses them.
 */

public class PackageLoaderPE extends PackageLoaderHE {

    static {
        register("do", (loader, element) -> new DoInstr(loader.getFirstChildExpression(element)));
        register("while", (loader, element) -> new While(
                loader.getFirstChildExpression(element), loader.getSecondChildExpression(element)));
        register("deepUpdate", (loader, element) -> new DeepUpdate(
                loader.getNthChildExpression(element, 0), loader.getNthChildExpression(element, 1),
                loader.getNthChildExpression(element, 2)));
        register("tabulate", (loader, element) -> new TabulateMaps(
                loader.getFirstChildExpression(element), loader.getSecondChildExpression(element)));
        register("evaluate", PackageLoaderPE::loadEvaluate);
    }

    private static void register(String name, ExpressionLoader loader) {
        eMap.put(name, (packageLoader, element) -> {
            packageLoader.needsPELicense(name);
            return loader.loadFrom(packageLoader, element);
        });
    }

    /**
     * Create a package loader
     *
     * @param config the configuration
     */

    public PackageLoaderPE(ProfessionalConfiguration config) {
        super(config);
    }

    /**
     * Check that a construct needing the professional licence may be loaded: the configuration
     * must have the licence, or the package being loaded a local licence that allows it.
     *
     * @param name the name of the construct, for the message
     * @throws net.sf.saxon.trans.LicenseException if it is not licensed
     */

    @Override
    public void needsPELicense(String name) {
        checkPackageLicense(8, name);
    }

    /**
     * Check that a construct needing a licensed feature may be loaded: the configuration must
     * have the licence, or the package being loaded a local licence that allows it.
     *
     * @param feature the licensed feature
     * @param name    the name of the construct, for the message
     * @throws net.sf.saxon.trans.LicenseException if it is not licensed
     */
    protected void checkPackageLicense(int feature, String name) {
        StylesheetPackage pack = getPackage();
        int localLicenseId = pack == null ? -1 : pack.getLocalLicenseId();
        getConfiguration().checkLicensedFeature(feature, name, localLicenseId);
    }

    private static Expression loadEvaluate(PackageLoaderHE loader, NodeInfo element) throws XPathException {
        SequenceType requiredType = loader.parseSequenceType(element, "as");
        EvaluateInstr inst = new EvaluateInstr(
                loader.getExpressionWithRole(element, "xpath"), requiredType,
                loader.getExpressionWithRole(element, "cxt"),
                loader.getExpressionWithRole(element, "baseUri"),
                loader.getExpressionWithRole(element, "nsCxt"),
                loader.getExpressionWithRole(element, "sa"));
        inst.setDynamicParams(loader.getExpressionWithRole(element, "wp"));
        inst.setOptionsExpression(loader.getExpressionWithRole(element, "options"));
        String dxns = element.getAttributeValue("", "dxns");
        inst.setDefaultXPathNamespace(dxns == null ? "" : dxns);
        List<WithParam> params = new ArrayList<>();
        AxisIterator kids = element.iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child.getNodeKind() == Type.ELEMENT && child.getLocalPart().equals("withParam")) {
                WithParam param = new WithParam();
                param.setVariableQName(loader.getQNameAttribute(child, "name"));
                SequenceType type = loader.parseSequenceType(child, "as");
                param.setRequiredType(type == null ? SequenceType.ANY_SEQUENCE : type);
                String flags = child.getAttributeValue("", "flags");
                param.setTypeChecked(flags != null && flags.contains("c"));
                param.setSelectExpression(inst, loader.getFirstChildExpression(child));
                params.add(param);
            }
        }
        inst.setActualParams(params.toArray(new WithParam[0]));
        return inst;
    }
}
