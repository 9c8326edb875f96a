/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.renrolin.tista;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.renrolin.tasta.permission.C2D_MESSAGE";
  }
}
