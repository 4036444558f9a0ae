// Stand-in for a settings type of the crash-reporting SDK, which no registry here serves: the
// record w holds one, and nothing here reads its members.
package d.a.a.a.a.g;

public class n {
}
