package com.welromex.ee.stream;

/**
 * Interface implemented by objects that know their expression's Posture
 */

public interface PostureGetter {

    /**
     * Posture implements this by returning its own constant.
     */
    Posture getPosture();

}
