/*
 * Collects timing data for one measured session in a single process-wide instance. start() stamps
 * the session start and turns recording on; callers then post started and finished timing records,
 * plus request start and end events, into synchronized lists. stop() stamps the end and gives each
 * finished record the start time of a matching started record, dropping finished records that have
 * no match. It then logs a text report built by getPerformanceReport and clears every list.
 * Recording calls made while no session is running are ignored, every reported offset is measured
 * from the session start time, and an optional listener is told when a session starts and stops.
 */
package com.ralrerix.android.ui;

import android.util.Log;

import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.PerformanceLogger;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceMonitor {
    /**
     * Reuses PerformanceLogger's tag so report lines appear under the same log tag.
     */
    private static final String TAG = PerformanceLogger.TAG;
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final PerformanceMonitor INSTANCE = new PerformanceMonitor();
    /**
     * Started records carry only a start time, and finished records only an end time until
     * discardUnmatchedRecords copies a start time in. Single calls on these wrapped lists lock the
     * list, but loops below lock the list object explicitly, as Collections.synchronizedList
     * requires for iteration.
     */
    private List<TimingRecord> startedRecords = Collections.synchronizedList(new ArrayList<TimingRecord>());
    private List<TimingRecord> finishedRecords = Collections.synchronizedList(new ArrayList<TimingRecord>());
    /**
     * Requests waiting for endRequest; a name match moves a request to finishedRequests.
     */
    private List<RequestRecord> pendingRequests = Collections.synchronizedList(new ArrayList<RequestRecord>());
    private List<RequestRecord> finishedRequests = Collections.synchronizedList(new ArrayList<RequestRecord>());
    private String documentName;
    private long startTime;
    private long endTime;
    /**
     * Set by start and cleared by stop; every add, startRequest and endRequest call checks it, and
     * stop does nothing while it is false.
     */
    private boolean recording;

    private PerformanceMonitor(){}

    public static PerformanceMonitor getInstance(){
        return INSTANCE;
    }

    /**
     * Only the four lists are emptied; documentName, startTime and endTime keep their values.
     */
    public void clearRecords(){
        startedRecords.clear();
        finishedRecords.clear();
        pendingRequests.clear();
        finishedRequests.clear();
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    //CHECKSTYLE:OFF
    public List<String> getPerformanceReport(){
        // Lines come out in this order: header, summary, one line per top-level phase, one line
        // per finished request, then the long-running controller records.
        List<String> data = new ArrayList<String>();
        data.add("*********** Performance Diagnosis ***********");
        data.add("Summary Stats:");
        data.add("Document's Name:" + documentName);
        data.add("Total Time:" + (endTime - startTime));

        TimingRecord request = null;
        TimingRecord modelCreation = null;
        TimingRecord controllersBuilding = null;
        TimingRecord viewerCreation = null;
        TimingRecord drawing = null;
        TimingRecord viewerContentRender = null;
        // Each later record of a phase type overwrites the earlier one, so the last finished
        // record of each type is reported; the two controller types fall to default here and are
        // listed further down.
        synchronized (finishedRecords) {
            for (int i = 0; i < finishedRecords.size(); i++) {
                TimingRecord record = finishedRecords.get(i);
                switch (record.type) {
                    case REQUEST:
                        request = record;
                        break;
                    case MODELCREATION:
                        modelCreation = record;
                        break;
                    case CONTROLLERSBUILDING:
                        controllersBuilding = record;
                        break;
                    case VIEWERCREATION:
                        viewerCreation = record;
                        break;
                    case DRAWING:
                        drawing = record;
                        break;
                    case VIEWERCONTENTRENDER:
                        viewerContentRender = record;
                        break;
                    default:
                        break;
                }
            }
        }

        data.add(describeRecord(request, "REQUEST"));
        data.add(describeRecord(modelCreation, "MODELCREATION"));
        data.add(describeRecord(controllersBuilding, "CONTROLLERSBUILDING"));
        data.add(describeRecord(viewerCreation, "VIEWERCREATION"));
        data.add(describeRecord(drawing, "DRAWING"));
        data.add(describeRecord(viewerContentRender, "VIEWERCONTENTRENDER"));

        data.add("Request Process Stats:");
        synchronized (finishedRequests){
            for (int i = 0; i < finishedRequests.size(); i ++) {
                RequestRecord record = finishedRequests.get(i);
                // Offsets are taken from the session start: with a session start of 1000 and a
                // request from 1200 to 1500, the line reads "Request t: 300, starts at:200 ends
                // at:500". taskId prints as "null" when startRequest found no params object.
                long duration = record.endTime - record.startTime;
                data.add("Request " + record.taskId + ": " + duration + ", starts at:" + (record
                        .startTime - startTime) + " ends at:" + (record.endTime - startTime));
            }
        }
        data.add("Rendering Process Stats:");
        synchronized (finishedRecords){
            for (int i = 0; i < finishedRecords.size(); i++) {
                TimingRecord record = finishedRecords.get(i);
                long duration = record.endTime - record.startTime;
                RecordType type = record.getType();
                // Only controller records that took more than 10 ms are listed, and each is
                // labelled with its data's toString; after discardUnmatchedRecords such records
                // exist only if matches saw non-null data.
                if (duration > 10 && (type == RecordType.CONTROLLERLOADINGMODEL || type ==
                        RecordType.CONTROLLINGPOPULATINGCONTENTS)) {
                    data.add(record.data.toString() + " " + record.getType() + " : " + duration
                            + ", starts at: " + (record.startTime - startTime) + " ends at:" + (record.endTime - startTime));
                }
            }
        }
        return data;
    }
    //CHECKSTYLE:ON

    public void logReport(){
        // Each report line goes to the debug log separately.
        for(String line : getPerformanceReport()){
            Log.d(TAG, line);
        }
    }

    // gives each finished record the start time of its matching started record, drops those without one
    public void discardUnmatchedRecords(){
        // Unmatched records are gathered here and removed after the loop, because removing while
        // indexing would skip the following element.
        List<TimingRecord> toBeCleared = new ArrayList<TimingRecord>();
        synchronized (finishedRecords){
            for (int i = 0; i < finishedRecords.size(); i++) {
                TimingRecord finishedRecord = finishedRecords.get(i);
                boolean noMatched = true;
                // Locks are taken in the order finishedRecords then startedRecords. The first
                // matching started record in insertion order wins, and started records are not
                // consumed, so two REQUEST starts at 100 and 400 with finishes at 300 and 600 both
                // take start 100.
                synchronized (startedRecords) {
                    for (int j = 0; j < startedRecords.size(); j++) {
                        TimingRecord startedRecord = startedRecords.get(j);
                        if (matches(startedRecord, finishedRecord.type, finishedRecord.data)){
                            finishedRecord.startTime = startedRecord.startTime;
                            noMatched = false;
                            break;
                        }
                    }
                }
                if (noMatched) {
                    toBeCleared.add(finishedRecord);
                }
            }
        }
        // TimingRecord does not override equals, so removeAll removes exactly the collected
        // instances.
        finishedRecords.removeAll(toBeCleared);
    }

    public void start(){
        // Timestamp first, then recording on, then clearing, so records left over from an earlier
        // session are dropped.
        startTime = System.currentTimeMillis();
        recording = true;
        clearRecords();
        if (this.listener != null){
            this.listener.onStart();
        }
    }

    public void stop(){
        // A stop without a running session does nothing, so repeated stop calls do not log twice.
        if (recording) {
            endTime = System.currentTimeMillis();
            // Matching must come before logReport so that durations use the paired start times,
            // and clearRecords must come after it so the report still sees the data.
            discardUnmatchedRecords();
            logReport();
            recording = false;
            clearRecords();
            if (this.listener != null) {
                this.listener.onStop();
            }
        }
    }

    public static class RequestRecord {
        private long startTime;
        private long endTime;
        private String name;
        private String taskId;
    }

    public void startRequest(String requestName, String json) {
        if (recording) {
            RequestRecord record = new RequestRecord();
            record.startTime = System.currentTimeMillis();
            record.name = requestName;
            try {
                // A JSONException is swallowed; the record is still queued, with taskId left null.
                JSONObject requestJO = JsonUtils.parseJson(json);
                JSONObject paramsJO = requestJO.optJSONObject("params");
                if (paramsJO != null) {
                    // optString yields an empty string rather than null when taskId is absent.
                    record.taskId = paramsJO.optString("taskId");
                }
            }catch(JSONException e){
                MstrLog.ignoreThrowable(e);
            }
            pendingRequests.add(record);
        }
    }

    public void endRequest(String requestName){
        if (recording) {
            long endTime = System.currentTimeMillis();
            // The first pending request with the same name is closed, so duplicates close in the
            // order they started; an end with no pending match is ignored. Removing inside the
            // loop is followed at once by break, so the index is not used again.
            synchronized (pendingRequests) {
                for (int i = 0; i < pendingRequests.size(); i++) {
                    RequestRecord record = pendingRequests.get(i);
                    if (record.name.equals(requestName)) {
                        record.endTime = endTime;
                        pendingRequests.remove(record);
                        finishedRequests.add(record);
                        break;
                    }
                }
            }
        }
    }

    public static class TimingRecord{
        private long startTime;
        private long endTime;
        private RecordType type;
        private Object data;

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setData(Object data){
            this.data = data;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public RecordType getType(){
            return type;
        }

        public void setType(RecordType type) {
            this.type = type;
        }
    }

    public enum RecordType {
        REQUEST,
        MODELCREATION,
        CONTROLLERSBUILDING,
        VIEWERCREATION,
        DRAWING,
        VIEWERCONTENTRENDER,
        CONTROLLERLOADINGMODEL,   // innerboundary to calculate each controller's loading model time
        CONTROLLINGPOPULATINGCONTENTS //inner boundary to calculate each controller's rendering model time
    }

    /**
     * Only the start time, type and data are set; the end time stays 0.
     */
    public void addStartedRecord(RecordType type, Object data){
        if (recording) {
            TimingRecord timingRecord = new TimingRecord();
            timingRecord.setStartTime(System.currentTimeMillis());
            timingRecord.setType(type);
            timingRecord.setData(data);
            startedRecords.add(timingRecord);
        }
    }

    /**
     * Only the end time, type and data are set; the start time stays 0 until
     * discardUnmatchedRecords finds a match.
     */
    public void addFinishedRecord(RecordType type, Object data){
        if (recording) {
            TimingRecord timingRecord = new TimingRecord();
            timingRecord.setEndTime(System.currentTimeMillis());
            timingRecord.setType(type);
            timingRecord.setData(data);
            finishedRecords.add(timingRecord);
        }
    }

    private boolean matches(TimingRecord startedRecord, RecordType type, Object data){
        // For the two controller types, both the type and the data must be equal, so each
        // controller's end pairs with that controller's own start; every other type pairs on type
        // alone.
        if (type == RecordType.CONTROLLERLOADINGMODEL || type == RecordType.CONTROLLINGPOPULATINGCONTENTS){
            return startedRecord.type.equals(type) && data != null && startedRecord.data.equals(data);
        }
        return startedRecord.type.equals(type);
    }

    public String describeRecord(TimingRecord record, String readableStr){
        String result;
        if (record != null){
            // With a session start of 1000 and a record from 1050 to 1250, the result is "DRAWING
            // Time: 200, starts at:50 ends at:250"; readableStr is used only when the record is
            // null.
            result = record.type + " Time: " + (record.endTime - record.startTime) + ", starts at:" +
                    (record.startTime - startTime) + " ends at:" + (record.endTime - startTime);
        } else{
            result = "No record for " + readableStr;
        }
        return result;
    }

    //interfaces
    private PerformanceListener listener;
    public interface PerformanceListener {
           void onStart();
           void onStop();
    }

}
