package co.uk.gallevan.fixmywifi;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory log shared by every Logger, holding the newest 50 entries. It is synchronized because
 * service threads and the UI thread write to it concurrently.
 */
public class LogStore {

	List<String> entries = new ArrayList<String>();
	/**
	 * Add a new entry, pruning the store if necessary.
	 **/
	public synchronized void add(String entry) {
		// The 51st add drops the oldest entry, so the size never exceeds 50.
		entries.add(entry);
		/**
		 * Put a cap on how many items we keep kicking around!
		 */
		if(entries.size() > 50) entries.remove(0);
	}
	public synchronized String dump() {
		StringBuffer buf = new StringBuffer();
		for (String entry : entries) {
			buf.append(entry);
			buf.append("\n");
		}		
		return buf.toString();
	}

}
