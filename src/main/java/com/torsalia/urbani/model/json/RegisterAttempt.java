package com.torsalia.urbani.model.json;

/**
 * Answer to the registration. Nothing of it is read; the status code tells the outcome.
 */
public final class RegisterAttempt {
}
