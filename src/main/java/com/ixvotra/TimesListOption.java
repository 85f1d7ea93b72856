package com.ixvotra;

/**
 * A runner's name and time as read from a project file.
 */
public class TimesListOption {
	private long id;
	private String name;
	/**
	 * May hold several times joined by "/", which saveActivityMultiMeasurementFromAndroidNew
	 * splits apart.
	 */
	private String time;

	public TimesListOption(long id, String name, String time) {
		this.id = id;
		this.name = name;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}
}
