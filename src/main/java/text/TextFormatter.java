package text;

/**
 * The last step before text reaches a printer: backslash escapes left in the text become the
 * characters they stand for. Printer codes such as ESC and GS sequences are kept.
 */
public class TextFormatter {
    public static String format(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(i + 1);
            int digits = next == 'x' ? 2 : next == 'u' ? 4 : 0;
            if (digits > 0) {
                try {
                    out.append((char) Integer.parseInt(text.substring(i + 2, i + 2 + digits), 16));
                    i += 1 + digits;
                } catch (RuntimeException e) {
                    // Not followed by hex digits: the text is kept as it is
                    out.append(c);
                }
                continue;
            }
            int at = "nrtf\\".indexOf(next);
            if (at < 0) {
                out.append(c);
                continue;
            }
            out.append("\n\r\t\f\\".charAt(at));
            i++;
        }
        return out.toString();
    }
}
