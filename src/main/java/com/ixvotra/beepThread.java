/*
 * Runs a bleep test timer on its own thread and reports to a Handler by message code. It sends 13
 * for each elapsed second with the time formatted, 14 at each shuttle boundary, 12 when a level
 * ends, and 15 and 16 around a rest. run polls the system clock in a loop and fires whichever
 * schedule is due. Without a level file, the level rises every 60 seconds and the speed comes from
 * the level number; with one, speed, lap count and rest time per level come from the list.
 * stopTimer clears the volatile flag that keeps the loop going.
 */
package com.ixvotra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class beepThread extends Thread {
	
	private int time_in_s = 0; 				// time in sec
	private long time_offset = 1000; 		// in ms
	private volatile boolean enabled = true;
	private int level = 1;
	/**
	 * Lap time in ms for a 20 m lap at level 1; the constructor recomputes it from the real
	 * distance.
	 */
	private double time_of_lap_in_ms = 720000.0/(85 + (level-1)*5);
	private double shuttle_time_offset = time_of_lap_in_ms; 
	private long start_time_ms;
	private long level_start_time_ms = System.currentTimeMillis();
	private double next_shuttle_time = (level_start_time_ms + shuttle_time_offset);
	private double part_of_last_shuttle = 0;
	private long time_of_shuttle_message = 0;
	private long current_millis = 0;
	private int lap_counter = 0;
	private int lap_counter_general = 0;
	private boolean lastLevel = false;
	private int bleepLapLength = 20;
	private int lapsToRest = 0;
	private boolean USE_LEVEL_FILE = false;
	private boolean BLEEP_TEST_LOGGING = false;
	private List<bleepLevelData> bleepLevelList = new ArrayList<bleepLevelData>();
	
	Handler mHandler;


	public beepThread(long start_time, Handler threadHandler, int distance, int rest, boolean useLevelFile, boolean bleepTestLogging, List<bleepLevelData> levelList) 
	{
		mHandler = threadHandler;
		start_time_ms = start_time;
		bleepLapLength = distance;
		// 85 + (level - 1) * 5 stands where getSpeed() * 10.0 stands in the level-file formula, so
		// level 1 runs at 8.5 and each level adds 0.5 in those units. For a 20 m lap, level 1
		// gives 720000 / 85 ≈ 8470.6 ms.
		time_of_lap_in_ms = bleepLapLength * 10 * 3600.0 / (85 + (level - 1) * 5);
		shuttle_time_offset = time_of_lap_in_ms;
		lapsToRest = rest;
		USE_LEVEL_FILE = useLevelFile;
		BLEEP_TEST_LOGGING = bleepTestLogging;
		bleepLevelList = levelList;
	}
	
	
	@Override
	public void run()
	{
		try {
			
			if ( USE_LEVEL_FILE )
			{
				// Uses the first level's speed. A single-level list marks the first level as last,
				// and an empty list throws, which the catch turns into the end of the thread.
				time_of_lap_in_ms = bleepLapLength * 10 * 3600.0 / (bleepLevelList.get(level-1).getSpeed() * 10.0);
				shuttle_time_offset = time_of_lap_in_ms;
				lastLevel = (level == bleepLevelList.size());
			}

			// There is no sleep between passes. Each pass checks the clock against the next
			// shuttle time and the next whole second.
			while (enabled) {

				current_millis = System.currentTimeMillis();
				
				if ( !USE_LEVEL_FILE )
				{
					// bleep level at beginning of a shuttle
					if (current_millis >= level_start_time_ms + shuttle_time_offset) {
						Message msg = mHandler.obtainMessage(14);
	
						if ( BLEEP_TEST_LOGGING )
						{
							Bundle bundle = new Bundle();
							// The logged string holds the scheduled and the actual shuttle time,
							// both in ms since start_time_ms, separated by a space.
							String time_string = Long.toString((long) (level_start_time_ms + shuttle_time_offset - start_time_ms));
							time_string = time_string.concat(" " + Long.toString((current_millis - start_time_ms)));
							bundle.putString("shuttle_time", time_string);
							msg.setData(bundle);
						}

						msg.sendToTarget();
	
						time_of_shuttle_message = (long) (level_start_time_ms + shuttle_time_offset);
						shuttle_time_offset += time_of_lap_in_ms;
					}
	
					// bleep every second
					if (current_millis >= start_time_ms + time_offset) {
	
						time_in_s += 1;
	
						if (time_in_s % 60 == 0) {
	
							// On each 60th second the level rises, and the fraction of the current
							// lap already run carries over. Example: half of an 8470.6 ms lap has
							// run when level 2 (an 8000 ms lap) starts, so the next shuttle comes
							// 4000 ms after the level change.
							part_of_last_shuttle = ((double) (start_time_ms + time_offset) - time_of_shuttle_message) / time_of_lap_in_ms;
							level += 1;
							time_of_lap_in_ms = bleepLapLength * 10 * 3600.0 / (85 + (level - 1) * 5);
	
							shuttle_time_offset = time_of_lap_in_ms * (1 - part_of_last_shuttle);
	
							level_start_time_ms = start_time_ms + time_offset;
	
							next_shuttle_time = (level_start_time_ms + shuttle_time_offset);
	
							// delay_audio is 1 when the next shuttle is less than 2350 ms away
							// from this level-change tick.
							if (current_millis + 2350 > next_shuttle_time) {
								// next shuttle bleep is less than 2350 ms away
								Message msg = mHandler.obtainMessage(13);
	
								Bundle bundle = new Bundle();
								String time_string = MainActivity.integerTimeSecToString(time_in_s);
								bundle.putString("time_string", time_string);
								bundle.putInt("time_int", time_in_s);
								bundle.putInt("delay_audio", 1);
								msg.setData(bundle);
	
								msg.sendToTarget();
	
							} else {
								Message msg = mHandler.obtainMessage(13);
	
								Bundle bundle = new Bundle();
								String time_string = MainActivity.integerTimeSecToString(time_in_s);
								bundle.putString("time_string", time_string);
								bundle.putInt("time_int", time_in_s);
								bundle.putInt("delay_audio", 0);
								msg.setData(bundle);
	
								msg.sendToTarget();
							}
	
						} else {
							// regular send message and update activity 
							Message msg = mHandler.obtainMessage(13);
	
							Bundle bundle = new Bundle();
							String time_string = MainActivity.integerTimeSecToString(time_in_s);
							bundle.putString("time_string", time_string);
							bundle.putInt("time_int", time_in_s);
							bundle.putInt("delay_audio", 0);
							msg.setData(bundle);
	
							msg.sendToTarget();
						}
						// Stepping by exactly 1000 keeps ticks on whole seconds from
						// start_time_ms. After a lag, later passes send the missed ticks one per
						// pass.
						time_offset += 1000;
					}
				}
				else
				{
					// bleep level at beginning of a shuttle
					if (current_millis >= level_start_time_ms + shuttle_time_offset) {
						
						lap_counter_general += 1;
						lap_counter += 1;

						// test rest time
						if( lapsToRest > 0 && lapsToRest < 3 && bleepLevelList.get(level-1).getRestTime() > 0)
						{
							if ( 1 == lapsToRest )
							{
								Message msg = mHandler.obtainMessage(15);
								msg.sendToTarget();
								
								// Sleeps through the rest. Then the level start, the test start
								// and current_millis shift by the rest, so shuttle and second
								// schedules resume where they stopped instead of catching up. Rest
								// seconds are therefore not counted in time_in_s.
								Thread.sleep((long) (bleepLevelList.get(level-1).getRestTime() * 1000));
								
								Message msg2 = mHandler.obtainMessage(16);
								msg2.sendToTarget();

								level_start_time_ms = (long) (level_start_time_ms + bleepLevelList.get(level-1).getRestTime() * 1000);
								start_time_ms = (long) (start_time_ms + bleepLevelList.get(level-1).getRestTime() * 1000);
								current_millis = (long) (current_millis + bleepLevelList.get(level-1).getRestTime() * 1000);
							}
							else if (2 == lapsToRest)
							{
								if ( lap_counter_general % 2 == 0 )
								{
									Message msg = mHandler.obtainMessage(15);
									msg.sendToTarget();

									Thread.sleep((long) (bleepLevelList.get(level-1).getRestTime() * 1000));
									
									Message msg2 = mHandler.obtainMessage(16);
									msg2.sendToTarget();
									
									level_start_time_ms = (long) (level_start_time_ms + bleepLevelList.get(level-1).getRestTime() * 1000);
									start_time_ms = (long) (start_time_ms + bleepLevelList.get(level-1).getRestTime() * 1000);
									current_millis = (long) (current_millis + bleepLevelList.get(level-1).getRestTime() * 1000);
								}
							}
						}

						// test if level is completed -> either go to next level or stop
						if ( lap_counter == bleepLevelList.get(level-1).getLapsNum() )
						{
							if ( !lastLevel )
							{
								lap_counter = 0;
								level += 1;
								time_of_lap_in_ms = bleepLapLength * 10 * 3600.0 / ( bleepLevelList.get(level-1).getSpeed() * 10.0 );
								shuttle_time_offset = time_of_lap_in_ms;
								level_start_time_ms = current_millis;
								next_shuttle_time = (level_start_time_ms + shuttle_time_offset);

								Message msg = mHandler.obtainMessage(12);
								msg.sendToTarget();
								
								if ( level == bleepLevelList.size() )
								{
									lastLevel = true;
								}
							}
							else
							{
								Message msg = mHandler.obtainMessage(12);
								msg.sendToTarget();
								enabled = false;
							}
						}
						else
						{
							time_of_shuttle_message = (long) (level_start_time_ms + shuttle_time_offset);
							shuttle_time_offset += time_of_lap_in_ms;
							Message msg = mHandler.obtainMessage(14);
		
							msg.sendToTarget();
						}
					}
					
					// bleep every second
					if (current_millis >= start_time_ms + time_offset) {
		
						time_in_s += 1;
		
						Message msg = mHandler.obtainMessage(13);
		
						Bundle bundle = new Bundle();
						String time_string = MainActivity.integerTimeSecToString(time_in_s);
						bundle.putString("time_string", time_string);
						bundle.putInt("time_int", time_in_s);
						bundle.putInt("delay_audio", 0);
						msg.setData(bundle);
		
						msg.sendToTarget();
						time_offset += 1000;
					}
				}
				
			}

		} catch (Exception e) {
		}
	}
	
	
	/**
	 * The loop ends after its current pass; a rest sleep in progress runs to its end first.
	 */
	public void stopTimer() {
		enabled = false;
	}

}
