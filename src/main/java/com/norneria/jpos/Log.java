package com.norneria.jpos;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Class for error tracing and diagnostics.
 */
public class Log {

    // Error levels
    /**
     * Debugging messages.
     */
    public static final int DEBUG = 0;

    /**
     * Information.
     */
    public static final int INFO = 1;

    /**
     * Warning.
     */
    public static final int WARNING = 2;

    /**
     * Fatal error.
     */
    public static final int FATAL = 3;

    /**
     * File output stream writer.
     */
    private static FileWriter fileWriter;

    /**
     * Print stream writer.
     */
    private static PrintWriter logprintwriter;

    /**
     * Default logging level.
     */
    private static int logLevel = INFO;

    /**
     * Indicates whether the log file os open.
     */
    private static boolean isOpen = false;
    
    /**
     * Return the current logging level.
     * @return Int containing current logging level. 
     */
    public static int getLogLevel(){
        return logLevel;
    }
    
    /**
     * Set the current logging level.
     * @param level int containing new logging level.
     */
    public static void setLogLevel(int level){
        logLevel = level;
    }

    /**
     * Initializes name of the log string file and sets debug level.
     * @param filename Filename for the error file.
     * @param level Error level.
     */
    public static void initLog(String filename, int level) {
        try {
            // The second argument opens the file in append mode, so entries from earlier runs are
            // kept.
            fileWriter = new FileWriter(filename, true);
            logprintwriter = new PrintWriter(fileWriter);
            isOpen = true;
        } catch (IOException ex) {
            System.err.println("Failed to create log file, " + ex.toString());
        }

        // The level is applied even when the file could not be opened, but nothing is written
        // until isOpen is true.
        logLevel = level;
    }

    /**
     * Send message to log with Debug level.
     * @param message Message String
     */
    public static void debug(String message) {
        // Each level passes only when logLevel is below the next level up. For example, with
        // logLevel INFO (1), debug is dropped while info and warning are written.
        if (logLevel < INFO) {
            sendLog("<DEBUG>   <" + message.trim() + ">");
        }
    }

    /**
     * Send message to log with Info level.
     * @param message Message String
     */
    public static void info(String message) {
        if (logLevel < WARNING) {
            sendLog("<INFO>    <" + message.trim() + ">");
        }
    }

    /**
     * Send message to log with Warning level.
     * @param message Message String
     */
    public static void warning(String message) {
        if (logLevel < FATAL) {
            sendLog("<WARNING> <" + message.trim() + ">");
        }
    }

    /**
     * Send message to log with Fatal level.
     * @param message Message String
     */
    public static void fatal(String message) {
        // Fatal messages are never filtered by logLevel. They are still dropped if the log is not
        // open.
        sendLog("<FATAL>   <" + message.trim() + ">");
    }

    /**
     * Calls log string with message.
     * @param message Message String
     */
    static void sendLog(String message) {

        // Until initLog succeeds, every message is silently discarded.
        if (!isOpen) {
            return;
        }

        // One timestamp is used for both the file line and the console echo so the two match.
        Date dt = new Date();

        // Locking the shared writer keeps lines from concurrent callers from interleaving, and
        // flush makes each line reach the file immediately.
        synchronized (logprintwriter) {
            logprintwriter.println("<" + DateFormat.getDateTimeInstance().format(dt) + ">" + message.trim());
            logprintwriter.flush();

            // The console echo happens only at DEBUG level.
            if (logLevel < INFO) {
                System.out.println("<" + DateFormat.getDateTimeInstance().format(dt) + ">" + message.trim());
            }
        }
    }
}
