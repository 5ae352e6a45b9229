/* Stand-in for the vendor's oracle.spatial.esapi.DataValidator: output text clean-up that keeps
 * JSON intact, written for this project. */
package oracle.spatial.esapi;

public class DataValidator {

    /**
     * Returns the text unchanged (null stays null), except that with dropControlChars set the
     * ASCII control characters other than \n, \r and \t are removed. Quotes, braces, brackets,
     * colons, commas and backslashes are kept, since whole JSON documents pass through here.
     */
    public static String sanitize(String s, boolean dropControlChars) {
        if (s == null || !dropControlChars) {
            return s;
        }
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean drop = (c < 0x20 && c != '\n' && c != '\r' && c != '\t') || c == 0x7f;
            if (drop && sb == null) {
                sb = new StringBuilder(s.length());
                sb.append(s, 0, i);
            } else if (!drop && sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
