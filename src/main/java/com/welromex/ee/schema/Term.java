package com.welromex.ee.schema;

/**
 * A term is what a particle of a content model stands for once its occurrence limits are taken
 * away: an element declaration, a wildcard or a model group. In the finite state machine that
 * validates element content, each edge is labelled with the term it consumes.
 */
public interface Term {
}
