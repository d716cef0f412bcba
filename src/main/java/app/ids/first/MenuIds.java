/*
 * Holds integer identifier constants named ICON, TITLE and SUBTITLE.
 */
package app.ids.first;

public final class MenuIds {
  public static final int ICON = 2131165333;

  public static final int TITLE = 2131165334;

  public static final int SUBTITLE = 2131165335;
}
