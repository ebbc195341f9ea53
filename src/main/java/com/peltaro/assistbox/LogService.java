/*
 * Writes every message to logcat and, when the configured level allows it, builds a JSON record
 * with a Base64 message and hands it to a new thread. The thread posts the record to the service's
 * logger endpoint and appends it to a daily file on external storage. Configuration is static:
 * setLogParameters supplies the token, the endpoint and the ids, setLogLevel the threshold, and
 * setLogDirectory the file folder. Without a token or an endpoint the record goes only to the
 * file, and without a directory the file step does nothing.
 */
package com.peltaro.assistbox;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.peltaro.assistbox.enums.HttpRequestMethodEnum;
import com.peltaro.assistbox.enums.LogSeverityEnum;
import com.peltaro.assistbox.util.HttpRequestUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogService {
    private static final String TAG = "LogService";

    /**
     * Threshold for sending: a severity is sent when this value is at least its level, so higher
     * values send more.
     */
    private static Integer logLevel = 7;
    private static String accessToken;
    private static String path;
    /**
     * Both ids default to 0, and setLogParameters maps null to 0 as well.
     */
    private static Integer appointmentId = 0;
    private static Integer participantId = 0;
    /**
     * The date is fixed when the class loads, so a process running past midnight keeps writing to
     * the same day's file.
     */
    private static String logFileName = "assistbox-" + new SimpleDateFormat("yyyy-MM-dd'.log'", Locale.getDefault()).format(new Date());
    private static String logDirectory = null;

    public static void setLogDirectory(String logDirectory) {
        LogService.logDirectory = logDirectory;
    }

    /**
     * The file lives at /Android/data/<logDirectory>/<logFileName> under external storage. If
     * creating the file fails, the error is logged and the append is still attempted.
     */
    private static void appendLogToFile(String message) {
        if (logDirectory == null) {
            return;
        }

        File logFile = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + logDirectory + "/" + logFileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "appendLogToFile-> encountered error while creating new file", e);
            }
        }

        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
            Date now = new Date();
            String date = sdfDate.format(now);

            // Each line is prefixed with a yyyy-MM-dd-HH-mm-ss timestamp.
            bufferedWriter.append(date + " - " + message);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "encountered error while appending log", e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "appendLogToFile-> encountered error while closing buffered writer", e);
                }
            }
        }
    }

    public static void setLogLevel(Integer level) {
        // Null keeps the current level.
        LogService.logLevel = level == null ? LogService.logLevel : level;
    }

    public static void setLogParameters(String accessToken, String path, Integer appointmentId, Integer participantId) {
        LogService.accessToken = accessToken;
        LogService.path = path;
        LogService.appointmentId = appointmentId != null ? appointmentId : 0;
        LogService.participantId = participantId != null ? participantId : 0;
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
        // For example, with logLevel 7 a record is sent for any severity whose level is 7 or
        // lower.
        if (logLevel.compareTo(LogSeverityEnum.TRACE.getLevel()) >= 0) {
            try {
                sendLog(createLogRecord(tag + ": " + message, LogSeverityEnum.TRACE));
            } catch (JSONException e) {
                Log.e(TAG, "encountered error while sending trace log", e);
            }
        }
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        if (logLevel.compareTo(LogSeverityEnum.DEBUG.getLevel()) >= 0) {
            try {
                sendLog(createLogRecord(tag + ": " + message, LogSeverityEnum.DEBUG));
            } catch (JSONException e) {
                Log.e(TAG, "encountered error while sending debug log", e);
            }
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        if (logLevel.compareTo(LogSeverityEnum.INFO.getLevel()) >= 0) {
            try {
                sendLog(createLogRecord(tag + ": " + message, LogSeverityEnum.INFO));
            } catch (JSONException e) {
                Log.e(TAG, "encountered error while sending info log", e);
            }
        }
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
        if (logLevel.compareTo(LogSeverityEnum.WARN.getLevel()) >= 0) {
            try {
                sendLog(createLogRecord(tag + ": " + message, LogSeverityEnum.WARN));
            } catch (JSONException e) {
                Log.e(TAG, "encountered error while sending warning log", e);
            }
        }
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        // The throwable's message is appended to the text, and any exception from sending is
        // caught here.
        if (throwable != null) {
            message = message + ", error message: " + throwable.getMessage();
        }
        Log.e(tag, message);
        if (logLevel.compareTo(LogSeverityEnum.ERROR.getLevel()) >= 0) {
            try {
                sendLog(createLogRecord(tag + ": " + message, LogSeverityEnum.ERROR));
            } catch (Exception e) {
                Log.e(TAG, "encountered error while sending error log", e);
            }
        }
    }

    public static void critical(String tag, String message) {
        Log.wtf(tag, message);
        if (logLevel.compareTo(LogSeverityEnum.CRITICAL.getLevel()) >= 0) {
            try {
                sendLog(createLogRecord(tag + ": " + message, LogSeverityEnum.CRITICAL));
            } catch (JSONException e) {
                Log.e(TAG, "encountered error while sending critical log", e);
            }
        }
    }

    /**
     * The message is Base64 with NO_WRAP, so the record carries no line breaks. The "url" field
     * carries Base64 of "NATIVE_ANDROID_" plus the version name, and "encoded" marks both as
     * encoded.
     */
    private static JSONObject createLogRecord(String message, LogSeverityEnum type) throws JSONException {
        JSONObject log = new JSONObject();
        message = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
        String version = BuildConfigHelper.VERSION_NAME;
        String userAgent = "NATIVE_ANDROID_" + version;
        String url = Base64.encodeToString(userAgent.getBytes(), Base64.NO_WRAP);

        log.put("message", message);
        log.put("appointmentId", appointmentId);
        log.put("participantId", participantId);
        log.put("level", type.getLevel());
        log.put("url", url);
        log.put("referrer", "");
        log.put("encoded", true);

        return log;
    }

    private static void sendLog(JSONObject log) {
        // Each record gets its own thread, so callers never wait on the network or on file I/O.
        Thread thread = new Thread(() -> {
            if (accessToken == null || path == null) {
                appendLogToFile(log.toString());
                return;
            }
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            // The raw access token goes in an "Auth" header.
            header.put("Auth", accessToken);
            try {
                HttpRequestUtil.sendRequest(HttpRequestMethodEnum.POST, path + "/rest/api/loggers", header, log.toString());
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "sendLog error:", e);
            } finally {
                // The file copy is written whatever the outcome of the POST.
                appendLogToFile(log.toString());
            }
        });
        thread.start();
    }

}
