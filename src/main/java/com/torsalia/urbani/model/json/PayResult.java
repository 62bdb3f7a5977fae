package com.torsalia.urbani.model.json;

/**
 * Answer to the free payment and to saving the medical history. Nothing of it is read; the status
 * code tells success.
 */
public final class PayResult {
}
