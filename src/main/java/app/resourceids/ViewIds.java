/*
 * Exposes three fixed int constants, each set in a static block rather than inline.
 */
package app.resourceids;

public final class ViewIds {
  public static final int viewIdA;
  static {
    viewIdA = 2131361794;
  }
  public static final int viewIdB;
  static {
    viewIdB = 2131361824;
  }
  public static final int viewIdC;
  static {
    viewIdC = 2131361836;
  }
}
