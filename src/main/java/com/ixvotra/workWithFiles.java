/*
 * Static helpers that copy, rename and rewrite the app's semicolon-separated project and team text
 * files. Most rewriting methods work the same way: they read the whole file into a list of lines,
 * change some lines, reopen the same file (which truncates it), write the list back, and then ask
 * MediaScannerConnection to scan the path. Project types 5, 6 and 7 are handled separately: most
 * methods leave those files untouched, while changeTimeForName appends results into empty columns.
 * The time and name updates first record the data in the database through DBAdapter or DBCode, and
 * getSessionTimesFromFile rebuilds MainActivity's static globalRunnersList and string_names. Most
 * failures are caught and printed or shown as a toast instead of being thrown.
 */
package com.ixvotra;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds no state; every member is a static method.
 */
public class workWithFiles {

	
	/**
	 * Returns the IxvoTra working directory path,
	 * creating the directory if it does not exist yet.
	 * */
	public static String getTopDir(boolean useMicroSD) {
		String working_dir_string;
		
		// The internal choice is built from Environment's external storage directory, while the
		// MicroSD choice is a fixed absolute path.
		if(!useMicroSD){
			working_dir_string = Environment.getExternalStorageDirectory().getPath() + File.separator + "IxvoTra";
		}else{
			working_dir_string = File.separator + "Removable" + File.separator + "MicroSD" + File.separator + "IxvoTra";
		}
		
		File working_dir = new File(working_dir_string);
		if(!working_dir.exists()){
			// mkdir creates only the last directory level, and the path string is returned whether
			// or not it succeeds.
			working_dir.mkdir();
		}
		
		return working_dir_string;
	}
	
	/**
	 * Returns File.delete's result, which is true only when the file or empty directory was
	 * actually removed.
	 */
	public static boolean deleteFile(String filePath){
		File delFile = new File(filePath);
        return delFile.delete();
	}
	
	
	/**
	 * Decrements the leading sort digit of the file name
	 * and renames the file accordingly.
	 * 
	 * @param from path to the file.
	 * */
	public static String renameFile(String from){
		String fileName = "";
		int sortOrder = 0;
		
		// Splitting an absolute path gives an empty first element, e.g. "/sd/IxvoTra/3run.txt"
		// becomes ["", "sd", "IxvoTra", "3run.txt"].
		String[] fileNameSplitted = from.split("/");
		
		try{
			// Only the first character is parsed, so "12a.txt" becomes "02a.txt" and a leading "0"
			// becomes "-1".
			sortOrder = Integer.parseInt(fileNameSplitted[fileNameSplitted.length - 1].substring(0, 1));
			sortOrder = sortOrder - 1;
			fileNameSplitted[fileNameSplitted.length - 1] = Integer.toString(sortOrder) + fileNameSplitted[fileNameSplitted.length - 1].substring(1);
			
			
			for(int i = 0; i < fileNameSplitted.length; i++){
				fileName += "/" + fileNameSplitted[i];
			}
			// The loop put a "/" before every element, including the empty first one, giving
			// "//sd/IxvoTra/2run.txt"; dropping one character restores "/sd/IxvoTra/2run.txt".
			fileName = fileName.substring(1);
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
			// A name that does not start with a digit keeps its path, so renameTo targets the same
			// file and the input is returned unchanged.
			fileName = from;
		}
		
		File fromFile = new File(from);
        File toFile = new File(fileName);
        fromFile.renameTo(toFile);
        
        // The computed name is returned whatever renameTo reports.
        return fileName;
	}
	
	//copies a single file
	public static void copy(String src, String dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    try {
	        // read returns -1 at end of stream, which ends the loop.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    } finally {
	        // The finally block closes both streams even when a read or write throws.
	        in.close();
	        out.close();
	    }
	}
	
	/**
	 * Does the same 1024-byte transfer as copy, but creates the destination file before opening
	 * it.
	 */
	public static void copyFile(String src, String dst) throws IOException {
		File input = new File(src);
		File output = new File(dst);
		
		if (!output.exists())
			output.createNewFile();
		
	    InputStream in = new FileInputStream(input);
	    OutputStream out = new FileOutputStream(output);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * Copies a text file line by line into a new file.
	 * */
	public static boolean copyTextFile(Context c, String from_path, String to_path){
		boolean flagRes = true;
	    
		try{
			ArrayList<String> lines = new ArrayList<String>();
    		String line = null;
    		
    		File f1 = new File(from_path);
    		
    		FileReader fr = new FileReader(f1);
    		BufferedReader br = new BufferedReader(fr);
    		
    		// readLine strips line terminators, and every line is written back with "\n". As a
    		// result, CRLF files come out with LF endings, and a last line without a newline gains
    		// one.
    		while ((line = br.readLine()) != null) {
    			lines.add(line);
    		}
    		
    		fr.close();
    		br.close();
			
    		// Create new file
    		File prj_file = new File(to_path);
    		if (!prj_file.exists()){
    			prj_file.createNewFile();
    		}
    		
    		// The false flag means the destination is overwritten rather than appended to.
    		FileWriter fw = new FileWriter(prj_file, false);
    		BufferedWriter out = new BufferedWriter(fw);
    		
    		for (int i = 0; i < lines.size(); i++){	
    			out.write(lines.get(i) + "\n");
    		}

    		out.flush();
    		out.close();
    		final String[] paths = {to_path};
			// Lets the media provider index the new file so other apps can see it.
			MediaScannerConnection.scanFile(c, paths, null, null);
    		
		}catch(Exception e){
				// Any failure, including a missing source file, shows a toast and makes the method
				// return false.
				makeToast(c, "File not copied!");
				flagRes = false;
		}
		
		return flagRes;
	}
	
	
	
	/**
	 * Writes the names from the project file into a new team list,
	 * optionally keeping only the names marked as present.
	 * */
public static boolean copyTeamNames(Context c, String from_path, String to_path, boolean mind_inclusions){
		boolean flagRes = true;
	    
		try{
			ArrayList<String> lines = new ArrayList<String>();
    		String line = null;
    		int presence = 0;
    		
    		File f1 = new File(from_path);
    		
    		FileReader fr = new FileReader(f1);
    		BufferedReader br = new BufferedReader(fr);
    		
    		String sessions = "SESSIONS";
    		// The output always starts with a single "SESSIONS" header, and every source line
    		// containing "SESSIONS" is skipped, so the header is never duplicated.
    		lines.add(sessions);
    		
    		boolean has_inclusions = false;
    		while ((line = br.readLine()) != null) {
    			if (!line.contains("SESSIONS")){
    				if (mind_inclusions && line.contains("&")){
    					//Presence data - one of the values is 0 or 1
    					try{
    						// Reads the one character after the first "&". For "Anna;&0;00:01:00"
    						// that gives presence 0 and has_inclusions true. A non-digit there
    						// throws, clears has_inclusions, and the line is kept.
    						presence = Integer.parseInt(line.substring(line.indexOf("&") + 1, line.indexOf("&") + 2));
    						has_inclusions = true;
    					}catch(Exception e){
    						has_inclusions = false;
    					}
    				}
    				
    				// Keeps only the text before the first ";", which is the name column, e.g.
    				// "Anna".
    				if (line.contains(";"))
    					line = line.substring(0, line.indexOf(";"));
        			
        			if (line.contains("?"))
        				line = line.replace("?", "");
        			
        			// After the cut above, this only affects lines that have no ";".
        			if (line.contains("&"))
        				line = line.replaceAll("&", "");
        			
        			// With a parsed flag, the name is written only for presence 1; the flag is
        			// then cleared so the next line is judged on its own. With mind_inclusions
        			// false, every name is kept.
        			if (has_inclusions){
        				if (1 == presence){
        					lines.add(line);
        				}
        				
        				has_inclusions = false;
        			}else{
        				lines.add(line);
        			}
        			
    			}
    		}
    		
    		fr.close();
    		br.close();
			
    		// Create new file
    		File prj_file = new File(to_path);
    		if (!prj_file.exists()){
    			prj_file.createNewFile();
    		}
    		
    		FileWriter fw = new FileWriter(prj_file, false);
    		BufferedWriter out = new BufferedWriter(fw);
    		
    		for (int i = 0; i < lines.size(); i++){	
    			out.write(lines.get(i)+"\n");
    		}

    		out.flush();
    		out.close();
    		final String[] paths = {to_path};
			MediaScannerConnection.scanFile(c, paths, null, null);
    		
		}catch(Exception e){
				// Any read or write failure ends in this toast and a false result.
				makeToast(c, "Project team list not created!");
				flagRes = false;
		}
		
		return flagRes;
	}
	/**
	 * Writes a team list file that contains only the given name.
	 * */
	public static boolean copyTeamName(Context c, String name, String to_path){
		boolean flagRes = true;
	    
		try{
			// Create new file
    		File prj_file = new File(to_path);
    		if (!prj_file.exists()){
    			prj_file.createNewFile();
    		}
    		
    		FileWriter fw = new FileWriter(prj_file, false);
    		BufferedWriter out = new BufferedWriter(fw);
    		
    		//header
    		out.write("SESSIONS" + "\n");
    		
    		//Individual name
    		out.write(name);
    		

    		out.flush();
    		out.close();
    		    		
    		final String[] paths = {to_path};
			MediaScannerConnection.scanFile(c, paths, null, null);
    		
		}catch(Exception e){
				makeToast(c, "Project team list not created!");
				flagRes = false;
		}
		
		return flagRes;
	}
	
	/**
	 * Sets the last time value of every name in the project file to zero.
	 * */
	public static void resetTimesForAllNames(Context c, String file_path, int prj_type, boolean saveAsInteger) {
		
		// Files of types 5, 6 and 7 are returned from without being read or written.
		if ( 5 == prj_type || 6 == prj_type || 7 == prj_type ){
			//Multi-device project
			return;
			
		}else{
			//Standard project
			try {
				ArrayList<String> lines = new ArrayList<String>();
				String line = null;
				
				File f1 = new File(file_path);
				
				FileReader fr= new FileReader(f1);  
				BufferedReader br= new BufferedReader(fr); 
				
				//Copy the topRow:
				line = br.readLine();      			
				line = line.concat("\n");
				lines.add(line);
						        
				while ((line = br.readLine()) != null) {
					//Pass each name to the list and set time value to zero
					if (!saveAsInteger){
						// Everything up to and including the last ";" is kept and the final field
						// is replaced, e.g. "Anna;&1;00:03:12" becomes "Anna;&1;00:00:00" (or
						// "Anna;&1;0" as integer). A row without ";" becomes just the zero value.
						line = line.substring(0, line.lastIndexOf(";") + 1).concat("00:00:00").concat("\n");
					}else{
						line = line.substring(0, line.lastIndexOf(";") + 1).concat("0").concat("\n");
					}
					
					lines.add(line);
				}
				
				
				
				fr.close();
				br.close();
				
				// Create new file
				FileWriter fw = new FileWriter(f1);
				BufferedWriter out = new BufferedWriter(fw);
				for (String s : lines) {
					out.write(s);
				}
				out.flush();
				out.close();
				
				final String[] paths = {file_path};
				MediaScannerConnection.scanFile(c, paths, null, null);
			} 
			catch (Exception e) {
				System.err.println("Error: " + e.getMessage());
			}
			
		}
		
	}
	
	/**
	 * Saves one athlete's chip times, given as a "/"-separated string, first to the database. For
	 * standard projects it then replaces the final field of each row that starts with that
	 * athlete's name.
	 */
	public static void changeMultiTimeForName(Context c, TimesListOption athlete, String allTimes, String file_path, int prj_type, boolean saveAsInteger, int ActivitiesListSize) {
		
		
		 
		try {
				try{
					// The number of "/" pieces must equal ActivitiesListSize, e.g. "1:00/1:05"
					// with size 2 passes. String.split drops trailing empty pieces, so "1:00/"
					// counts as 1. On a mismatch the method logs and returns before touching the
					// database or the file.
					if (ActivitiesListSize ==  allTimes.split("/").length){
					  DBAdapter dba = new DBAdapter(c);
					  dba.open();
			  			dba.saveActivityMultiMeasurementFromAndroidNew(athlete, "");
			  		 
							
					    dba.close();
					}else{
						//Alert that did not save the file properly
						Log.d("Error writing results to db","Error changemultitimeforname");
						return;
					}
				}
				
				 catch(Exception e){
					 // A database failure is only printed, and the file update still goes ahead.
					 e.printStackTrace();
				    }
			ArrayList<String> lines = new ArrayList<String>();
			String line = null;
			
			File f1 = new File(file_path);
			
			FileReader fr= new FileReader(f1);  
			BufferedReader br= new BufferedReader(fr); 
			
			// Types 5 to 7 return after opening the reader, so the file is neither changed nor
			// scanned.
			if ( 5 == prj_type || 6 == prj_type || 7 == prj_type ){
				//Does not examine content of multi-device file
				fr.close();
				br.close();
				return;
			}else
			{
				
				//Copy the topRow:
				line = br.readLine();      			
				line = line.concat("\n");
				lines.add(line);
						        
				while ((line = br.readLine()) != null) {
					//Change the time for a particular name and copy the whole row
					if (line.startsWith(athlete.getName() + ";")) {
						if (!saveAsInteger){
							// In text mode the times are stored with all spaces removed.
							line = line.substring(0, line.lastIndexOf(";") + 1).concat(allTimes.replaceAll(" ", "")).concat("\n");
						}else{
							
							if (allTimes.contains("/")) {
								//Several chips were used on one athlete
								String times_str = allTimes;
								String temp;
								String str = "";
								
								int chp_i = 0;
								// Each "/"-separated chip time is converted on its own and the
								// separators are kept. An empty piece keeps only its "/" (none
								// before the first piece), so "1:00//2:00" keeps its empty slot.
								while(times_str.contains("/")) {
									temp = times_str.substring(0, times_str.indexOf("/"));
									
									if(temp.length() == 0) {
										if (0 != chp_i) {
											str = str.concat("/");
										}
									} else {
										if (0 == chp_i) {
											str = str.concat(Integer.toString(MainActivity.stringTimeToInteger(temp)));
										} else {
											str = str.concat("/").concat(Integer.toString(MainActivity.stringTimeToInteger(temp)));
										}
									}
									
									times_str = times_str.substring(times_str.indexOf("/") + 1, times_str.length());
									chp_i++;
								}
								
								// The loop never handles the piece after the last "/", so it is
								// added here with a leading "/". Tracing "1:00//2:00": the loop
								// yields the integer for 1:00 followed by "/", and this adds "/"
								// plus the integer for 2:00, keeping the empty middle slot.
								temp = allTimes.substring(allTimes.lastIndexOf("/") + 1, allTimes.length());		
								str = str.concat("/").concat(Integer.toString(MainActivity.stringTimeToInteger(temp)));
								line = line.substring(0, line.lastIndexOf(";") + 1).concat(str).concat("\n");
							} else {
								//Regular processing
								line = line.substring(0, line.lastIndexOf(";") + 1).concat(Integer.toString(MainActivity.stringTimeToInteger(allTimes))).concat("\n");
							}
						}
					}else{
						//Athlete should not be changed, just store it to the new array
						line = line.concat("\n");
					}
			
					lines.add(line);
				}
				
				
				fr.close();
				br.close();
				}
			
			// Create new file
			FileWriter fw = new FileWriter(f1);
      		BufferedWriter out = new BufferedWriter(fw);
      		for (String s : lines) {
      			out.write(s);
      		}
      		out.flush();
      		out.close();
      		


			final String[] paths = {file_path};
			MediaScannerConnection.scanFile(c, paths, null, null);
		} 
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
		
	}
	
	
	
	/**
	 * Records one measurement in the database, then writes it to the project file. Types 5 to 7
	 * put the device-tagged time into the first row with a free column, or into a new row. Other
	 * types replace the last field of each row that starts with the athlete's name.
	 */
	public static void changeTimeForName(Context c, TimesListOption athlete, String file_path, int prj_type, boolean saveAsInteger, String deviceID) {    
		
	    
		
		try {
			
		
		try{
		  DBAdapter dba = new DBAdapter(c);
		  dba.open();
		
			dba.saveActivityMeasurementFromAndroidNew(athlete, "");
			
	    dba.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
			ArrayList<String> lines = new ArrayList<String>();
			String line = null;
			
			File f1 = new File(file_path);
			
			FileReader fr= new FileReader(f1);  
			BufferedReader br= new BufferedReader(fr); 
			
			if ( 5 == prj_type || 6 == prj_type || 7 == prj_type ){
				//Copy the topRow:
				line = br.readLine();
				lines.add(line+"\n");
				String last_line;
				
				
				//defines how many recordings exist
				int num_sessions = 0;
				int num_entries = 0;
				
				//=== count the recording columns in the top row ===
				while (line.contains(";")){
					if (line.lastIndexOf(";") < line.length() - 1){
						line = line.substring(line.indexOf(";") + 1, line.length());
					
						num_sessions++;
					} else {
						// a trailing ";" closes no column
						line = line.substring(0, line.length() - 1);
					}
				}
			
		        
				boolean resultAdded = false;
				
				while ((line = br.readLine()) != null){
					num_entries = 0;
					String temp_line = line;
				
					// Each row is counted the same way, so a row with num_sessions fields after
					// its first one has no free column.
					while (temp_line.contains(";")){
						if (temp_line.lastIndexOf(";") < temp_line.length() - 1){
							temp_line = temp_line.substring(temp_line.indexOf(";") + 1, temp_line.length());
						
							num_entries++;
						} else {
							temp_line = temp_line.substring(0, temp_line.length() - 1);
						}
					}
					
			// A row that is one field short gets the result as its last column. The loop then
			// breaks, and the rows after it are copied below.
			if (num_entries == num_sessions - 1) {
						
						if (!saveAsInteger) {
							line = line + ";" + deviceID + athlete.getTime();
						} else {
							line = line + ";" + deviceID + Integer.toString(MainActivity.stringTimeToInteger(athlete.getTime()));
						}
						
						resultAdded = true;
						lines.add(line+"\n");
						
						break;
					}
			else if (num_entries >= num_sessions) {
						lines.add(line+"\n");
					} 
			else {
						
						// Shorter rows are padded with " ;" up to full width. With num_sessions 3,
						// the row "t1" becomes "t1 ; ; ;" followed by the tagged time.
						for (int i = 0; i < num_sessions - num_entries; i++) {
							line = line.concat(" ;");
						}
						
						if (!saveAsInteger){
							line = line.concat(deviceID + athlete.getTime());
						}else{
							line = line.concat(deviceID + Integer.toString(MainActivity.stringTimeToInteger(athlete.getTime())));
						}

						
						lines.add(line+"\n");
						
						resultAdded = true;
						break;
					}
				}
				
				// No row had room, so a new row is added with num_sessions blank fields before the
				// time; with 2 sessions it reads " ; ;" plus deviceID and the time.
				if (!resultAdded){
					last_line = "";
					for (int i = 0; i < num_sessions; i++){
						last_line = last_line.concat(" ;");
					}
					if (!saveAsInteger) {
						last_line = last_line.concat(deviceID + athlete.getTime());
					} else {
						last_line = last_line.concat(deviceID + Integer.toString(MainActivity.stringTimeToInteger(athlete.getTime())));
					}
					
					lines.add(last_line+"\n");
				}else{
					// After the result is placed, the rest of the file is copied as is.
					while ((line = br.readLine()) != null){
						lines.add(line+"\n");
					}
				}
				
				fr.close();
				br.close();
			}
			else{
				line = br.readLine();      			
				line = line.concat("\n");
				lines.add(line);
						        
				while ((line = br.readLine()) != null){
					//Change the time for a particular name and copy the whole row
					if (line.startsWith(athlete.getName() + ";")){
						if (!saveAsInteger){
							// The standard branch works like changeMultiTimeForName for a single
							// time: spaces are stripped in text mode, or the value is converted to
							// an integer.
							line = line.substring(0, line.lastIndexOf(";") + 1).concat(athlete.getTime().replaceAll(" ", "")).concat("\n");
						}else{
							line = line.substring(0, line.lastIndexOf(";") + 1).concat(Integer.toString(MainActivity.stringTimeToInteger(athlete.getTime()))).concat("\n");
						}
					}else{
						//Athlete should not be changed, just store it to the new array
						line = line.concat("\n");
					}
			
					lines.add(line);
				}
			
				fr.close();
				br.close();
			
			}
			
		
			// Create new file
			FileWriter fw = new FileWriter(f1);
			BufferedWriter out = new BufferedWriter(fw);
			for (String s : lines) 
				out.write(s);
			out.flush();
			out.close();


			final String[] paths = {file_path};
			MediaScannerConnection.scanFile(c, paths, null, null);
		} 
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}
	
	
	/**
	 * Updates the inclusion flag (&0 / &1) of each name in the project file
	 * with the values from the given inclusions array.
	 * */
	public static void changeInclusionsInFile(Context c, String file_path, int[] inclusions, int prj_type, boolean saveAsInteger) {
		
		try {
			ArrayList<String> lines = new ArrayList<String>();
			String line = null;
			
			File f1 = new File(file_path);
			
			FileReader fr= new FileReader(f1);  
			BufferedReader br= new BufferedReader(fr); 
			
			//Copy the topRow:
			line = br.readLine();      			
			int names_cnt = 0;
			
			if ( 5 == prj_type || 6 == prj_type || 7 == prj_type ){
					fr.close();
					br.close();
					return;
			}
			else{
								
				//Add the inclusions column to the SESSIONS line if it is missing
				if (!line.contains(";;")){
					// This inserts an empty inclusions column after the first field. For
					// "SESSIONS;d1;d2" the first ";" is at index 8, giving "SESSIONS;" + ";d1;d2"
					// = "SESSIONS;;d1;d2".
					line = line.substring(0, line.indexOf(";") + 1).concat(line.substring(line.indexOf(";"), line.length())); 
				}
				
				lines.add(line+"\n");
						        
				// inclusions is indexed by row order and must have one entry per row. Because the
				// file is rewritten only after this loop, a short array throws out of the loop and
				// leaves the file unchanged.
				while ((line = br.readLine()) != null) {
					String name = line.substring(0, line.indexOf(";"));
					
					if (line.contains("&0")){
						// String.replace swaps every "&0" in the row, so "Anna;&0;00:01:00" with
						// inclusion 1 becomes "Anna;&1;00:01:00".
						line = line.replace("&0", "&" + inclusions[names_cnt]);
						lines.add(name.concat(line.substring(line.indexOf(";"), line.length()))+"\n");
						
					}else if (line.contains("&1")) {
						line = line.replace("&1", "&" + inclusions[names_cnt]);
						lines.add(name.concat(line.substring(line.indexOf(";"), line.length()))+"\n");
						
					}else{
						//need to add the present separator
						lines.add(name.concat(";&" + inclusions[names_cnt]).concat(line.substring(line.indexOf(";"), line.length()))+"\n");
					}
					names_cnt++;
				}
				
				fr.close();
				br.close();
				}
			
			// Create new file
			FileWriter fw = new FileWriter(f1);
			BufferedWriter out = new BufferedWriter(fw);
			for (String s : lines) 
				out.write(s);
			out.flush();
			out.close();


			final String[] paths = {file_path};
			MediaScannerConnection.scanFile(c, paths, null, null);
		} 
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
		
	}
	
	/**
	 * Returns 50 slots holding the session labels from the header, with every unused slot set to
	 * "0".
	 */
	public static String[] getSessionsFromFile(String file_path, int prj_type){
		int sess_cnt = 0;
		int max_sessions = 50;
		String[] sessions_timestamps = new String[max_sessions];
		try {
			//Open the file
			File f1 = new File(file_path);
			
			FileReader fr= new FileReader(f1);  
			BufferedReader br= new BufferedReader(fr); 
			
			String line = null;
			line = br.readLine();
			
			// Multi-device files skip parsing, so the fill loop at the end makes every slot "0".
			if ( 5 == prj_type || 6 == prj_type || 7 == prj_type ){
				//Multi-device
				fr.close();
				br.close();
			}else{
				//Standard
				try {
					if (line.contains(";;")){
						// Skips the first field and the empty inclusions column, e.g.
						// "SESSIONS;;d1;d2" becomes "d1;d2".
						line = line.substring(line.indexOf(";") + 2, line.length());
					}else{
						if (line.contains(";")){
							line = line.substring(line.indexOf(";") + 1, line.length());
						}else{
							for (int i = sess_cnt; i < max_sessions; i++){
								sessions_timestamps[i] = "0";
							}
							
							fr.close();
							br.close();
							
							return sessions_timestamps;
						}
						
					}
					
					fr.close();
					br.close();
				
					try{
						while (line.contains(";")){
							if (sess_cnt < max_sessions){
								// Labels beyond the 50th are skipped, but the loop keeps consuming
								// the line.
								sessions_timestamps[sess_cnt] = line.substring(0, line.indexOf(";"));
								sess_cnt++;
							}
													
							line = line.substring(line.indexOf(";") + 1, line.length());
						}
						
						// The final label is kept only if it is longer than one character, so a
						// trailing ";" and a one-character last label such as "5" are both
						// dropped.
						if (line.length() > 1){
							if (sess_cnt < max_sessions){
								sessions_timestamps[sess_cnt] = line;
								sess_cnt++;
							}
						}
						
						
						}catch(Exception e){

					}
				}
				catch (Exception e) {
					System.err.println("Error: " + e.getMessage());
				}
			}
			

		}
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
		
		// This runs after every path, including caught exceptions, so no slot is left null.
		for (int i = sess_cnt; i < max_sessions; i++){
			sessions_timestamps[i] = "0";
		}
		return sessions_timestamps;
	}
	
	
	
	/**
	 * Clears MainActivity.globalRunnersList and refills it with each row's name and its time for
	 * the 0-based sessionIndex. string_names is then rebuilt from the list.
	 */
	public static void getSessionTimesFromFile(String file_path, int sessionIndex, int prj_type){

		try {
			//Open the file
			File f1 = new File(file_path);
			
			FileReader fr= new FileReader(f1);  
			BufferedReader br= new BufferedReader(fr); 
			
			String line = null;
			line = br.readLine();
			
			MainActivity.globalRunnersList.removeAll(MainActivity.globalRunnersList);
			
			if ( 5 == prj_type || 6 == prj_type || 7 == prj_type ){
				//Multi-device
				fr.close();
				br.close();
			}else{
				//Standard
				//Names and times
			
			
			//Skip the inclusions column if the SESSIONS line has one
			if (line.contains(";;")){
				// The inclusions column sits between the name and the first session, so it shifts
				// the column to read by one.
				sessionIndex++;
			}
		
			
			for (int i = 0; i <= sessionIndex; i++){
				line = line.substring(line.indexOf(";") + 1, line.length());
			}
			
			while ((line = br.readLine()) != null) {
				String name = line.substring(0, line.indexOf(";"));
				
				// Drops sessionIndex + 1 fields. For "Anna;&1;00:01:00;00:02:00" with a ";;"
				// header and sessionIndex 1, three fields go and "00:02:00" remains. Once a row
				// has no ";" left, further steps leave it as it is.
				for (int i = 0; i <= sessionIndex; i++){
					line = line.substring(line.indexOf(";") + 1, line.length());
				}
				
				String time;
				
				if (line.contains(";")){
					time = line.substring(0, line.indexOf(";"));
				}else{
					time = line;
				}
			
			
				//Accept the value to the global list
				MainActivity.globalRunnersList.add(new TimesListOption(0L, name, time));
			}
			
			
			
			
			
			fr.close();
			br.close();
			}
			
			// This also runs for multi-device files, which produce an empty array because the list
			// was cleared above.
			MainActivity.string_names = new String[MainActivity.globalRunnersList.size()];
			for (int i = 0; i < MainActivity.globalRunnersList.size(); i++){
				MainActivity.string_names[i] = MainActivity.globalRunnersList.get(i).getName();
			}
			

		}
		
		
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}
	
	/**
	 * Records the new athlete through DBCode, printing any error, and then, for standard projects,
	 * appends a row for the name with a zeroed time in every session column.
	 */
	public static void addNameToFile(Context c, String file_path, String new_name, int prj_type, boolean saveAsInteger) {

		try{
			DBCode dbcode = new DBCode();
			dbcode.saveAthleteAndMeasurementOld(c, new_name, "", "");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try {
			ArrayList<String> lines = new ArrayList<String>();
			String line = null;
			
			File f1 = new File(file_path);
			
			FileReader fr= new FileReader(f1);  
			BufferedReader br= new BufferedReader(fr); 
			
			line = br.readLine();   
			String line0 = line;
			
			// Multi-device project files (types 5, 6 and 7) are left unchanged.
			if ( 5 == prj_type || 6 == prj_type || 7 == prj_type ){
				fr.close();
				br.close();
				return;
			}else{
								
				//Copy the topRow:					
				lines.add(line+"\n");
				
				//defines how many recordings exist
				int num_sessions = 0;
						        
				// Header fields are counted as in changeTimeForName, so an inclusions column
				// counts as one session here.
				while (line.contains(";")){
					if (line.lastIndexOf(";") < line.length() - 1){
						line = line.substring(line.indexOf(";") + 1, line.length());
						
						num_sessions++;
					} else {
						// a trailing ";" closes no column
						line = line.substring(0, line.length() - 1);
					}
				}
				
				
				while ((line = br.readLine()) != null) {
							lines.add(line+"\n");
				}
				
				//At this point need to check how many columns
				line = new_name;
				if (line0.contains(";;")){
					// For "SESSIONS;;d1;d2" the count is 3; one is removed for the inclusions
					// column, so "Zoe" becomes "Zoe;&1;00:00:00;00:00:00".
					num_sessions--;
					line = line.concat(";&1");
				}
				
				// Without an inclusions column, "SESSIONS;d1" gives one field, e.g. "Zoe;0" when
				// saving as integers.
				for (int i = 0; i < num_sessions; i++){
					if (!saveAsInteger){
						line = line.concat(";00:00:00");
					}else{
						line = line.concat(";0");
					}
					
				}
				
				lines.add(line+"\n");
				
				fr.close();
				br.close();
				}
			
			// Create new file
			FileWriter fw = new FileWriter(f1);
			BufferedWriter out = new BufferedWriter(fw);
			for (String s : lines) 
				out.write(s);
			
			out.flush();
			out.close();


			final String[] paths = {file_path};
			MediaScannerConnection.scanFile(c, paths, null, null);
		} 
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
		
	}

	/**
	 * Toast.makeText needs a thread with a Looper, such as the main thread.
	 */
	private static void makeToast(Context c, String note){
		Toast.makeText(c, note, Toast.LENGTH_SHORT).show();
	}


}
