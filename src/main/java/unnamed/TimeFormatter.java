/*
 * Turns a millisecond count into clock-style text, or into whole minutes, by peeling off
 * milliseconds, seconds and minutes with remainder and exact division.
 */
package unnamed;

/**
 * This class is for simple functions around time
 */
 
public final class TimeFormatter {

	public static final String formatTime(long ms, boolean includeMilliseconds) {
	
		long milliseconds = (ms % 1000);
		
		long second = ((ms - milliseconds) / 1000);
		
		String msString = "";
		
		if(includeMilliseconds) {
			if(milliseconds < 10) {
				msString = ":00"+milliseconds;
			} else if (milliseconds < 100) {
				msString = ":0"+milliseconds;
			} else {
				msString = ":"+milliseconds;
			}
		}

		long sec = second % 60;
		
		String secString = ""+sec;
		
		if(sec < 10) {
			secString = "0"+sec;
		}
		
		long minute = ((second - sec) / 60);

		String time = "";
		
		// With milliseconds the minutes are not wrapped into hours, so 3723456 ms gives
		// "62:03:456", while without them it gives "1:02:03".
		if(includeMilliseconds) {
			time = ""+minute+":"+secString+msString;
		} else {
			long min = minute % 60;
			
			String minString = ""+min;
			
			if(min < 10) {
				minString = "0"+min;
			}
			
			long hour = ((minute - min) / 60);
			
			time = ""+hour+":"+minString+":"+secString+msString;
		
		}
	
		return time;
	}
		
	public static final long toMinutes(long ms) {
	
		long milliseconds = (ms % 1000);
		
		long second = ((ms - milliseconds) / 1000);
		
		long sec = second % 60;
		
		long minute = ((second - sec) / 60);
		
		// Negative input can yield negative minutes here, for example -61000 ms gives -1, which is
		// clamped to zero.
		if(minute < 0) {
			minute = 0;
		}
		
		return minute;
	}
}
