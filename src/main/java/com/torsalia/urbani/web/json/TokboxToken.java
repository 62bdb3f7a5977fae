package com.torsalia.urbani.web.json;

/**
 * Answer to the Tokbox token request. Nothing of it is read.
 */
public class TokboxToken {
}
