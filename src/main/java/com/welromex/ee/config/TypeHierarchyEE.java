package com.welromex.ee.config;

import com.welromex.ee.validate.SchemaElementTest;
import com.welromex.functions.hof.TypeHierarchyPE;

import java.util.Optional;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * This class supports operations concerned with type relationships and type hierarchies.
 */
public class TypeHierarchyEE extends TypeHierarchyPE {

    public TypeHierarchyEE(Configuration config) {
        super(config);
    }

    /**
     * Get the generic function item type
     *
     * @return the generic function item type
     */
    @Override
    public ItemType getGenericFunctionItemType() {
        return AnyFunctionType.getInstance();
    }

    /**
     * Internal method to determine the relationship between two content types that are known not to be equal
     *
     * @param t1 the first content type
     * @param t2 the second content type
     * @param  fp1  fingerprints of the element names matched by t1, if known
     * @param  fp2  fingerprints of the element names matched by t2, if known
     * @return an integer code for the relationship
     */

    @Override
    protected int computeContentRelationship(ItemType t1, ItemType t2, Optional<IntSet> fp1, Optional<IntSet> fp2) {
        // Document tests are compared through their element tests. Any other type is cast to
        // NodeTest, so callers must pass node tests. The code from schemaTypeRelationship is then
        // adjusted when the two sides differ in nillability.
        int rel = 4;

        // Get the relationship of the content types

        if (t1 instanceof DocumentNodeTest) {
            if (t2 instanceof DocumentNodeTest) {
                rel = relationship(((DocumentNodeTest) t1).getElementTest(), ((DocumentNodeTest) t2).getElementTest());
            } else {
                // Only t1 is a document test, so 2 results; the reverse case below gives 1.
                rel = 2;
            }
        } else if (t2 instanceof DocumentNodeTest) {
            rel = 1;
        } else {
            SchemaType s1 = ((NodeTest) t1).getContentType();
            SchemaType s2 = ((NodeTest) t2).getContentType();

            // If one is an element test, get the actual element type, and then get the
            // element's declared type

            try {
                // When t2 matches exactly one known element name, s1 becomes that element's
                // declared type. With no names or several names, the test's own content type is
                // kept. The -1 fallback cannot be reached, because the set has size one.
                if (t1 instanceof SchemaElementTest  &&  fp2.isPresent()  &&  fp2.get().size() == 1) {
                    IntIterator iter2 = fp2.get().iterator();
                    int name2 = iter2.hasNext() ? iter2.next() : -1;
                    SchemaDeclaration decl2 = config.getElementDeclaration(name2);
                    if (decl2 != null) {
                        s1 = decl2.getType();
                    }
                }
            } catch (MissingComponentException err) {
                // A declaration that cannot be resolved returns 3 at once and skips the
                // nillability checks.
                return 3;
            }

            try {
                if (t2 instanceof SchemaElementTest  &&  fp1.isPresent()  &&  fp1.get().size() == 1) {
                    IntIterator iter1 = fp1.get().iterator();
                    int name1 = iter1.hasNext() ? iter1.next() : -1;
                    SchemaDeclaration decl1 = config.getElementDeclaration(name1);
                    if (decl1 != null) {
                        s2 = decl1.getType();
                    }
                }
            } catch (MissingComponentException err) {
                return 3;
            }

            rel = schemaTypeRelationship(s1, s2);

            // Save the relationship between the nillable properties

            boolean n1 = ((NodeTest) t1).isNillable();
            // Names are checked one by one only for sets under 1000 names, which bounds the cost.
            // Larger sets keep the test's general isNillable result. The loop stops at the first
            // non-nillable name, so n1 stays true only if every name is nillable.
            if (n1 && t1 instanceof SchemaElementTest && fp2.isPresent() && fp2.get().size() < 1000) {
                // the element test permits nillable=true. We need to check whether the nillability
                // is consistent with all the elements matching the fingerprint in t2
                for (IntIterator fp = fp2.get().iterator(); fp.hasNext(); ) {
                    n1 = ((SchemaElementTest) t1).isNillable(fp.next());
                    if (!n1) {
                        break;
                    }
                }
            }
            boolean n2 = ((NodeTest) t2).isNillable();
            if (n2 && t2 instanceof SchemaElementTest && fp1.isPresent() && fp1.get().size() < 1000) {
                // the element test permits nillable=true. We need to check whether the nillability
                // is consistent with all the elements matching the fingerprint in t1
                for (IntIterator fp = fp1.get().iterator(); fp.hasNext(); ) {
                    n2 = ((SchemaElementTest) t2).isNillable(fp.next());
                    if (!n2) {
                        break;
                    }
                }
            }

            // Worked example: rel 0 with n1 true and n2 false becomes 1. Rel 1 becomes 3 only if
            // n2 is true, and rel 2 only if n1 is true. Other codes are unchanged.
            if (n1 != n2) {
                switch (rel) {
                    case 1:
                        if (n2) {
                            rel = 3;
                        }
                        break;
                    case 2:
                        if (n1) {
                            rel = 3;
                        }
                        break;
                    case 0:
                        rel = n1 ? 1 : 2;
                        break;
                    default:
                        break;
                }

            }
        }
        return rel;
    }
}
