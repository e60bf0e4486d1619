/*
 * Command-line tool that builds and reads expiry keys. With -gt or -gf it encodes an MMDDYY date,
 * or NEVER, into a key and appends either four random digits or the fixed suffix 2187. With -d it
 * reverses the arithmetic to print the date and whether the suffix marks a trimmed key. Both
 * directions share one layout: a random digit, year, random digit, month, random digit, day, then
 * the suffix.
 */
package oct.omm.server;

import java.util.Random;

/*
 * This program generates trim version or full version key
 * either of which is forcasted to expire on given date if given date is 
 * specified as "NEVER" it never expire 
 */
public class OmsKeyGenerator {
	/**
	 * Shared by main and getKey for the filler digits and the -gt suffix; each draw is 0 to 8.
	 */
	private static Random ran = new Random();
	
	public static void main(String[] args) {
		if (args.length != 2) {
			printMessage();
			return;
		}
		
		if (args[0].equals("-gt")) {
			System.out.println("The Area of   Key is RYYYYYRMMMMMRDDDDDXXXX");
			System.out.println("The Generated Key is "+	getKey(args[1]) +
				ran.nextInt(9) +ran.nextInt(9)+ ran.nextInt(9)+ran.nextInt(9));
		} else if (args[0].equals("-gf")) {
			System.out.println("The Area of   Key is RYYYYYRMMMMMRDDDDDXXXX");
			System.out.println("The Generated Key is "+	getKey(args[1]) +
				"2187");
		} else if (args[0].equals("-d")) {
			boolean expire = false;
			boolean TRIMMED = false;
			int year = 0;
			int month = 0;
			int date = 0;
			int yy = 0;
			int mm = 0;
			int dd = 0;
			
			// if value at that location is 2187 then it is full version
			try {
				// Offsets assume five-digit fields at 1-5, 7-11 and 13-17 and the suffix at 18-21;
				// a short or non-numeric key throws and is reported as expired.
				TRIMMED = Integer.parseInt(args[1].substring(18, 22)) != 2187;
				yy = Integer.parseInt(args[1].substring(1, 6));
				mm = Integer.parseInt(args[1].substring(7, 12));
				dd = Integer.parseInt(args[1].substring(13, 18));
				
			} catch (Exception e) {
				// malformed key is treated as expired
				expire = true;
			}
				
			// Encoded fields are exact multiples of 2187, and dividing undoes (v + 14) * 2187,
			// e.g. 54675 / 2187 - 14 = 11.
			if (yy% 2187 != 0 || mm %2187 != 0 || dd %2187 != 0) expire = true;
			
			year = yy/ 2187 - 14;
			month = mm/ 2187 - 14;
			date = dd/ 2187 - 14;
			
			if (date > 31 || month > 11 || year > 50) expire = true;
			
			if (expire) {
				System.out.println("The Key is expired!");	
			
			} else {
				System.out.println("Expire year is "+ year);
				// Month is stored zero-based, so 11 prints as 12.
				System.out.println("Expire month is "+ (month +1));
				System.out.println("Expire date is "+ date);
				System.out.println("TRIMMED is "+ TRIMMED);
			}
		
		} else {
			printMessage();
		}
	}
	
	private static void printMessage() {
		System.out.println("Usage: OmsKeyGenerator [-options] date/key");
		System.out.println("where options are:");
		System.out.println
			("-gt\tto generate a key of trim version expired on given date (MMDDYY)");
		System.out.println
			("-gf\tto generate a key of full version expired on given date (MMDDYY)");
		System.out.println("-d\tto decode a given key");
		System.out.println("where put date as NEVER means it never expire!");
	}
			
	private static String getKey(String date) {
		// NEVER is stored as 123130 
		// which is NEVER really
		if (date.equalsIgnoreCase("NEVER")) {
			// For 123130 the fields become year (30+14)*2187 = 96228, month (11+14)*2187 = 54675
			// and day (31+14)*2187 = 98415.
			date = "123130";
		}
		int yy = 0;
		int mm = 0;
		int dd = 0;
		yy = Integer.parseInt(date.substring(4, 6));
		mm = Integer.parseInt(date.substring(0, 2)) -1;
		dd = Integer.parseInt(date.substring(2, 4));
		String yearS = String.valueOf((yy + 14) * 2187);
		String monS = String.valueOf((mm + 14) * 2187);
		String dateS = String.valueOf((dd + 14) * 2187);
		return String.valueOf(ran.nextInt(9)) +yearS + ran.nextInt(9)
			+monS+ ran.nextInt(9)+dateS;
	}
}
