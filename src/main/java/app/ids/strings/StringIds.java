/*
 * Holds the integer string identifier constant named APP_NAME.
 */
package app.ids.strings;

public final class StringIds {
  public static final int APP_NAME = 2131820591;
}
