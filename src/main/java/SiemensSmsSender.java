/*
 * Sends a text through com.siemens.mp.gsm.SMS, returning 0, or 1 on any exception.
 */
import com.siemens.mp.gsm.SMS;

public final class SiemensSmsSender extends PlatformInfo {

	public final int send(String to, String text) {
		int result=0;
		
		try {
			SMS.send(to, text);
		} catch(Exception e) {
			result=1;
		}
        	
		return result;
	}
}
