/*
 * Carries one progress update: a status string id with null lines, or code 0 with a batch of log
 * lines.
 */
package mobi.allalix.refreshrate.a;

import java.util.List;

class LogLine {
    private int code;
    private List<String> lines;

    public LogLine(final int code, final List<String> lines) {
        this.code = code;
        this.lines = lines;
    }

    public List<String> getLines() {
        return lines;
    }

    public int getCode() {
        return code;
    }

}
