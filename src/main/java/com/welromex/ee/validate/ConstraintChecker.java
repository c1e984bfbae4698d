package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * The ConstraintChecker is responsible for validating identity constraints.
 * <p>It sets up watches for the selectors of KeyRef, Key and Unique constraints, and links the
 * watches for Keys and Unique constraints to the watches of the KeyRefs that reference them.
 */

public class ConstraintChecker extends WatchManager {
    private ValidationContext validationContext;
    /**
     * Watches built per element declaration and held until addPrearrangedWatches registers them.
     */
    private List<Watch> prearrangedWatches = new ArrayList<Watch>(4);

    public ConstraintChecker(PipelineConfiguration pipe) {
        super(pipe);
    }

    public void setValidationContext(ValidationContext vc) {
        validationContext = vc;
    }

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Initialize the pipeline configuration, and set up an XPathContextMajor
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        Controller controller = pipe.getController();
        // Standalone validation may run without a controller; a schema-aware one is created so
        // that the identity-constraint XPath expressions can be evaluated.
        if (controller == null) {
            Configuration config = getPipelineConfiguration().getConfiguration();
            controller = new Controller(config);
            controller.getExecutable().setSchemaAware(true);
            getPipelineConfiguration().setController(controller);
        }
        XPathContextMajor context = controller.newXPathContext();
        setXPathContext(context);
    }

    /**
     * Set up watches for the identity constraints defined on an element declaration.
     *
     * @param decl the element declaration.
     * @throws XPathException if a watch cannot be set up
     */
    public void setElementDeclaration(ElementDecl decl) throws XPathException {

        // KeyRef watches are created first so that keys declared on the same element can be linked
        // to them in the loop below.
        for (IdentityConstraintReference icr : decl.getIdentityConstraints()) {
            IdentityConstraint constraint = icr.getTarget();
            if (constraint instanceof KeyRef) {
                RefSelectorWatch watch = new RefSelectorWatch(this, (KeyRef) constraint);
                prearrangedWatches.add(watch);
            }
        }


        // For each constraint, sets-up watches for keys and unique elements, and link them
        // to referencing KeyRef watches

        for (final IdentityConstraintReference icr : decl.getIdentityConstraints()) {
            final IdentityConstraint constraint = icr.getTarget();
            if (constraint instanceof Unique || constraint instanceof Key) {
                final KeySelectorWatch watch = new KeySelectorWatch(this, constraint);
                prearrangedWatches.add(watch);
                // if there are any refs already, link them up
                List<Iterator<Watch>> iterators = Arrays.asList(watchList.iterator(), prearrangedWatches.iterator());
                Iterator<Watch> watches = new MultiIterator<Watch>(iterators);
                while (watches.hasNext()) {
                    Watch ref = watches.next();
                    if (ref instanceof RefSelectorWatch) {
                        StructuredQName referencedKeyName = ((KeyRef) ((RefSelectorWatch) ref).getIdentityConstraint()).getTargetComponentName();
                        // Links match by constraint name; a keyref naming some other key is
                        // ignored here.
                        if (referencedKeyName.equals(constraint.getConstraintName())) {
                            watch.addKeyRef((RefSelectorWatch) ref);
                        }
                    }
                }
            }
        }


    }

    /**
     * Adds the watches prepared by setElementDeclaration to the list of things to be watched,
     * then clears the list of prepared watches.
     *
     * @throws net.sf.saxon.trans.XPathException if a watch cannot be added
     */
    @Override
    protected void addPrearrangedWatches() throws XPathException {
        for (Watch prearrangedWatch : prearrangedWatches) {
            addWatch(prearrangedWatch, true);
        }
        // Clearing stops the same watches being registered again the next time this is called.
        prearrangedWatches.clear();
    }

}
