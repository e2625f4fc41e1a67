/*
 * Reads and sets the kernel low-memory killer thresholds through its sysfs parameter files, and
 * installs or removes an init.d script that reapplies them at boot. Reads go straight through file
 * readers. Each change to a system file is built as shell command text and handed to
 * pmw_command_runner together with a Handler that shows a failure toast. The support flag and the
 * parsed adj levels are static, so they are shared by every instance, and the levels are parsed
 * once and then reused.
 */
package ccc71.newpmw.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.utils.android.ccc71_levels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class pmw_memory_control {

    /**
     * Holds the runner from the most recent command method; each of setAutoKill, resetAtBoot and
     * setAtBoot replaces it.
     */
    pmw_command_runner suCmdRunner;

    /**
     * The minfree file is read and written as a single comma-separated line by getAutoKillSettings
     * and setAutoKill, while the adj file beside it holds the matching levels.
     */
    private static String autokillFile = "/sys/module/lowmemorykiller/parameters/minfree";
    private static String autokillADJFile = "/sys/module/lowmemorykiller/parameters/adj";
    /**
     * The boot script lives under /system, which is why resetAtBoot and setAtBoot remount that
     * partition read-write before touching it and read-only afterwards.
     */
    private static String autoKillScript = "/system/etc/init.d/99pmwautokill";
    private static String shCommand = "#!/system/bin/sh\n";

    /**
     * Stays null until getOOMLevels reads the adj file; if the file can't be read, it stays null
     * and later calls try again.
     */
    private static int[] oom_adjs = null;
    private Context context;
    public static boolean checked = false;
    public static boolean supportedAutoKill = false;
    
    /**
     * Probes for the minfree file whenever checked is false. A found file sets supportedAutoKill,
     * which nothing here sets back to false, and a missing file only logs a warning.
     */
    public static boolean isAvailable() {
        if (!checked) {
        	File itkFile = new File(autokillFile);
        	if (itkFile.exists())
        		supportedAutoKill = true;
        	else {
        		Log.w("process_monitor_widget", "Auto kill NOT supported"); //$NON-NLS-1$
        	}
        }
        return supportedAutoKill;
    }
    
    public pmw_memory_control(Context ctx) {
        context = ctx;
        // Sets supportedAutoKill up front, because getOOMLevels, getAutoKillSettings, setAutoKill
        // and setAtBoot all do nothing unless it is true.
        isAvailable();
    }

    /**
     * Only the first line is parsed, so a line of "0,1,2,4,7,15" gives the array [0,1,2,4,7,15].
     * The method returns null when auto kill is unsupported or the file can't be read, and a
     * missing line or a non-numeric entry ends in the logged catch.
     */
    public int[] getOOMLevels() {
        if (oom_adjs == null && supportedAutoKill) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(autokillADJFile), 50);
                String tmp = br.readLine();
                br.close();
                
                String[] data = tmp.split(","); //$NON-NLS-1$
                int N = data.length;
                oom_adjs = new int[N];
                for (int i = 0; i < N; i++) {
                    oom_adjs[i] = Integer.parseInt(data[i]);
                }
            } catch (Exception e) {
                Log.e("process_monitor_widget", "Can't read or parse adj file : " + autokillADJFile); //$NON-NLS-1$
            }
        }
        return oom_adjs;
    }
    
    /**
     * Returns the index of the first adj level that is greater than or equal to the given level.
     * With levels 0,1,2,4,7,15 and level 5, index 4 is returned because 7 is the first entry that
     * is at least 5. Any level above 15, or missing levels, gives -1.
     */
    public int getOOMLevelId(Context ctx, int level) {
        if (oom_adjs == null)
            getOOMLevels();
        if (oom_adjs != null) {
            for (int i = 0; i < oom_adjs.length; i++)
            if (oom_adjs[i]>=level) { 
                return i;
            }
        }
        return -1;
    }

    /**
     * Only ids 0 to 5 have a label, so -1, or any index past the sixth adj entry, returns null.
     */
    public String getOOMLevelString(Context ctx, int level) {
        switch(getOOMLevelId(ctx, level)) {
        case 0:
            return ctx.getString(R.string.text_memory_0);
        case 1:
            return ctx.getString(R.string.text_memory_1);
        case 2:
            return ctx.getString(R.string.text_memory_2);
        case 3:
            return ctx.getString(R.string.text_memory_3);
        case 4:
            return ctx.getString(R.string.text_memory_4);
        case 5:
            return ctx.getString(R.string.text_memory_5);
        default:
            return null;
        }
    }
 
    /**
     * Returns the raw minfree line unparsed. It returns null when auto kill is unsupported or the
     * file can't be read.
     */
    public String getAutoKillSettings() {
        String result = null;
        if (supportedAutoKill) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(autokillFile), 50);
                result = br.readLine();
                br.close();
            } catch (Exception e) {
                Log.e("process_monitor_widget", "Can't read or parse minfree file : " + autokillFile); //$NON-NLS-1$
            }
        }
        return result;
    }
    
    /**
     * A non-zero msg.what is treated as a failed command. The toast duration 0 is
     * Toast.LENGTH_SHORT.
     */
    Handler setLimitsCompleted = new Handler() {
        public void handleMessage(Message msg) {
            if (context != null && msg.what != 0) {
                Toast toast = Toast.makeText(context,context.getString(R.string.text_failed), 0);
                toast.show();
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Writes the fixed adj list before the thresholds. memory_setup goes into the shell text
     * between double quotes unchanged, so it must hold only the values meant for minfree. When
     * auto kill is unsupported, nothing runs and no callback follows.
     */
    public void setAutoKill(String memory_setup) {
        if (supportedAutoKill) {             
            String cmd = ""; //$NON-NLS-1$
            cmd += "echo \"0,1,2,4,7,15\" > " + autokillADJFile + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
            cmd += "echo \"" + memory_setup + "\" > " + autokillFile + "\n";  //$NON-NLS-1$ //$NON-NLS-2$
            suCmdRunner = new pmw_command_runner(cmd,setLimitsCompleted,true);
        }
    }
 
    /**
     * The removal counts as successful only when the command result is zero and the script file is
     * really gone.
     */
    Handler resetAtBootCompleted = new Handler() {
        public void handleMessage(Message msg) {
            if (context != null) {
                File scriptFile = new File(autoKillScript);
                if (msg.what != 0 || scriptFile.exists()) {
                    Toast toast = Toast.makeText(context,context.getString(R.string.text_failed), 0);
                    toast.show();
                }
            }
            super.handleMessage(msg);
        }
    };  
 
    /**
     * Unlike setAtBoot, this is not gated on supportedAutoKill, so the script can be removed even
     * on a device without the minfree file.
     */
    public void resetAtBoot() {
        String cmd =  "mount -o remount,rw /dev/block/mtdblock3 /system\n"; //$NON-NLS-1$
        cmd = cmd + "rm " + autoKillScript + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
        cmd = cmd + "mount -o remount,ro /dev/block/mtdblock3 /system\n"; //$NON-NLS-1$
        suCmdRunner = new pmw_command_runner(cmd,resetAtBootCompleted,true);
    }
    
    /**
     * Success is judged only by the script file existing afterwards; msg.what is not checked.
     */
    Handler setAtBootCompleted = new Handler() {
        public void handleMessage(Message msg) {
            if (context != null) {
                 File scriptFile = new File(autoKillScript);
                 if (!scriptFile.exists()) {
                     Toast toast = Toast.makeText(context,context.getString(R.string.text_failed), 0);
                     toast.show();
                }
            }
            super.handleMessage(msg);
        }
    };       

    /**
     * The script is first written to a temp file in the app's data directory, then a root shell
     * copies it onto /system with the cp command from installCmdFile, deletes the temp file, makes
     * the script executable and remounts /system read-only. An IOException while preparing these
     * steps shows the failure toast at once and runs nothing.
     */
    public void setAtBoot(String memory_setup) {
        if (supportedAutoKill) {
            
            String script = createScript(memory_setup);
            try {              
                //copy to final destination using su command
                File tmpFile = new File(ccc71_levels.newInstance().getDataDir(context) + "/99pmw_script.tmp"); //$NON-NLS-1$
                BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile), 256);
                bw.write(script);
                bw.close();
                String cp = pmw_command_runner.installCmdFile(context, "cp"); //$NON-NLS-1$
                String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n"; //$NON-NLS-1$
                su_script = su_script + cp + " " + tmpFile.getAbsolutePath() + " " + autoKillScript + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                su_script = su_script + "rm " + tmpFile.getAbsolutePath() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
                su_script = su_script + "chmod 777 " + autoKillScript + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
                su_script = su_script + "mount -o remount,ro /dev/block/mtdblock3 /system\n"; //$NON-NLS-1$
                suCmdRunner = new pmw_command_runner(su_script,setAtBootCompleted,true);                  
            } catch (IOException e) {
                Log.e("process_monitor_widget", "Can't copy script to " + autoKillScript); //$NON-NLS-1$ //$NON-NLS-2$
                Toast toast = Toast.makeText(context,
                        context.getString(R.string.text_failed), 0);
                toast.show();
            }
            
           
        }
    }
    
    /**
     * Reports only whether the script file exists; its contents are not compared with the current
     * settings.
     */
    public boolean isSetAtBoot() {
        File initCacheFile = new File(autoKillScript);
        return initCacheFile.exists();
    }
    
    /**
     * Produces the same two echo lines that setAutoKill runs, preceded by the shell header, so at
     * boot the script reapplies exactly what setAutoKill applies.
     */
    private String createScript(String memory_setup) {
        String script = null;
        try {
            script = shCommand;
            script += "echo \"0,1,2,4,7,15\" > " + autokillADJFile + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
            script += "echo \"" + memory_setup + "\" > " + autokillFile + "\n";  //$NON-NLS-1$ //$NON-NLS-2$
       } catch (Exception e) {
           Log.e("process_monitor_widget", "Failed to read source script: " + e); //$NON-NLS-1$ //$NON-NLS-2$
       }
       return script;
    }
}
