package com.ralrerix.android.utils;

import com.ralrerix.android.data.task.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide buffer of Task entries, capped at MAX_BUFFER_SIZE. When full, the oldest entry goes
 * first.
 */
public class LogBuffer {

    private static final int MAX_BUFFER_SIZE = 1000;
    private static LogBuffer instance = null;

    private List<Task> entries = Collections.synchronizedList(new ArrayList<Task>());

    private LogBuffer() {
    }

    public static synchronized LogBuffer getInstance() {
        if (instance == null) {
            instance = new LogBuffer();
        }
        return instance;
    }

    /**
     * Entries for which Task.create returns null are not stored. At 1000 entries, entry 0 is
     * removed before the new one is appended.
     */
    public void addEntry(String netId, String body) {
        Task entry = Task.create(netId, body);
        if (entry != null) {
            if (entries.size() >= MAX_BUFFER_SIZE) {
                entries.remove(0);
            }
            entries.add(entry);
        }
    }

    /**
     * The list is a copy, but the Task objects in it are the same ones the buffer holds.
     */
    public List<Task> getEntries() {
        return new ArrayList<>(entries);
    }

    /**
     * Updates only the first entry with that id, in insertion order. An id no longer in the buffer
     * is ignored.
     */
    public void updateEntry(String netId, boolean success, String responseData) {
        for (int i = 0; i < entries.size(); i++) {
            Task entry = entries.get(i);
            if (entry.getId().equals(netId)) {
                entry.complete(success);
                entry.setResponse(responseData);
                break;
            }
        }
    }

    public void clearEntries() {
        entries.clear();
    }
}
