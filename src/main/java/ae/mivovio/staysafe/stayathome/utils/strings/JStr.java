/*
 * Exposes the StrUtils singleton as a static field for Java callers.
 */
package ae.mivovio.staysafe.stayathome.utils.strings;

public class JStr {
    public static final StrUtils Utils = StrUtils.INSTANCE;
}
