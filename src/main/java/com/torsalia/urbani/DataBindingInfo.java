/*
 * Declares a public class with no fields or methods.
 */
package com.torsalia.urbani;

public class DataBindingInfo {

}
