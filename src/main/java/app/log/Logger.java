/*
 * Records diagnostic lines in log.txt inside the app's external cache directory and sends them by
 * email. writeLog appends a timestamped entry only while the LogPreferences flag is on, and it
 * holds a shared static monitor while it writes. isLogEmpty counts the lines in the file. sendLog
 * gathers device details, reads the log through readLog and hands an email intent to a chooser.
 * Reading the log for sending clears the whole cache directory, so the next send starts from an
 * empty log.
 */
package app.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitia.garmin.sendpoi.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Logger {

    /**
     * Single shared instance; the private LogReporter constructor keeps it the only one.
     */
    public static final LogReporter Companion = new LogReporter();
    /**
     * Monitor held by writeLog, so appends from different threads go into the file one at a time
     * and don't interleave.
     */
    private static final Object[] lock = new Object[0];

    public static final class LogReporter {

        private LogReporter() {
        }

        /**
         * Builds " name:X release:R sdk:N", where X is the name of the public Build.VERSION_CODES
         * field at index SDK_INT+1. For SDK_INT 30 that is fields[31], used only if there are at
         * least 32 fields; otherwise " int:30" is written. When the manufacturer is "Simulator",
         * the name/int part is left out.
         */
        private String describeDevice() {
            int version = Build.VERSION.SDK_INT;
            StringBuilder builder = new StringBuilder();
            Field[] fields = Build.VERSION_CODES.class.getFields();
            if (!TextUtils.equals(Build.MANUFACTURER, "Simulator")) {
                if (version + 1 < fields.length) {
                    String valueName = fields[version + 1].getName();
                    builder.append(" name:");
                    builder.append(valueName);
                } else {
                    builder.append(" int:");
                    builder.append(version);
                }
            }
            builder.append(" release:").append(Build.VERSION.RELEASE);
            builder.append(" sdk:").append(version);
            return builder.toString();
        }

        /**
         * Returns "log empty" when there is no cache directory, when the file is missing and when
         * a read fails. Lines are joined with "\n", so the result always ends with one.
         */
        private String readLog(Context context) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                return "log empty";
            }
            File absoluteFile = new File(cacheDir, "log.txt");

            try (FileInputStream fis = new FileInputStream(absoluteFile);
                 BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    sb.append("\n");
                    line = br.readLine();
                }
                br.close();
                String result = sb.toString();
                fis.close();

                // Reading consumes the log. On success the cache directory is emptied after both
                // streams are closed; on failure the file is kept, and both are closed on leaving.
                clearLog(context);

                return result;

            } catch (Exception e) {
                e.printStackTrace();
                return "log empty";
            }

        }

        /**
         * Returns true when there is no cache directory or the file can't be opened. Otherwise it
         * skips to the end and counts the line terminators read. writeLog puts "\n" before every
         * entry, so one entry gives a count of 1 and is not empty. Text with no newline at all
         * gives 0 and counts as empty.
         */
        public boolean isLogEmpty(Context context) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                File absoluteFile = new File(cacheDir, "log.txt");
                try (LineNumberReader reader =
                        new LineNumberReader(new BufferedReader(new FileReader(absoluteFile)))) {
                    try {
                        reader.skip(Long.MAX_VALUE);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return reader.getLineNumber() <= 0;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        public void logError(Context context, String message) {
            writeLog(context, null, message);
        }

        /**
         * A null or empty tag falls back to "LogUtil", which is always the header for entries from
         * logError.
         */
        public void writeLog(Context context, String tag, String message) {

            String header = tag;
            if (TextUtils.isEmpty(header)) {
                header = "LogUtil";
            }

            if (!LogPreferences.isLogEnabled(context)) {
                return;
            }

            Log.e(header, message);

            // Write failures are swallowed, so callers never see an IOException; the logcat line
            // above has still been emitted.
            try {
                synchronized (lock) {
                    Date now = new Date();
                    SimpleDateFormat dateFormat =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    File cacheDir = context.getExternalCacheDir();
                    if (cacheDir != null) {
                        File absoluteFile = new File(cacheDir, "log.txt");

                        if (!absoluteFile.exists()) {
                            absoluteFile.createNewFile();
                        }

                        // Append mode keeps earlier entries. Closing the writer at the end of the
                        // block flushes its 1024-char buffer.
                        try (Writer output = new BufferedWriter(new FileWriter(absoluteFile, true), 1024)) {
                            output.write("\n");

                            // For example, header "LogUtil" and message "boom" add a newline and
                            // then "1.3.3 <yyyy-MM-dd HH:mm:ss.SSS> -> LogUtil : boom".
                            String newLog = "1.3.3 " + dateFormat.format(now) + " -> " + header + " : " + message;
                            output.write(newLog);
                        }
                    }
                }
            } catch (IOException ignore) {
            }

        }

        /**
         * Deletes every file directly inside the external cache directory, not only log.txt.
         * File.delete leaves any non-empty subdirectory in place.
         */
        public void clearLog(Context context) {
            File directory = context.getExternalCacheDir();
            if (directory != null) {
                // get all the files from a directory
                String[] fList = directory.list();
                for (String fl : fList) {
                    File f = new File(directory.getPath(), fl);
                    f.delete();
                }
            }
        }

        /**
         * readLog runs while the body is being built, so the cache directory is cleared before the
         * chooser appears, whether or not a mail is sent. message_log receives five arguments in
         * this order: "1.3.3", the device description, the manufacturer, the model and the log
         * text.
         */
        public void sendLog(Context context) {
            String phoneStuff = describeDevice();
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(
                Intent.EXTRA_EMAIL,
                new String[]{"logs@app.example"}
            );
            emailIntent.putExtra(
                    Intent.EXTRA_TEXT, context.getResources().getString(
                    R.string.message_log,
                    "1.3.3",
                    phoneStuff,
                    manufacturer,
                    model,
                    readLog(context)
            )
            );
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Poi Garmin Log");
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        }
    }
}
