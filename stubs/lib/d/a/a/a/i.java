// Stand-in for the crash-reporting SDK's entry point, which no registry here serves: c() is its
// logger.
package d.a.a.a;

public class i {

    private static final e logger = new e();

    public static e c() {
        return logger;
    }
}
