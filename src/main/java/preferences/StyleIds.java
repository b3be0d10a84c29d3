/*
 * Holds three resource ids as int constants for use from code.
 */
package preferences;

/**
 * Resource id constants.
 */
public final class StyleIds {
    public static final int styleFirst = 2131558400;
    public static final int styleSecond = 2131558401;
    public static final int styleThird = 2131558403;
}
