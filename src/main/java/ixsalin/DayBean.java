package ixsalin;

import java.util.Calendar;

public class DayBean {

	/** "morning" before noon, "afternoon" before 6 pm, else "evening" */
	public static String getTimeOfDayAsString() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour < 12) {
			return "morning";
		}
		if (hour < 18) {
			return "afternoon";
		}
		return "evening";
	}
}
