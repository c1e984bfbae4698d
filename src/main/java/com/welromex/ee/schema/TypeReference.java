package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;

/**
 * This class represents a reference to a SimpleType or ComplexType.
 *
 */

public class TypeReference extends SchemaStructure implements ComponentReference {


    private StructuredQName qName;
    private int fingerprint;

    private boolean dangling;

    private SchemaType target;

    public TypeReference(int fingerprint, EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        // The name is recovered from the name pool so that lookups by QName work before
        // resolution.
        qName = config.getNamePool().getStructuredQName(fingerprint);
        if (locator != null) {
            setLocator(locator);
        }
        // fingerprints below 1024 denote built-in types
        if (fingerprint < 1024) {
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
    }

    public boolean isResolved() {
        return target != null;
    }

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    public int getTargetFingerprint()  {
        return fingerprint;
    }

    public StructuredQName getTargetComponentName() {
        return qName;
    }


    /**
     * Test whether the reference is dangling (unresolvable)
     *
     * @return true if the reference is dangling
     */

    public boolean isDangling() {
        return dangling;
    }

    /**
     * Get the symbol space of the type reference
     */

    public int getSymbolSpace() {
        // symbol space for types
        return 803;
    }

    /**
     * Is this the name of an anonymous type?
     *
     */

    public boolean isAnonymousType() {
        // Anonymous types carry user-range fingerprints and a dedicated namespace, so both tests
        // are needed.
        return getTargetFingerprint() > 1023 &&
                getTargetComponentName().hasURI("http://ns.welromex.com/anonymous-type");
    }

    /**
     * Get the referenced type
     *
     * @return the referenced target Schema Type
     */

    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);

        }
        // A simple type definition is replaced by its compiled simple type once that exists, and
        // the replacement is cached in target.
        if (target instanceof SimpleTypeDefinition) {
            UserSimpleType ust = ((SimpleTypeDefinition)target).getSimpleType();
            if (ust != null) {
                target = ust;
            }
        }
        return target;
    }


    /**
     * Searches the schema being compiled, then the configuration's super schema; failure marks the
     * reference dangling and stops further attempts.
     */
    public void tryToResolve(SchemaCompiler compiler) {
        if (!dangling) {
            if (target == null) {
                target = compiler.getPreparedSchema().getType(qName);
            }
            if (target == null) {
                target = getConfiguration().getSuperSchema().getType(qName);
            }
            if (target == null) {
                dangling = true;
            }
        }
    }

}
