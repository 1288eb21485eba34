/*
 * Moves crash tombstone files from the app's files directory into a second "recorded" directory,
 * logging an excerpt of each on the way. archiveCrashes runs on TaskExecutor and refreshes the
 * static tombstoneFiles array through loadTombstoneFiles. For each file it calls readCrashReport,
 * which sends the text through MstrLog.errorWithTag, and then renames the file. Moving each file
 * after it is logged keeps a later call from reporting the same crash again.
 */
package com.ralrerix.android.utils.logging;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CrashRecorder
{
    private static final String tombstoneDir = MstrApplication.getInstance().getFilesDir()
        .getAbsolutePath() + "/tombstones/";

    public static final String recordedCrashDir = MstrApplication.getInstance().getFilesDir()
        .getAbsolutePath() + "/recorded_crash/";

    /**
     * Shared between calls, and left as previously set when the tombstone directory is absent.
     */
    private static File[] tombstoneFiles = null;

    private static void loadTombstoneFiles()
    {
        File file = new File(tombstoneDir);
        if (file.exists() && file.isDirectory())
        {
            tombstoneFiles = file.listFiles();
        }
    }

    public static void archiveCrashes()
    {
        TaskExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    loadTombstoneFiles();
                    if (tombstoneFiles != null)
                    {
                        File recordDir = new File(recordedCrashDir);
                        if ((!recordDir.exists() || !recordDir.isDirectory()))
                        {
                            recordDir.mkdir();
                        }

                        for (File reportFile : tombstoneFiles)
                        {
                            // An exception here skips the rename and ends the loop, so this file
                            // and the rest stay in the tombstone directory; the catch below
                            // discards it.
                            readCrashReport(reportFile);
                            reportFile.renameTo(new File(recordedCrashDir + reportFile.getName()));
                        }
                    }
                }
                catch (Exception ex)
                {
                    MstrLog.ignoreThrowable(ex);
                }
            }
        });
    }

    private static void readCrashReport(File reportFile) throws IOException
    {
        BufferedReader reader = new BufferedReader(new FileReader(reportFile));

        String line = null;
        StringBuilder crash = new StringBuilder();

        // Skip the first line
        reader.readLine();

        // Keeps the lines up to and including the first one containing "Crash time:", joined by
        // newlines; e.g. header, A, B, "Crash time: x", C yields "A\nB\nCrash time: x".
        while ((line = reader.readLine()) != null)
        {
            crash.append(line);

            if (line.contains("Crash time:"))
            {
                break;
            }
            else
            {
                crash.append('\n');
            }
        }

        reader.close();
        MstrLog.errorWithTag("MSTR Crash Capture", crash.toString());
    }
}
