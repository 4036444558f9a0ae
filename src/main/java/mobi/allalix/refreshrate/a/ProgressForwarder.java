/*
 * Wraps each status code and line batch in a LogLine and passes it to the owning LogcatTask to be
 * published.
 */
package mobi.allalix.refreshrate.a;

import java.util.List;

class ProgressForwarder implements ProgressCallback {
    final LogcatTask task;

    ProgressForwarder(final LogcatTask task) {
        this.task = task;
    }

    public void publish(final int code, final List<String> lines) {
        task.publishUpdate(new LogLine(code, lines));
    }
}
