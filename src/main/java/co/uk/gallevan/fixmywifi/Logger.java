/*
 * Wraps android.util.Log for one class and uses the class's simple name as the tag. Each message
 * is also formatted as a record with level, time in milliseconds and tag, and appended to one
 * store shared by every logger. The store keeps the latest 50 entries. dumpStore reads them back
 * for the support email.
 */
package co.uk.gallevan.fixmywifi;

import android.util.Log;

public class Logger {

    /**
     * Static, so every Logger instance writes to the same entries and dumps the same entries.
     */
    private static LogStore logStore = new LogStore();

	private String tag;
	Class clazz;

    public Logger(Class clazz) {
        super();
        this.clazz = clazz;
        tag = clazz.getSimpleName();
    }

    public void debug(String message) {
    	addToLogStore("DEBUG", tag,message,null);
        Log.d(tag, message);
    }

    public void info(String message) {
    	addToLogStore("INFO", tag,message,null);
        Log.i(tag, message);
    }

    public void warn(String message) {
    	addToLogStore("WARN", tag,message,null);
        Log.w(tag, message);
    }

    public void error(String message) {
    	addToLogStore("ERROR", tag,message,null);
        Log.e(tag, message);
    }

    public void verbose(String message) {
    	addToLogStore("VERBOSE", tag,message,null);
        Log.v(tag, message);
    }

    public void debug(String message, Throwable throwable) {
    	addToLogStore("DEBUG", tag,message,throwable);
        Log.d(tag, message, throwable);
    }

    public void info(String message, Throwable throwable) {
    	addToLogStore("INFO", tag,message,throwable);
        Log.i(tag, message, throwable);
    }

    public void warn(String message, Throwable throwable) {
    	addToLogStore("WARN", tag,message,throwable);
        Log.w(tag, message);// the throwable only goes to the log store here
    }

    public void error(String message, Throwable throwable) {
    	addToLogStore("ERROR", tag,message,throwable);
        Log.e(tag, message, throwable);
    }

    public void verbose(String message, Throwable throwable) {
    	addToLogStore("VERBOSE", tag,message,throwable);
        Log.v(tag, message, throwable);
    }
    
    /**
     * Builds "TYPE millis Tag - message" and adds the throwable's toString on a new line. No stack
     * trace is kept. Example: info("onStart") from EditPreferences gives "INFO <millis>
     * EditPreferences - onStart".
     */
    private static void addToLogStore(String type, String tag, String message, Throwable throwable){
    	StringBuffer buf = new StringBuffer();
    	buf.append(type);
    	buf.append(" ");
    	buf.append(System.currentTimeMillis());
    	buf.append(" ");
    	buf.append(tag);
    	buf.append(" - ");
    	buf.append(message);
    	if(throwable != null){
    		buf.append("\n");
    		buf.append(throwable.toString());
    	}
    	
    	logStore.add(buf.toString());
    }
    
    /**
     * Returns the shared store's contents, so every logger instance gives the same text.
     */
    public String dumpStore(){
    	return logStore.dump();
    }
}
