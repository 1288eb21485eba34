/*
 * Measures named timing checkpoints and logs them at INFO. The static startTimer, endTimer and
 * setTimerInfo look up a PerfTimer by name in a shared concurrent map, creating it on first use,
 * and record System.currentTimeMillis on its Checkpoint list. removeTimer logs a summary through
 * reportTimes and drops the timer. A checkpoint must be started before it is ended, since
 * endCheckpoint ignores names it has not seen. Reports go through MstrLog.info, so they appear
 * only when the log threshold is INFO or lower.
 */
package com.ralrerix.android.utils.logging;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

@MSTRLogInclude(tag = MSTRLogFeature.Performance)
public class PerfTimer
{
    /**
     * A named interval whose times stay -1 until set; two checkpoints are equal when their names
     * match.
     */
    public static class Checkpoint
    {
        public Checkpoint(String name)
        {
            this.name = name;
        }

        String name;
        long startTime = -1;
        long endTime = -1;

        public void setEndTime(long endTime)
        {
            this.endTime = endTime;
        }

        public String getName()
        {
            return name;
        }

        @Override
        public boolean equals(Object another)
        {
            if (another == null)
            {
                return false;
            }

            if (another instanceof Checkpoint == false)
            {
                return false;
            }

            if (this == another)
            {
                return true;
            }

            // TextUtils.equals treats two null names as equal.
            return TextUtils.equals(this.name, ((Checkpoint)another).name);
        }

        public long getElapsed()
        {
            // Elapsed is given only when both times are positive and the end is not before the
            // start; e.g. start 1000 and end 1250 give 250, while a restart at 1300 with the old
            // end 1250 gives -1 until the checkpoint is ended again.
            if (this.startTime > 0 && this.endTime > 0)
            {
                return (this.startTime > this.endTime ? -1 : this.endTime - this.startTime);
            }

            return -1;
        }

        public void setStartTime(long l)
        {
            this.startTime = l;
        }
    }

    String timerName;

    String extraInfo;

    /**
     * Kept in first-start order; a name appears once, since startCheckpoint reuses an existing
     * entry.
     */
    ArrayList<Checkpoint> checkpoints = new ArrayList<PerfTimer.Checkpoint>();

    public PerfTimer(String name)
    {
        this.timerName = name;
    }

    public static void setTimerInfo(String timerName, String info)
    {
        PerfTimer localTimer = getOrCreateTimer(timerName);
        if (localTimer != null)
        {
            localTimer.setExtraInfo(info);
        }
    }

    public static void endTimer(String timerName, String checkPointName)
    {
        PerfTimer localTimer = getOrCreateTimer(timerName);
        if (localTimer == null)
        {
            return;
        }

        localTimer.endCheckpoint(checkPointName);
    }

    public static void startTimer(String timerName, String checkPointName)
    {
        PerfTimer localTimer = getOrCreateTimer(timerName);
        if (localTimer == null)
        {
            return;
        }

        localTimer.startCheckpoint(checkPointName);
    }

    static ConcurrentHashMap<String, PerfTimer> timers = new ConcurrentHashMap<String, PerfTimer>();

    /**
     * Returns null for a null or empty name, which makes each static entry point do nothing.
     */
    private static PerfTimer getOrCreateTimer(String timerName)
    {
        if (TextUtils.isEmpty(timerName))
        {
            return null;
        }

        PerfTimer timer = PerfTimer.timers.get(timerName);
        if (timer == null)
        {
            timer = new PerfTimer(timerName);
            // putIfAbsent settles a race where two threads create the same timer: the loser adopts
            // the stored instance, so both record into one list.
            PerfTimer existing = timers.putIfAbsent(timerName, timer);
            if (existing != null)
            {
                timer = existing;
            }
        }

        return timer;
    }

    private Checkpoint findCheckpoint(String checkPointName)
    {
        for (int i = 0; i < checkpoints.size(); i++)
        {
            if (TextUtils.equals(checkpoints.get(i).getName(), checkPointName))
            {
                return checkpoints.get(i);
            }
        }

        return null;
    }

    public static void removeTimer(String timerName)
    {
        // A timer not yet registered is created here and removed right after; with no checkpoints
        // it reports nothing.
        PerfTimer localTimer = getOrCreateTimer(timerName);
        if (localTimer == null)
        {
            return;
        }

        localTimer.reportTimes();
        PerfTimer.timers.remove(timerName);
    }

    public void setExtraInfo(String info)
    {
        this.extraInfo = info;
    }

    public synchronized void endCheckpoint(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            return;
        }

        // Ending a checkpoint that was never started is ignored; ending it again moves its end
        // time later.
        Checkpoint localCheckpoint = findCheckpoint(name);
        if (localCheckpoint == null)
        {
            return;
        }

        localCheckpoint.setEndTime(System.currentTimeMillis());
    }

    public synchronized void startCheckpoint(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            return;
        }

        Checkpoint localCheckpint = findCheckpoint(name);
        if (localCheckpint == null)
        {
            localCheckpint = new Checkpoint(name);
            checkpoints.add(localCheckpint);
        }

        // Restarting an existing checkpoint resets only its start; the old end time stays until it
        // is ended again.
        localCheckpint.setStartTime(System.currentTimeMillis());
    }

    public synchronized void reportTimes()
    {
        if (checkpoints == null || checkpoints.size() == 0)
        {
            return;
        }

        StringBuilder checkpointTimesBuilder = new StringBuilder();

        // One checkpoint gives a single line such as "[load][parse] time: 250ms"; the checkpoint
        // name is left out when it is empty or equals the timer name.
        if (checkpoints.size() == 1)
        {
            Checkpoint checkpoint = checkpoints.get(0);

            checkpointTimesBuilder.append("[").append(timerName).append("]");
            
            if (TextUtils.equals(timerName, checkpoint.name) == false && TextUtils.isEmpty(checkpoint.name) == false)
            {
                checkpointTimesBuilder.append("[").append(checkpoint.name).append("]");
            }

            if (TextUtils.isEmpty(extraInfo) == false)
            {
                checkpointTimesBuilder.append(", ").append(extraInfo).append(", ");
            }
            
            checkpointTimesBuilder.append(" time: ").append(checkpoint.getElapsed()).append("ms");
            MstrLog.info(checkpointTimesBuilder.toString());
        }
        else
        {
            // Sums only positive elapsed times, so unfinished checkpoints (-1) show in their own
            // lines but add nothing; e.g. 100 and -1 give a total of 100.
            long total = 0;

            for (int i = 0; i < checkpoints.size(); i++)
            {
                Checkpoint cp = checkpoints.get(i);

                checkpointTimesBuilder.append("[").append(cp.getName()).append("]").append(" time: ")
                    .append(cp.getElapsed()).append("ms").append("\n");

                long elapsed = cp.getElapsed();
                if (elapsed > 0)
                {
                    total += elapsed;
                }
            }

            StringBuilder appedBuffer = new StringBuilder();

            appedBuffer.append("[" + this.timerName + "]");

            if (TextUtils.isEmpty(this.extraInfo) == false)
            {
                appedBuffer.append(", ").append(this.extraInfo);
            }

            appedBuffer.append(", total time: ").append(total).append("ms").append("\n")
                .append(checkpointTimesBuilder.toString());

            MstrLog.info(appedBuffer.toString());
        }

        // Cleared after reporting, so the next report covers only checkpoints started afterwards.
        checkpoints.clear();
    }
    
   
}
