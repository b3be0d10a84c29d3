/*
 * Exposes four fixed int constants, each set in its own static block, so callers read them at run
 * time instead of inlining them.
 */
package app.resourceids;

public final class DrawableIds {
  public static final int resourceIdA;
  static {
    resourceIdA = 2130837532;
  }
  public static final int resourceIdB;
  static {
    resourceIdB = 2130837533;
  }
  public static final int resourceIdC;
  static {
    resourceIdC = 2130837534;
  }
  public static final int resourceIdD;
  static {
    resourceIdD = 2130837535;
  }
}
