/*
 * Holds integer view identifier constants for list, header and footer.
 */
package app.ids.views;

public final class ViewIds {
  public static final int LIST_VIEW = 2131361794;

  public static final int HEADER_VIEW = 2131361823;

  public static final int FOOTER_VIEW = 2131361835;
}
