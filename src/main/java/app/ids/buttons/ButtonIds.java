/*
 * Holds the integer identifier constant named OK_BUTTON.
 */
package app.ids.buttons;

public final class ButtonIds {
  public static final int OK_BUTTON = 2131296740;
}
