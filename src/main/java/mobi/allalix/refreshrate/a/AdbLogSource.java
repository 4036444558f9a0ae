/*
 * Reads filtered logcat output from the device's own ADB daemon over a local TCP socket. It passes
 * the output, in batches of lines, to the LogcatTask behind the given ProgressForwarder. The
 * stored key pair authenticates the connection, and the log buffer is cleared first. Status string
 * ids are published with null lines before reading starts, then each read is published with code
 * 0. Reading ends when the owning task is cancelled or when an I/O error is passed to its
 * listener.
 */
package mobi.allalix.refreshrate.a;

import android.util.Base64;
import android.util.Log;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import mobi.allalix.refreshrate.R;

public class AdbLogSource implements LogSource {
    private static final String TAG = "i";
    private AdbConnection connection = null;
    private KeyPair keyPair;

    public void readLogcat(final ProgressCallback callback) {
        // The cast allows only a ProgressForwarder here; it gives the reader the owning task,
        // which it needs for cancellation checks and error reporting.
        final ProgressForwarder progress = (ProgressForwarder) callback;
        try {
            try {
                progress.publish(R.string.status_connecting, null);
                // Port 5555 is the network ADB port. The constructor's key pair is handed to
                // adblib with a Base64 encoder that adds no line breaks.
                connection = AdbConnection.create(new Socket("localhost", 5555),
                        AdbCrypto.loadAdbKeyPair((data) -> Base64.encodeToString(data, Base64.NO_WRAP), keyPair));
                connection.connect();
                progress.publish(R.string.status_opening, null);
                // Clearing the buffer first drops entries written before this connection, so old
                // rate lines are not parsed again.
                connection.open("shell:logcat -c");
                // -v raw drops the logcat header so each line is the bare message, and -e keeps
                // only messages that match one of the listed alternatives.
                final AdbStream stream = connection.open("shell:logcat -v raw -e \"" +
                        "FrameRate\\(for last 120 frames\\)" +
                        "|handleComboKeys" +
                        "|NvMMLiteOpen" +
                        "|NVMEDIAFrameStatusReporting" +
                        "|Display Resolution" +
                        "|FrameRate = " +
                        "\"");
                progress.publish(R.string.status_active, null);
                while (!progress.task.isCancelled()) {
                    final List<String> lines = new ArrayList<>();
                    // One read may hold several lines; splitting on LF or CRLF and dropping blanks
                    // builds the batch, which can be empty.
                    for (String line : new String(stream.read()).split("\\r?\\n")) {
                        if (!line.isEmpty()) lines.add(line);
                    }
                    progress.publish(0, lines);
                }
            } catch (final InterruptedException ignored) {
                connection.close();
            }
        } catch (final IOException ex) {
            Log.w(TAG, ex);
            final String message = ex.getLocalizedMessage();
            // This runs on the background thread, not the UI thread, so the listener must cope
            // with that.
            progress.task.listener.onError(message);

        } finally {
            // Closed on every exit, so a restarted reader leaves no connection behind.
            if (connection != null) {
                try {
                    connection.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    public AdbLogSource(final KeyPair keyPair) {
        super();
        this.keyPair = keyPair;
    }

}
