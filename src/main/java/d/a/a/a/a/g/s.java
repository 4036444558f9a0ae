/*
 * Keeps one package-wide static instance of t, constructed with a null argument.
 */
package d.a.a.a.a.g;

abstract class s {

    static final t a = new t(null);
}
