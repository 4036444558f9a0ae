// Stand-in for the crash-reporting SDK's settings holder, which no registry here serves: s builds
// the one instance with a null argument, and nothing here reads it.
package d.a.a.a.a.g;

class t {

    t(Object source) {
    }
}
