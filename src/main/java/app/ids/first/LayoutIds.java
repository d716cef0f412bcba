/*
 * Holds the integer layout identifier constant named MAIN.
 */
package app.ids.first;

public final class LayoutIds {
  public static final int MAIN = 2130969397;
}
