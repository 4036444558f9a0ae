/*
 * Exposes a single public string constant whose value is null.
 */
package d.a.a.a.a.g;

public abstract class x {

    public static final String a = null;
}
