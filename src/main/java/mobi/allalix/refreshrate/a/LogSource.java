/*
 * Marker type for log readers; it declares no methods.
 */
package mobi.allalix.refreshrate.a;

public interface LogSource {

}
