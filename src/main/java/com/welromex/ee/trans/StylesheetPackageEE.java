package com.welromex.ee.trans;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.extfn.js.IXSLFunctionSet;
import com.welromex.ee.extfn.js.JSFunctionLibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.saxon.Version;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.serialize.CharacterMap;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.DecimalFormatManager;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

/**
 * A stylesheet package compiled under the enterprise configuration. It can be exported: written
 * out in compiled form (the export format read back by the package loader), together with the
 * packages it uses. When the package is compiled for a JavaScript target, the interactive-XSLT
 * functions ({@code ixsl:*}) and the functions of the global JavaScript namespace are added to
 * its function library.
 */

public class StylesheetPackageEE extends StylesheetPackage {

    private boolean fallbackToNonStreaming;

    /**
     * Create an empty package
     *
     * @param config the configuration
     */

    public StylesheetPackageEE(EnterpriseConfiguration config) {
        super(config);
    }

    /**
     * Ask whether the package falls back to non-streaming evaluation of its streamable constructs
     *
     * @return true only once the compilation has asked for fallback
     */

    @Override
    public boolean isFallbackToNonStreaming() {
        return fallbackToNonStreaming;
    }

    /**
     * Make the package fall back to non-streaming evaluation of its streamable constructs
     */

    @Override
    public void setFallbackToNonStreaming() {
        fallbackToNonStreaming = true;
    }

    /**
     * Add the function libraries of interactive XSLT: the {@code ixsl:} functions, and the
     * binding of calls in the global JavaScript namespace to {@code ixsl:call()}
     *
     * @param list the function library list of the package
     */

    @Override
    protected void addIxslFunctionLibrary(FunctionLibraryList list) {
        list.addFunctionLibrary(IXSLFunctionSet.getInstance());
        list.addFunctionLibrary(new JSFunctionLibrary());
    }

    /**
     * Export the compiled package. Every component of this package and of the packages it uses
     * (directly or indirectly) is given a number, and every package an identifier, which the
     * export uses for the references between them; the packages used are written inside the
     * package that uses them.
     *
     * @param out the destination, as made by the configuration's expression exporter
     * @throws XPathException if a package used was not compiled by this configuration, or if the
     * export fails
     */

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        ExpressionPresenter.ExportOptions options = (ExpressionPresenter.ExportOptions) out.getOptions();
        Map<Component, Integer> componentIds = new HashMap<>();
        Map<StylesheetPackage, Integer> packageIds = new HashMap<>();
        number(this, componentIds, packageIds);
        options.componentMap = componentIds;
        options.packageMap = packageIds;
        out.setDefaultNamespace(NamespaceConstant.SAXON_XSLT_EXPORT);
        exportPackage(out, componentIds, packageIds, true);
        out.close();
    }

    private static void number(StylesheetPackage pack, Map<Component, Integer> componentIds,
                               Map<StylesheetPackage, Integer> packageIds) {
        if (packageIds.containsKey(pack)) {
            return;
        }
        packageIds.put(pack, packageIds.size());
        for (StylesheetPackage used : pack.getUsedPackages()) {
            number(used, componentIds, packageIds);
        }
        for (Component c : pack.getComponentIndex().values()) {
            componentIds.putIfAbsent(c, componentIds.size());
        }
        if (pack instanceof StylesheetPackageEE) {
            for (Component c : ((StylesheetPackageEE) pack).hiddenComponents) {
                componentIds.putIfAbsent(c, componentIds.size());
            }
        }
    }

    private void exportPackage(ExpressionPresenter out, Map<Component, Integer> componentIds,
                               Map<StylesheetPackage, Integer> packageIds, boolean top) throws XPathException {
        // Template rules compiled just in time get their bodies now, since the bodies are exported
        for (Component c : getComponentIndex().values()) {
            if (c.getActor() instanceof Mode) {
                ((Mode) c.getActor()).processRules(rule -> {
                    if (rule.getAction() instanceof TemplateRule) {
                        ((TemplateRule) rule.getAction()).initialize();
                    }
                });
            }
        }
        ExpressionPresenter.ExportOptions options = (ExpressionPresenter.ExportOptions) out.getOptions();
        out.startElement("package");
        if (top) {
            out.namespace("fn", NamespaceConstant.FN);
            out.namespace("xs", NamespaceConstant.SCHEMA);
            out.namespace("vv", NamespaceConstant.SAXON_GENERATED_VARIABLE);
            out.namespace("java-type", NamespaceConstant.JAVA_TYPE);
        }
        out.emitAttribute("id", packageIds.get(this).toString());
        out.emitAttribute("name", getPackageName() == null ? "" : getPackageName());
        out.emitAttribute("packageVersion", getPackageVersion().toString());
        out.emitAttribute("version", Integer.toString(getVersion()));
        out.emitAttribute("saxonVersion", Version.getProductVersion());
        out.emitAttribute("target", options.target);
        out.emitAttribute("targetVersion", Integer.toString(options.targetVersion));
        out.emitAttribute("relocatable", Boolean.toString(out.isRelocatable()));
        out.emitAttribute("implicit", Boolean.toString(isImplicitPackage()));
        if (getDefaultMode() != null) {
            out.emitAttribute("defaultMode", getDefaultMode().getEQName());
        }
        for (StylesheetPackage used : getUsedPackages()) {
            if (!(used instanceof StylesheetPackageEE)) {
                throw new XPathException("Package " + used.getPackageName() +
                                                 " cannot be exported: it was not compiled under this configuration");
            }
            ((StylesheetPackageEE) used).exportPackage(out, componentIds, packageIds, false);
        }
        for (Component c : getComponentIndex().values()) {
            c.export(out, componentIds, packageIds);
        }
        for (Component c : hiddenComponents) {
            c.export(out, componentIds, packageIds);
        }
        getKeyManager().exportKeys(out, componentIds);
        for (Accumulator acc : getAccumulatorRegistry().getAllAccumulators()) {
            acc.export(out, componentIds);
        }
        if (defaultOutputProperties != null) {
            exportOutputProperties(out, null, defaultOutputProperties);
        }
        if (namedOutputProperties != null) {
            for (Map.Entry<StructuredQName, Properties> entry : namedOutputProperties.entrySet()) {
                exportOutputProperties(out, entry.getKey(), entry.getValue());
            }
        }
        DecimalFormatManager formats = getDecimalFormatManager();
        if (formats != null) {
            formats.getDefaultDecimalFormat().export(null, out);
            for (StructuredQName name : formats.getDecimalFormatNames()) {
                formats.getNamedDecimalFormat(name).export(name, out);
            }
        }
        if (getCharacterMapIndex() != null) {
            for (CharacterMap map : getCharacterMapIndex()) {
                map.export(out);
            }
        }
        if (getStripperRules() != null) {
            getStripperRules().export(out);
        }
        if (getContextItemRequirements() != null) {
            getContextItemRequirements().export(out);
        }
        out.endElement();
    }

    private static void exportOutputProperties(ExpressionPresenter out, StructuredQName name, Properties props) {
        out.startElement("output");
        if (name != null) {
            out.emitAttribute("name", name.getEQName());
        }
        for (String key : props.stringPropertyNames()) {
            out.startElement("property");
            out.emitAttribute("name", key);
            out.emitAttribute("value", props.getProperty(key));
            out.endElement();
        }
        out.endElement();
    }
}
