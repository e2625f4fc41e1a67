/*
 * Wraps a Process and captures its input, output and error streams once at construction, so
 * callers can use and later close them even after the process handle is dropped. waitFor blocks
 * for the exit code and then calls kill. kill destroys the process only while it is still running,
 * then closes all three captured streams.
 */
package ccc71.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public class ccc71_process {
	
	private Process nativeProcess;
	private OutputStream outStream = null;
	private InputStream errStream = null;
    private InputStream inStream = null;
    
    public ccc71_process(Process proc) {
		nativeProcess = proc;
		outStream = proc.getOutputStream();
    	inStream = proc.getInputStream();
    	errStream = proc.getErrorStream();
	}
    
    public OutputStream getOutputStream() {
    	return outStream;
    }
    
    public InputStream getErrorStream() {
    	return errStream;
    }
    
    public InputStream getInputStream() {
    	return inStream;
    }
    
    public void kill() {
    	if (nativeProcess != null) {
    		try {
    			// exitValue throws IllegalThreadStateException while the process is still running,
    			// so destroy is reached only for a live process.
    			nativeProcess.exitValue();
    		} catch (IllegalThreadStateException e) {
    			nativeProcess.destroy();
    		}
    		// Clearing the handle makes later kill or waitFor calls skip the process step, and
    		// waitFor then returns 255.
    		nativeProcess = null;
    	}
    	silentClose(getInputStream());
    	silentClose(getOutputStream());
    	silentClose(getErrorStream());
    }
    
    /**
     * Close failures are swallowed so that one failing stream does not stop the other two from
     * being closed.
     */
    private void silentClose(Closeable stream) {
    	try {
    		stream.close();
    	}catch (Exception e) {}
    }
    
    /**
     * Waits for the native process to end, then releases it and its streams.
     * @return the exit value of the process, or 255 if it could not be obtained
     */
    public int waitFor() {
    	// 255 is returned when there is no process or the wait ends by any exception, including
    	// interruption.
    	int ret = 255;
    	if (nativeProcess != null) {
	    	try {
	    		ret = nativeProcess.waitFor();
	    	} catch (InterruptedException e) {
	    	} catch (Exception e) {
				Log.e("ccc71_utils", "Exception waiting for native process to end");
			} catch (Error e) {
				Log.e("ccc71_utils", "Error waiting for native process to end");
			} catch (Throwable e) {
				Log.e("ccc71_utils", "Serious error waiting for native process to end");
			}
    	}
    	// kill runs on every path after the wait, so all streams are closed by the time waitFor
    	// returns.
    	kill();
    	return ret;
    }
}
