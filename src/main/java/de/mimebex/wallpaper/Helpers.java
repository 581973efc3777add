package de.mimebex.wallpaper;

import java.util.Calendar;

public class Helpers {
	
	/**
	 * Wir haben Ereignisse die je nach Datum stattfinden:
	 * 	- Halloween vom 31.10 ab 23 Uhr bis 1.11 um 5:00 Uhr
	 *  - Weihnachten am 25.12
	 *  
	 *  Wir liefern einen Code zurück, je nachdem was nun ansteht
	 *  0: keins
	 *  1: Halloween
	 *  2: Weihnachten
	 * @param now das Datum
	 * @return ein Code 0-2, siehe oben
	 */
	public static int getEreignis(Calendar now) {
		int ereignis=WPService.EREIGNIS_NICHTS;
		switch(now.get(Calendar.MONTH)) {
	  	case Calendar.OCTOBER:			//Halloween?
	  		// Hour greater than 22 means from 23:00 onwards.
	  		if(now.get(Calendar.DAY_OF_MONTH)==31
	  		&& now.get(Calendar.HOUR_OF_DAY) > 22 )
	  				ereignis = WPService.EREIGNIS_SAMHAIN;
	  		break;
	  	case Calendar.NOVEMBER:		//Halloween-Nacht bis 5 Uhr?
	  		// Hour less than 5 covers the night up to 04:59.
	  		if(now.get(Calendar.DAY_OF_MONTH)==1 
	  		&& now.get(Calendar.HOUR_OF_DAY) < 5)
	  				ereignis = WPService.EREIGNIS_SAMHAIN;
	  		break;
	  	case Calendar.DECEMBER:		//Weihnachten?
	  		if(now.get(Calendar.DAY_OF_MONTH)==25)
	  			ereignis = WPService.EREIGNIS_XMAS;
	  		break;
		}
		return ereignis;
	}

	
	
	
}
