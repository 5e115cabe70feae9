import java.util.Vector;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtils {

    /**
     * Splits text at every separator. Empty pieces are kept, so "a\n\nb" gives "a", "" and "b".
     */
    public static String[] split(String separator, String text) {
        Vector pieces = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
