/*
 * Runs the logcat reader on a background thread and turns each published batch into listener calls
 * on the UI thread. doInBackground blocks in AdbLogSource.readLogcat until the task is cancelled
 * or the connection fails, and every batch comes through publishUpdate into onProgressUpdate.
 * Lines are matched by substring in a fixed order, so a line with several markers fires only the
 * first matching branch. A value that fails to parse is skipped; any other exception ends the rest
 * of the update and is logged to Crashlytics.
 */
package mobi.allalix.refreshrate.a;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

class LogcatTask extends AsyncTask<Void, LogLine, Void> {
    RateListener listener;
    private LogSource source;

    @Override
    protected Void doInBackground(Void... voids) {
        // Uses the key pair that the LogcatController constructor stored in its static field.
        source = new AdbLogSource(LogcatController.keyPair);
        ((AdbLogSource) source).readLogcat(new ProgressForwarder(this));
        return null;
    }

    // publishProgress is protected, so the forwarder publishes through here
    void publishUpdate(final LogLine update) {
        publishProgress(update);
    }

    @Override
    protected void onProgressUpdate(final LogLine... updates) {
        try {
            for (final LogLine update : updates) {
                // Status updates carry null lines and so produce no calls here.
                if (update.getLines() != null) for (final String line : update.getLines()) {
                    // Example: "keycode:3, keyAction:0" splits on the comma, and the text after
                    // the last colon of each part gives keycode 3 and action 0.
                    if (line.contains("keyAction")) {
                        try {
                            final String[] fields = line.split(",");
                            // If the line has no comma, fields[1] throws out of bounds. The outer
                            // catch logs it, and the rest of the batch is skipped.
                            final int action = Integer.parseInt(fields[1].split(":")[fields[1].split(":").length - 1].trim());
                            final int keycode = Integer.parseInt(fields[0].split(":")[fields[0].split(":").length - 1].trim());

                            listener.onKeyAction(keycode, action);
                        } catch (NumberFormatException ignored) {

                        }
                    } else if (line.contains("(for last 120 frames)")) {
                        // The text after the last '=' is parsed, so a line ending "(for last 120
                        // frames) = 59.94" reports 59.94.
                        final String[] parts = line.split("=");
                        if (parts.length > 1) {
                            try {
                                listener.onRefreshRate(Float.parseFloat(parts[parts.length - 1].trim()));
                            } catch (NumberFormatException ignored) {

                            }
                        }
                    } else {
                        if (line.contains("NvMMLiteOpen")) {

                            listener.onDisplayOpened();

                        } else if (line.contains("NVMEDIAFrameStatusReporting")) {

                            listener.onFrameStatus();

                        } else if (line.contains("Display Resolution")) {
                            // Splits on lowercase x and strips ')': "Display Resolution
                            // (3840x2160)" gives 2160, reported as the physical height.
                            final String[] parts = line.split("x");
                            if (parts.length > 1) {
                                final String resolution = parts[parts.length - 1].replace(")", "").trim();
                                try {
                                    listener.onPhysicalHeight(Integer.parseInt(resolution));
                                } catch (NumberFormatException ignored) {

                                }
                            }
                        } else if (line.contains("FrameRate = ")) {
                            final String[] parts = line.split("=");
                            if (parts.length > 1) {
                                try {
                                    // Only whole-number text parses here. The int is widened to
                                    // float so that 24 and 30 can be swapped for the fractional
                                    // rates below.
                                    float frameRate = Integer.parseInt(parts[parts.length - 1].trim());

                                    // whole-number rates are reported for their NTSC counterparts
                                    if (frameRate == 24.000f) {
                                        frameRate = 23.976f;
                                    }
                                    if (frameRate == 30.000f) {
                                        frameRate = 29.970f;
                                    }
                                    listener.onRefreshRate(frameRate);
                                } catch (NumberFormatException ignored) {

                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public LogcatTask(final RateListener listener) {
        this.listener = listener;
    }

}
