/*
 * Groups a long and five component objects into final fields. The constructor accepts three more
 * arguments, g, i and j, and stores none of them.
 */
package d.a.a.a.a.g;

public class w {
    public final b_2 e;
    public final n d;
    public final p c;
    public final q b;
    public final e a;
    public final long f;

    public w(long f, e a, q b, p c, n d, b_2 e, g g, int i, int j) {
        this.f = f;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}
