/*
 * Static debugging helpers. The showlog overloads print values to Logcat, using each value as the
 * log tag and a fixed word as the message. The appendlog overloads turn each value into a line
 * with an arrow and a caller-given suffix, then append it with the time to a per-day text file. In
 * both families, string overloads split long input into several entries, and collection overloads
 * emit one entry per element. Every file write goes through appendSystemLog, which catches and
 * prints exceptions instead of passing them on.
 */
package com.ixvotra;

import android.database.Cursor;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class D {
        
        // logs the method names of the current call stack
        public static void showlog(){
        	// Frames come from the calling thread. With more than nine of them, only indexes 8
        	// down to 2 are logged, which is seven frames from outer to inner, each tagged with
        	// its method name and given a running count from 0.
        	StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        	if(ste.length > 9){
	        	int count = 0;
	        	for(int i = 8; i > 1; i--){
	        		Log.d(ste[i].getMethodName(),count + " infor_trace");	        		
	        		count++;
	        	}
        	}else{
	        	int count = 0;
	        	// Short stacks are logged whole, last frame first, so i runs from length down to 1
	        	// and reads index i-1.
	        	for(int i = ste.length; i > 0; i--){
	        		Log.d(ste[i-1].getMethodName(),count + " infor_trace");	        		
	        		count++;
	        	}
        	
        	}
        }
        
        public static void showlog(String info){

        	String[] split;
        	// Newlines take precedence over length: "a,b" then a newline then "c" gives the two
        	// entries "a,b" and "c". A 40-character line without a newline is split at commas, and
        	// anything of 30 characters or fewer stays one entry.
        	if(info.contains("\n")){
        		split = info.split("\n");
        	}else if(info.length() > 30){
        		split = info.split(",");
        	}else{
        		split = new String[1];
        		split[0] = info;
        	}
        	for(int i = 0; i < split.length; i++){
        		// The piece is the tag and the message is fixed, so the value appears in Logcat's
        		// tag column.
        		Log.d(split[i], "informacija");
        	}
        }
        
        public static void showlog(int info){
            Log.d(Integer.toString(info),"informacija");
        }
        
        public static void showlog(long info){
            Log.d(Long.toString(info),"informacija");
        }
        
        public static void showlog(String[] info){
            for(int i = 0; i < info.length; i++){
            	// The message carries the array index so that equal values can be told apart.
            	Log.d(info[i], "informacija " + i);
            }
        }
        
        public static void showlog(int[] info){
            for(int i = 0; i < info.length; i++){
            	Log.d(Integer.toString(info[i]), "informacija");
            }
        }
        
        public static void showlog(boolean info){
            Log.d(Boolean.toString(info), "informacija");
        }
        
        //parodo viska - cursoriu
        public static void showlog(Cursor mCursor, String sColumnName){
        	// An empty cursor logs nothing; otherwise every row is read and the cursor is left
        	// past the last row.
        	if (mCursor.moveToFirst()) {
        	  do {
        	    Log.d(mCursor.getString(mCursor.getColumnIndex(sColumnName)),"informacija");
        	  } while (mCursor.moveToNext());
        	}
        }
        
        //parodo viska - list
        public static void showlog(List <String> data){
            for(int i = 0; i < data.size(); i++){
            	Log.d(data.get(i),"informacija");
            }
        }
        
        //pranesha viska - ArrayList
        public static void showlog(ArrayList <String> data){
            // An argument whose static type is ArrayList binds to this overload rather than the
            // List one; the output is the same.
            for(int i = 0; i < data.size(); i++){
            	Log.d(data.get(i),"informacija");
            }
        }
        
        public static void showlog(float data){
            Log.d(Float.toString(data), "informacija");
        }
        
        public static void showlog(Set<String> data){
        	
        	// Entries follow the set's iteration order.
        	String [] mydata = data.toArray(new String[data.size()]);
            for(int i = 0; i < mydata.length; i++){
            	Log.d(mydata[i], "informacija");
            }
        
        }
        
        
        
        
        
        
        public static void appendlog(){
        	// This writes to Logcat, not to the log file.
        	showlog("appendlog");
        }
        
        public static void appendlog(String info, String optional_name){
        	
        	String[] split;
        	if(info.contains("\n")){
        		split = info.split("\n");
        	}else if(info.length() > 30){
        		// Unlike showlog, long strings are split at semicolons, and each piece is written
        		// as "piece --> optional_name".
        		split = info.split(";");
        	}else{
        		split = new String[1];
        		split[0] = info;
        	}
        	for(int i = 0; i < split.length; i++){
        		appendSystemLog(split[i] + " --> " + optional_name);
        	}
        }
        public static void appendlog(int info, String optional_name){
            appendSystemLog(Integer.toString(info) + " --> " + optional_name);
        }
        
        public static void appendlog(long info, String optional_name){
            appendSystemLog(Long.toString(info) + " --> " + optional_name);
        }
        
        public static void appendlog(String[] info, String optional_name){

            for(int i = 0; i < info.length; i++){
            	appendSystemLog(info[i] + " --> " + optional_name);
            }
        }
        
        public static void appendlog(int[] info, String optional_name){
            for(int i = 0; i < info.length; i++){
            	appendSystemLog(Integer.toString(info[i]) + " --> " + optional_name);
            }
        }
        
        public static void appendlog(boolean info, String optional_name){
            appendSystemLog(Boolean.toString(info) + " --> " + optional_name);
        }
        
        public static void appendlog(Cursor mCursor, String sColumnName, String optional_name){
        	if (mCursor.moveToFirst()) {
        	  do {
        		  // Same cursor walk as showlog, with one file line per row.
        		  appendSystemLog(mCursor.getString(mCursor.getColumnIndex(sColumnName)) + " --> " + optional_name);
        	  } while (mCursor.moveToNext());
        	}
        }
        
        public static void appendlog(List <String> data, String optional_name){
            for(int i = 0; i < data.size(); i++){
            	appendSystemLog(data.get(i) + " --> " + optional_name);
            }
        }
        
        public static void appendlog(ArrayList <String> data, String optional_name){
            for(int i = 0; i < data.size(); i++){
            	appendSystemLog(data.get(i) + " --> " + optional_name);
            }
        }
        
        public static void appendlog(float data, String optional_name){
        	appendSystemLog(Float.toString(data) + " --> " + optional_name);
        }
        
        public static void appendlog(Set<String> data, String optional_name){
        	
        	String [] mydata = data.toArray(new String[data.size()]);
            for(int i = 0; i < mydata.length; i++){
            	appendSystemLog(mydata[i] + " --> " + optional_name);
            }
        
        }
        
        // appends the line with the current time to the daily error log file
        private static void appendSystemLog(String line){
    		// A single instant feeds both the file name and the time on the line, so the two
    		// always agree.
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTimeInMillis(System.currentTimeMillis());
    		
    		long lTimestamp 					= calendar.getTimeInMillis();
    		Date todayDate 						= new Date(lTimestamp);  
    		SimpleDateFormat sdfTodayDate 		= new SimpleDateFormat("MMMdd", Locale.getDefault());
    		SimpleDateFormat sdfCurrentTime 	= new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    		
			// The name is err_log_ plus the abbreviated month and two-digit day in the default
			// locale, with any dots in the month abbreviation turned into underscores. The year is
			// left out, so the same day in different years shares one file.
			String filename 		= "err_log_" + sdfTodayDate.format(todayDate).replace(".", "_") + ".txt";
			FileWriter fw; 
			BufferedWriter out; 
			try{
				// The folder is the result of workWithFiles.getTopDir(false) with system and
				// error_logs appended; failures while building the path are caught by the outer
				// handler.
				String file_path = workWithFiles.getTopDir(false).concat(File.separator).concat("system").concat(File.separator).concat("error_logs").concat(File.separator).concat(filename);
				File log_file 		 = new File(file_path);

				try{
					if(!log_file.exists()){
						log_file.createNewFile();
					}
					
					// The true flag opens the file in append mode, so earlier lines are kept.
					fw  = new FileWriter(log_file, true);
					out = new BufferedWriter(fw);
					
					try {
						// Each line ends with the time in HH:mm:ss inside parentheses and a
						// newline, so "x --> tag" is stored as "x --> tag(" + time + ")".
						out.write(line.concat("(" + sdfCurrentTime.format(todayDate) + ")\n"));
						out.flush();
					} finally {
						// Closing in finally releases the file even when the write throws; that
						// exception then reaches the catch below.
						out.close();
					}
				
				}catch(Exception e){
					// Errors are printed and not rethrown, so a failed write does not interrupt
					// the caller.
					e.printStackTrace();
				}

			}catch (Exception e){
				e.printStackTrace();
			} 
        }
}
