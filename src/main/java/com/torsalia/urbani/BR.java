/*
 * Integer ids for data-binding variables, one per bindable name, with _all fixed at 0.
 */
package com.torsalia.urbani;

public class BR {
  public static final int _all = 0;
  public static final int detailHandlers = 4;
  public static final int history = 5;
  public static final int isFromVisit = 6;
  public static final int previewHandlers = 3;
  public static final int profile = 2;
  public static final int special = 1;
}
