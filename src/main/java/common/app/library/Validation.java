/*
 * True for a null string or one with no characters.
 */
package common.app.library;

public class Validation {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
