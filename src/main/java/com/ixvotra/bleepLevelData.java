package com.ixvotra;

/**
 * One level of a beep test level file: running speed in km/h, number of laps and rest time in
 * seconds.
 */
public class bleepLevelData {
	private double speed;
	private int lapsNum;
	private double restTime;

	/**
	 * Values are stored as given, with no range checks, so zero laps or a negative speed pass
	 * through.
	 */
	public bleepLevelData(double speed, int lapsNum, double restTime) {
		this.speed = speed;
		this.lapsNum = lapsNum;
		this.restTime = restTime;
	}

	public double getSpeed() {
		return speed;
	}

	public int getLapsNum() {
		return lapsNum;
	}

	public double getRestTime() {
		return restTime;
	}
}
