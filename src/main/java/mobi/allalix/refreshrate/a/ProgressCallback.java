/*
 * Marker type for the progress sink passed to readLogcat; it declares no methods.
 */
package mobi.allalix.refreshrate.a;

public interface ProgressCallback {

}
