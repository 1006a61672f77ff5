package com.oracle.determinations.interview.engine.data.error;

/**
 * An error whose message is already in the user's language, so hosts show it as it is instead of
 * looking up a localised text for it.
 */
public interface LocalisedError extends Error {
}
