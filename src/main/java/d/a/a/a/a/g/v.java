/*
 * Declares an empty interface with no methods to implement.
 */
package d.a.a.a.a.g;

public interface v {
}
