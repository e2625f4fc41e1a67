/*
 * Reads and sets the block-device read-ahead size across a fixed list of sysfs files, using only
 * the ones present on the device. Support means at least one listed file exists. getCacheSize
 * reports the smallest value among the readable files. createScript and getFileScript override
 * pmw_boot_control_param to supply the boot script text and its path.
 */
package ccc71.newpmw.control;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class pmw_sd_control extends pmw_boot_control_param {
    /**
     * Candidate paths, any of which may be absent on a given device; every method skips or
     * tolerates the missing ones.
     */
    private static String[] cacheFiles = {
            "/sys/block/mmcblk0/queue/read_ahead_kb", //$NON-NLS-1$
            "/sys/block/mmcblk1/queue/read_ahead_kb", //$NON-NLS-1$
            "/sys/devices/virtual/bdi/179:0/read_ahead_kb", //$NON-NLS-1$
    };
    private static String cacheFileScript = "/system/etc/init.d/99pmwsdcache"; //$NON-NLS-1$
    private static String shCommand = "#!/system/bin/sh\n"; //$NON-NLS-1$
    /**
     * Per-instance, unlike the static flag in the memory control, so a new instance always probes
     * again in its constructor.
     */
    public boolean supportedCache = false;
    
    public pmw_sd_control() {
        if (!supportedCache) {
        	checkCacheSupport();
        }
    }

    /**
     * Sets the flag when any listed file exists, and never clears it, so a recheck can turn
     * support on but not off.
     */
    private void checkCacheSupport() {
    	int N = cacheFiles.length; 
    	for (int i = 0; i<N; i++) {
        	File cacheFile = new File(cacheFiles[i]);
        	if (cacheFile.exists())
        		supportedCache = true;
    	}
    	if (!supportedCache) {
    		Log.w("process_monitor_widget", "Cache file NOT supported"); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    }
    
    /**
     * Returns the smallest read-ahead value, so files reading 128 and 2048 give 128. Missing or
     * unparsable files are skipped. The result is 0 when unsupported or when no file could be
     * read.
     */
    public int getCacheSize() {
        if (supportedCache) {
        	int minSize = Integer.MAX_VALUE;
        	int N = cacheFiles.length; 
        	for (int index = 0; index<N; index++) {   
	            try {
	            	File theFile = new File(cacheFiles[index]);
	            	if (!theFile.exists()) {
	            		continue;
	                }
	            	
	                BufferedReader br = new BufferedReader(new FileReader(theFile), 10);
	                String tmp = br.readLine();
	                br.close();
	                int size = Integer.parseInt(tmp.trim());
	                if (size<minSize)
	                	minSize = size;
	            } catch (Exception e) {
	                Log.e("process_monitor_widget", "Can't read or parse cache file : " + cacheFiles[index]); //$NON-NLS-1$ //$NON-NLS-2$
	            }
        	}
        	if (minSize != Integer.MAX_VALUE)
        		return minSize;
        }
        return 0;
    }
    
    public boolean isCacheSupportedRecheck() {
    	checkCacheSupport();
    	return supportedCache;
    }

    @Override
    protected String createScript(Object param) {
        String script = null;
        try {
        	StringBuilder sb = new StringBuilder();
            sb.append(shCommand);
        	
        	int N = cacheFiles.length;
        	for (int i = 0; i<N; i++) {
                sb.append("if [ ! -f " + cacheFiles[i] + " ]\n"); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("then\n"); //$NON-NLS-1$
                sb.append("sleep 60\n"); //$NON-NLS-1$
                sb.append("fi\n"); //$NON-NLS-1$
                sb.append("echo \"" + (Integer) param + "\" > " + cacheFiles[i] + "\n");  //$NON-NLS-1$ //$NON-NLS-2$         		
        	}
        	
        	script = sb.toString();
        } catch (Exception e) {
            Log.e("process_monitor_widget", "Failed to read source script: " + e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return script;
    }

    @Override
    protected String getFileScript() {
        return cacheFileScript;
    }

}
