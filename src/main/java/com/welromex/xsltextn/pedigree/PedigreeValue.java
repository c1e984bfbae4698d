package com.welromex.xsltextn.pedigree;

/**
 * A map or array that knows where it was reached from: the container it was retrieved from, and
 * the key or index under which it was found there.
 */

public interface PedigreeValue {

    /**
     * Get the pedigree of this value
     *
     * @return the pedigree; for a root value its container is null
     */

    Pedigree getPedigree();

}
