/*
 * Moves data between the local database, reached through DBAdapter, and XML text for a sync
 * exchange. Each public method opens its own DBAdapter, does its work and closes it, so calls
 * share no connection or state besides the log tag. The save methods take one record's fields from
 * an incoming sync and either insert it or update the row found by its id. Athletes are the
 * exception: an existing athlete is updated only when the incoming change time wins over the local
 * one. The get methods read whole tables and build XML strings for sending. Errors are caught
 * inside each method and shown as a Toast, and most methods also log them.
 */
package com.ixvotra;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no database handle between calls, so one instance can be reused. Each method must be
 * called with a Context that can show a Toast, and a Toast needs a thread with a Looper.
 */
public class DBCode {
	
	/**
	 * Tag for every Log.e call in this class.
	 */
	String _sErrorTag = "IxvoTra";
	SimpleDateFormat TimeStampFormatter;

	// A value as XML text: &, <, >, " and ' become entities; null stays null.
	private static String xml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Stores a measurement for an athlete known only by an old-style name, creating the athlete
	 * first when no row matches that name. The athlete is looked up twice. The first lookup
	 * decides whether to insert, and the second reads back the AthleteId the insert assigned, so
	 * the id reaches the measurement even for a new athlete.
	 */
	public void saveAthleteAndMeasurementOld(Context c, String sAthleteNameOld, String sContent, String sEvent) {
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        db.open();
	        
	        String sAthleteId = null;
	        
	        Cursor mCursor = db.getAthleteIdFromAthleteNameOld(sAthleteNameOld);
			if (mCursor.getCount() == 0) {
				//save a new athlete into db
				db.saveAthleteFromAndroidOld(sAthleteNameOld);
			} 
			mCursor.close();
			
			//read the athlete guid
			mCursor = db.getAthleteIdFromAthleteNameOld(sAthleteNameOld);
			// If several rows share the name, the loop ends with the AthleteId of the last row. If
			// there are none, sAthleteId stays null and is passed on as null.
			if (mCursor.moveToFirst()){
				do{
					sAthleteId = mCursor.getString(mCursor.getColumnIndex("AthleteId"));
				}while(mCursor.moveToNext()); 
			}
			mCursor.close();
			
			// Colons and spaces are stripped before parsing, so a display value such as "1:23 45"
			// becomes "12345" and then 12345. Any other non-digit, or a null sContent, throws and
			// lands in the catch, so no measurement is saved.
			int iContent = Integer.parseInt(sContent.replace(":","").replace(" ","").trim());
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			
			// Epoch milliseconds as text. The same value fills both time stamp arguments of the
			// save call below.
			String sTimeStamp = String.valueOf(calendar.getTimeInMillis());
			
			// The other arguments are fixed literals. Only the time stamps, the athlete id and the
			// parsed content come from this call.
			db.saveActivityMeasurementFromAndroid("p4bdh42sfx", sTimeStamp, sTimeStamp, "8601e8d570d3b6a804086fd25e84c5af", "aaa", sAthleteId, iContent, "", "1");
			
	        db.close();
		} catch(Exception e) {
			// Errors here are only shown as a Toast and printed. Unlike the other methods, they
			// are not sent to Log.e.
			Toast.makeText(c, "napaka15: " + e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	/**
	 * Passes the synced user fields straight to DBAdapter, which decides whether this inserts or
	 * replaces. The success Toast is shown only after close returns without an exception.
	 */
	public void saveUserDataFromSync(Context c, Integer iUser, String sUserName, String sPassword, String sPerson, Integer iUserType, Integer iEnabled, String sValidFrom, String sValidTo){
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();

			db.saveUserDataFromSync(iUser, sUserName, sPassword, sPerson, iUserType, iEnabled, sValidFrom, sValidTo);
			
	        db.close();
	        
	        Toast.makeText(c, "user data saved", Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			Toast.makeText(c, "napaka saveUserDataFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka saveUserDataFromSync: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as saveUserDataFromSync, for the company record and its athlete, person and
	 * group limits.
	 */
	public void saveCompanyDataFromSync(Context c, Integer iCompany, String sCompanyName, String sCompanyAddress, String sCompanyPhone, String sCompanyEmail, String sCompanyLogo, Integer iLimitAthletes, Integer iLimitPersons, Integer iLimitGroups){
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();

			db.saveCompanyDataFromSync(iCompany, sCompanyName, sCompanyAddress, sCompanyPhone, sCompanyEmail, sCompanyLogo, iLimitAthletes, iLimitPersons, iLimitGroups);
        	 
			
	        db.close();
	        
	        Toast.makeText(c, "company data saved", Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			Toast.makeText(c, "napaka saveCompanyDataFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka saveCompanyDataFromSync: " + e.toString());
			e.printStackTrace();
		}
	}

	public void savePersonDataFromSync(Context c, String sPerson, Integer iCompany, String sFirstName, String sLastName, String sPosition, Integer iCreationLocation){
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();

	        // Upsert keyed on sPerson. With no matching row the person is inserted; otherwise
	        // every passed field overwrites the stored person without comparing change times.
	        Cursor mCursor = db.getIfPersonExists(sPerson);
			if (mCursor.getCount() == 0) {
				db.savePersonDataFromSync(sPerson, iCompany, sFirstName, sLastName, sPosition, iCreationLocation);
			} else {
				db.updatePersonDataFromSync(sPerson, iCompany, sFirstName, sLastName, sPosition, iCreationLocation);
			}
        	 
			
	        db.close();
	        
	        Toast.makeText(c, "persons data saved", Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			Toast.makeText(c, "napaka savePersonDataFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka savePersonDataFromSync: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serialises every athlete row into one <Persons> document of <Person> elements. Optional
	 * columns are left out when null rather than written as empty elements. Returns an empty
	 * string when the table has no rows. On an exception it returns whatever text had been built
	 * before it.
	 */
	public String getAthletesToSync(Context c){
		String sXml="";
		
		try {
			DBAdapter db;
			Cursor mCursor;
			db = new DBAdapter(c);
			
			//Open db
			db.open();

			mCursor = db.getAllAthletes();
			if (mCursor.moveToFirst()){
				do{
	         		sXml = sXml + "<Person>";
	         		// Values are escaped for XML. A null in a column that is always written, such
	         		// as UID, FirstName or TimeStamp, appears as the text "null" because of Java
	         		// string concatenation.
	         		sXml = sXml + "<UID>" + xml(mCursor.getString(mCursor.getColumnIndex("Athlete"))) + "</UID>";
	         		// For example, a first name A<B is written as A&lt;B, so the element stays
	         		// well formed.
	         		sXml = sXml + "<FirstName>" + xml(mCursor.getString(mCursor.getColumnIndex("FirstName"))) + "</FirstName>";
	         		sXml = sXml + "<LastName>" + xml(mCursor.getString(mCursor.getColumnIndex("LastName"))) + "</LastName>";
	         		// Optional columns are read twice. The first read only decides whether the
	         		// element is written at all.
	         		if (mCursor.getString(mCursor.getColumnIndex("DateOfBirth")) != null){
	         			sXml = sXml + "<DateOfBirth>" + xml(mCursor.getString(mCursor.getColumnIndex("DateOfBirth"))) + "</DateOfBirth>";
	         		}
	         		sXml = sXml + "<TimeStamp>" + xml(mCursor.getString(mCursor.getColumnIndex("TimeStamp"))) + "</TimeStamp>";
	         		sXml = sXml + "<CreatedBy>" + xml(mCursor.getString(mCursor.getColumnIndex("CreatedBy"))) + "</CreatedBy>";
	         		if (mCursor.getString(mCursor.getColumnIndex("CreationLocation")) != null){
	         			sXml = sXml + "<CreationLocation>" + xml(mCursor.getString(mCursor.getColumnIndex("CreationLocation"))) + "</CreationLocation>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("VisibleToAll")) != null){
	         			sXml = sXml + "<VisibleToAll>" + xml(mCursor.getString(mCursor.getColumnIndex("VisibleToAll"))) + "</VisibleToAll>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("ChangedTimeStamp")) != null){
	         			sXml = sXml + "<ChangedTimeStamp>" + xml(mCursor.getString(mCursor.getColumnIndex("ChangedTimeStamp"))) + "</ChangedTimeStamp>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("ChangedBy")) != null){
	         			sXml = sXml + "<ChangedBy>" + xml(mCursor.getString(mCursor.getColumnIndex("ChangedBy"))) + "</ChangedBy>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("AthleteNameOld")) != null){
	         			sXml = sXml + "<AthleteNameOld>" + xml(mCursor.getString(mCursor.getColumnIndex("AthleteNameOld"))) + "</AthleteNameOld>";
	         		}
         			sXml = sXml + "</Person>";
				} while (mCursor.moveToNext());
				
				// Each row adds at least the 17 characters of an empty <Person></Person> pair. So
				// once the loop has run, this test is met and the list gets its root element.
				if (sXml.length() > 10){
					sXml = "<Persons>" + sXml + "</Persons>";
				}
			}
			
			db.close();

			
		} catch(Exception e) {
			Toast.makeText(c, "napaka getAthletesToSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka getAthletesToSync: " + e.toString());
		}
		
		return sXml;
	}

	/**
	 * Applies one incoming athlete. A new id is inserted with its creation fields; the change time
	 * and ChangedBy are not part of that insert. For a known id the stored row is replaced only
	 * under the time rules below, so local edits newer than the incoming data survive.
	 */
	public void saveAthletesFromSync(Context c, String sAthlete, String sFirstName, String sLastName, String sDateOfBirth, String sCreationLocation, String sVisibleToAll, String sTimeStamp, String sChangedTimeStamp, String sCreatedBy, String sChangedBy, String sAthleteNameOld) {
		Cursor mCursor;
		
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();
	        
			mCursor = db.getChangedTimeStampForAthlete(sAthlete);
			if (mCursor.getCount() == 0) {
				//save a new athlete into db
				db.saveAthleteFromSync(sAthlete, sFirstName, sLastName, sDateOfBirth, sCreationLocation, sVisibleToAll, sTimeStamp, sCreatedBy, sAthleteNameOld);
			} else {
				//check if data on Android updated
				
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Date dChangedTimeStampFromWeb = null;
				if (sChangedTimeStamp != null){
					// Only a 19-character value is parsed, the exact length of the yyyy-MM-dd
					// HH:mm:ss pattern. Any other length, or a parse failure caught just below,
					// leaves the date null. The decision below treats that as no incoming change
					// time.
					if (sChangedTimeStamp.length() == 19){
				    	// The inner catch keeps a bad time stamp from aborting the whole method.
				    	// It only shows and logs the error.
				    	try {
				    		dChangedTimeStampFromWeb = format.parse(sChangedTimeStamp);
				    	} catch(ParseException p) {
				    		p.printStackTrace();
				    		Toast.makeText(c, "napaka7: " + p.toString(), Toast.LENGTH_SHORT).show();
				    		Log.e(_sErrorTag, "napaka (Date) format.parse(sChangedTimeStamp): " + p.toString());
				    	}
					}
				}
				
			    String sChangedTimeStampForAthleteOnAndroid = null;
			    // Keeps the ChangedTimeStamp of the last returned row.
			    if (mCursor.moveToFirst()){
			        do{
			        	sChangedTimeStampForAthleteOnAndroid = mCursor.getString(mCursor.getColumnIndex("ChangedTimeStamp")); 
			        }while(mCursor.moveToNext()); 
			    }
			    Date dChangedTimeStampForAthleteOnAndroid = null;
				if (sChangedTimeStampForAthleteOnAndroid != null){
					// Same 19-character rule as for the incoming value. A null or differently
					// sized local value counts as no local change time.
					if (sChangedTimeStampForAthleteOnAndroid.length() == 19){
				    	try {
				    		dChangedTimeStampForAthleteOnAndroid = format.parse(sChangedTimeStampForAthleteOnAndroid);
				    	} catch(ParseException p) {
				    		p.printStackTrace();
				    		Toast.makeText(c, "napaka8: " + p.toString(), Toast.LENGTH_SHORT).show();
				    		Log.e(_sErrorTag, "napaka (Date) format.parse(sChangedTimeStampForAthleteOnAndroid): " + p.toString());
				    	}
					}
				}

				// With no incoming time there is no update at all. With an incoming time but no
				// local one, the row is updated. With both present, the row is updated only when
				// the incoming time is strictly later, so equal times keep the local row. Both
				// values go through the same formatter and default time zone, so the comparison is
				// consistent.
				if (dChangedTimeStampFromWeb != null) {
					//without a local change time the web data counts as newer
					if (dChangedTimeStampForAthleteOnAndroid == null) {
						db.updateAthleteFromSync(sAthlete, sFirstName, sLastName, sDateOfBirth, sCreationLocation, sVisibleToAll, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy, sAthleteNameOld);
					} else {
						if (dChangedTimeStampFromWeb.compareTo(dChangedTimeStampForAthleteOnAndroid) > 0) {
							db.updateAthleteFromSync(sAthlete, sFirstName, sLastName, sDateOfBirth, sCreationLocation, sVisibleToAll, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy, sAthleteNameOld);
						}
					}
				}
			}
			
	        db.close();
		} catch(Exception e) {
			Toast.makeText(c, "napaka saveAthletesFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka saveAthletesFromSync: " + e.toString());
			e.printStackTrace();
		}       
	}

	public void saveEventFromSync(Context c, String sEvent, String sEventName, String sEventDate, String sPlace, String sWeather, String sPerson, String sTimeStamp, String sCreatedBy, String sChangedTimeStamp, String sChangedBy){
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();

	        // Upsert keyed on sEvent. The event is inserted when no row exists; otherwise all
	        // fields are overwritten, including the change time and ChangedBy, without comparing
	        // them with the local values.
	        Cursor mCursor = db.getIfEventExists(sEvent);
			if (mCursor.getCount() == 0) {
				db.saveEventFromSync(sEvent, sEventName, sEventDate, sPlace, sWeather, sPerson, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
			} else {
				db.updateEventFromSync(sEvent, sEventName, sEventDate, sPlace, sWeather, sPerson, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
			}
        	 
			
	        db.close();
		} catch(Exception e) {
			Toast.makeText(c, "napaka saveEventFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka saveEventFromSync: " + e.toString());
			e.printStackTrace();
		}
	}

	public void saveActivityMeasurementFromSync(Context c, String sActivityMeasurement, String sEvent, String sMeasurementAttemptId, String sMeasurementAttemptTimeStamp, String sActivityDefinition, String sPerson, String sAthlete, float fContent, Integer iEnabled, String sGateCode, String sTimeStamp, String sCreatedBy, String sChangedTimeStamp, String sChangedBy){
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();

	        // Same upsert as for events, keyed on sActivityMeasurement. The success Toast includes
	        // the id, so each saved record can be told apart.
	        Cursor mCursor = db.getIfActivityMeasurementExists(sActivityMeasurement);
			if (mCursor.getCount() == 0) {
				db.saveActivityMeasurementFromSync(sActivityMeasurement, sEvent, sMeasurementAttemptId, sMeasurementAttemptTimeStamp, sActivityDefinition, sPerson, sAthlete, fContent, iEnabled, sGateCode, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
			} else {
				db.updateActivityMeasurementFromSync(sActivityMeasurement, sEvent, sMeasurementAttemptId, sMeasurementAttemptTimeStamp, sActivityDefinition, sPerson, sAthlete, fContent, iEnabled, sGateCode, sTimeStamp, sCreatedBy, sChangedTimeStamp, sChangedBy);
			}
			
	        db.close();
	        
	        Toast.makeText(c, "activity measurement data saved - " + sActivityMeasurement, Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			Toast.makeText(c, "napaka saveActivityMeasurementFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka saveActivityMeasurementFromSync: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds one payload holding events and activity measurements. Events become <Event> elements
	 * under <Events>, and measurements become <ActivityMeasurement> elements under
	 * <ActivityMeasurements>. Both are wrapped in <ContentDatas> only inside the measurement
	 * branch. So with no measurement rows the result is just the <Events> block, or an empty
	 * string if there are no events either.
	 */
	public String getEventsAndMeasurementsToSync(Context c){
		String sXml="";
		String sXml1="";
		
		try {
			DBAdapter db;
			Cursor mCursor;
			db = new DBAdapter(c);
			
			//Open db
			db.open();

			mCursor = db.getAllEvents();
			if (mCursor.moveToFirst()){
				do{
	         		sXml = sXml + "<Event>";
	         		sXml = sXml + "<EventId>" + xml(mCursor.getString(mCursor.getColumnIndex("Event"))) + "</EventId>";
	         		sXml = sXml + "<EventName>" + xml(mCursor.getString(mCursor.getColumnIndex("EventName"))) + "</EventName>";
	         		if (mCursor.getString(mCursor.getColumnIndex("EventDate")) != null){
	         			sXml = sXml + "<EventDate>" + xml(mCursor.getString(mCursor.getColumnIndex("EventDate"))) + "</EventDate>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("Place")) != null){
	         			sXml = sXml + "<Place>" + xml(mCursor.getString(mCursor.getColumnIndex("Place"))) + "</Place>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("Weather")) != null){
	         			sXml = sXml + "<Weather>" + xml(mCursor.getString(mCursor.getColumnIndex("Weather"))) + "</Weather>";
	         		}
	         		sXml = sXml + "<Person>" + xml(mCursor.getString(mCursor.getColumnIndex("Person"))) + "</Person>";
	         		sXml = sXml + "<TimeStamp>" + xml(mCursor.getString(mCursor.getColumnIndex("TimeStamp"))) + "</TimeStamp>";
	         		sXml = sXml + "<CreatedBy>" + xml(mCursor.getString(mCursor.getColumnIndex("CreatedBy"))) + "</CreatedBy>";
	         		if (mCursor.getString(mCursor.getColumnIndex("ChangedTimeStamp")) != null){
	         			sXml = sXml + "<ChangedTimeStamp>" + xml(mCursor.getString(mCursor.getColumnIndex("ChangedTimeStamp"))) + "</ChangedTimeStamp>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("ChangedBy")) != null){
	         			sXml = sXml + "<ChangedBy>" + xml(mCursor.getString(mCursor.getColumnIndex("ChangedBy"))) + "</ChangedBy>";
	         		}
         			sXml = sXml + "</Event>";
				} while (mCursor.moveToNext());
				
				if (sXml.length() > 10){
					sXml = "<Events>" + sXml + "</Events>";
				}
			}
			
			// The same mCursor variable is reused for the second query.
			mCursor = db.getAllActivityMeasurements();
			if (mCursor.moveToFirst()){
				do{
					sXml1 = sXml1 + "<ActivityMeasurement>";
					// Every measurement column except the change time and ChangedBy is always
					// written, each read with getString and escaped.
					sXml1 = sXml1 + "<ActivityMeasurementId>" + xml(mCursor.getString(mCursor.getColumnIndex("ActivityMeasurement"))) + "</ActivityMeasurementId>";
					sXml1 = sXml1 + "<EventId>" + xml(mCursor.getString(mCursor.getColumnIndex("Event"))) + "</EventId>";
					sXml1 = sXml1 + "<MeasurementAttemptId>" + xml(mCursor.getString(mCursor.getColumnIndex("MeasurementAttemptId"))) + "</MeasurementAttemptId>";
					sXml1 = sXml1 + "<MeasurementAttemptTimeStamp>" + xml(mCursor.getString(mCursor.getColumnIndex("MeasurementAttemptTimeStamp"))) + "</MeasurementAttemptTimeStamp>";
					sXml1 = sXml1 + "<ActivityDefinition>" + xml(mCursor.getString(mCursor.getColumnIndex("ActivityDefinition"))) + "</ActivityDefinition>";
					sXml1 = sXml1 + "<Person>" + xml(mCursor.getString(mCursor.getColumnIndex("Person"))) + "</Person>";
					sXml1 = sXml1 + "<Athlete>" + xml(mCursor.getString(mCursor.getColumnIndex("Athlete"))) + "</Athlete>";
					sXml1 = sXml1 + "<Content>" + xml(mCursor.getString(mCursor.getColumnIndex("Content"))) + "</Content>";
					sXml1 = sXml1 + "<Enabled>" + xml(mCursor.getString(mCursor.getColumnIndex("Enabled"))) + "</Enabled>";
	         		sXml1 = sXml1 + "<GateCode>" + xml(mCursor.getString(mCursor.getColumnIndex("GateCode"))) + "</GateCode>";
	         		sXml1 = sXml1 + "<TimeStamp>" + xml(mCursor.getString(mCursor.getColumnIndex("TimeStamp"))) + "</TimeStamp>";
	         		sXml1 = sXml1 + "<CreatedBy>" + xml(mCursor.getString(mCursor.getColumnIndex("CreatedBy"))) + "</CreatedBy>";
	         		if (mCursor.getString(mCursor.getColumnIndex("ChangedTimeStamp")) != null){
	         			sXml1 = sXml1 + "<ChangedTimeStamp>" + xml(mCursor.getString(mCursor.getColumnIndex("ChangedTimeStamp"))) + "</ChangedTimeStamp>";
	         		}
	         		if (mCursor.getString(mCursor.getColumnIndex("ChangedBy")) != null){
	         			sXml1 = sXml1 + "<ChangedBy>" + xml(mCursor.getString(mCursor.getColumnIndex("ChangedBy"))) + "</ChangedBy>";
	         		}
         			sXml1 = sXml1 + "</ActivityMeasurement>";
				} while (mCursor.moveToNext());
				
				if (sXml1.length() > 10){
					sXml1 = "<ActivityMeasurements>" + sXml1 + "</ActivityMeasurements>";
				}
				
				// Reached only after at least one measurement row, so sXml1 is already long enough
				// and the <ContentDatas> root is always added here. The events block, if any,
				// comes first.
				if (sXml.length() > 10 || sXml1.length() > 10){
					sXml = "<ContentDatas>" + sXml + sXml1 + "</ContentDatas>";
				}				
			}
			
			db.close();
		} catch(Exception e) {
			Toast.makeText(c, "napaka getEventsAndMeasurementsToSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka getEventsAndMeasurementsToSync: " + e.toString());
		}
		
		return sXml;
	}

	public void SaveActivitiesFromSync(Context c, String sActivity, String sActivityName, String sActivityDescription, Integer iEnabled, Integer iMaxGateCount, Integer iMinGateCount, Integer iRepetitionCount, Integer iVisibleToAll, String sPerson, String sTimeStamp){
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();

	        // Upsert keyed on sActivity. A new activity is inserted, or the stored one is
	        // overwritten with every passed field, including its gate and repetition counts.
	        Cursor mCursor = db.getIfActivityExists(sActivity);
			if (mCursor.getCount() == 0) {
				db.saveActivityFromSync(sActivity, sActivityName, sActivityDescription, iEnabled, iMaxGateCount, iMinGateCount, iRepetitionCount, iVisibleToAll, sPerson, sTimeStamp);
			} else {
				db.updateActivityFromSync(sActivity, sActivityName, sActivityDescription, iEnabled, iMaxGateCount, iMinGateCount, iRepetitionCount, iVisibleToAll, sPerson, sTimeStamp);
			}
        	 
			
	        db.close();
		} catch(Exception e) {
			Toast.makeText(c, "napaka SaveActivitiesFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka SaveActivitiesFromSync: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public void SaveActivityDefinitionsFromSync(Context c, String sActivityDefinition, String sActivity, String sActivityDefinitionName, String sUnit, Integer iPrecision, Integer iEnabled, Integer iSortOrder){
		try{
			DBAdapter db = new DBAdapter(c); 
			
	        //---get Updates---
	        db.open();

	        // Upsert keyed on sActivityDefinition. It links the definition to its parent sActivity
	        // and stores the unit, precision and sort order as given.
	        Cursor mCursor = db.getIfActivityDefinitionExists(sActivityDefinition);
			if (mCursor.getCount() == 0) {
				db.saveActivityDefinitionsFromSync(sActivityDefinition, sActivity, sActivityDefinitionName, sUnit, iPrecision, iEnabled, iSortOrder);
			} else {
				db.updateActivityDefinitionsFromSync(sActivityDefinition, sActivity, sActivityDefinitionName, sUnit, iPrecision, iEnabled, iSortOrder);
			}
        	 
			
	        db.close();
		} catch(Exception e) {
			Toast.makeText(c, "napaka SaveActivityDefinitionsFromSync: " + e.toString(), Toast.LENGTH_SHORT).show();
			Log.e(_sErrorTag, "napaka SaveActivityDefinitionsFromSync: " + e.toString());
			e.printStackTrace();
		}
	}
}
