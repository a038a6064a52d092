/*
 * Keeps one shared, size-capped list of timestamped log lines in memory and mirrors it to a text
 * file in the app's private files directory. push appends a line and drops the oldest ones, and it
 * marks the list dirty. save rewrites the file only when the list is dirty, and load replaces the
 * list with the file's lines. getText joins the list for display.
 */
package com.solvevo.app.hybrid;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GLogMng {
    public static GLogMng instance = new GLogMng();

    /**
     * Oldest entry is at index 0, and each element is one fully formatted line.
     */
    private ArrayList<String>   logs        = new ArrayList<String>();
    /**
     * Only push checks this, so lowering it leaves extra entries until the next push, and load
     * does not trim either.
     */
    private int                 capacity    = 1000;
    private boolean             updated     = false;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private GLogMng() {
    }

    public void push(String tag, String log) {
        this.updated = true;
        this.logs.add(String.format("%s %s : %s", this.dateFormat.format(new Date()), tag, log));
        // Example: with capacity 1000, the 1001st push removes index 0 and keeps the newest 1000
        // lines.
        while(this.logs.size() > this.capacity) {
            this.logs.remove(0);
        }
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void load(Context context) {
        BufferedReader reader = null;
        ArrayList<String> logs = new ArrayList<String>();
        try {
            String canonicalPath = context.getFilesDir().getCanonicalPath();
            reader = new BufferedReader(new FileReader(canonicalPath + "/logfile.txt"));
            String line = reader.readLine();
            while(line != null) {
                logs.add(line);
                line = reader.readLine();
            }
            // The list is swapped only after the whole file is read, so on any failure, such as no
            // file yet, the current list stays.
            this.logs = logs;
        } catch(Exception e) {
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void save(Context context) {
        if(this.updated == false) {
            return;
        }

        BufferedWriter writer = null;
        try {
            String canonicalPath = context.getFilesDir().getCanonicalPath();
            // Passing false truncates the file, so it holds exactly the current list.
            writer = new BufferedWriter(new FileWriter(canonicalPath + "/logfile.txt", false));
            for(String log : this.logs) {
                writer.write(log);
                writer.newLine();
            }
            // Cleared only after every line is written, so a failed write leaves the flag set and
            // a later save tries again.
            this.updated = false;
        } catch(Exception e) {
        } finally {
            if(writer != null) {
                try {
                    writer.flush();
                } catch(Exception ex) {
                }
                try {
                    writer.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public String getText() {
        return String.join("\n", this.logs);
    }
}
