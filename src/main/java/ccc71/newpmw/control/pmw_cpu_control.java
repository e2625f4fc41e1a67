/*
 * Reads and changes CPU frequency scaling through the kernel files under /sys/devices/system/cpu,
 * and builds shell text that sets governors, frequency limits, governor tunables and undervolt
 * tables. Probing results (which temperature, frequency or voltage file works) and cached readings
 * live in static fields, so every instance, including the throwaway ones built by the static
 * checks, sees the same discovered state. Setters never write sysfs directly; they compose a
 * script and pass it to pmw_command_runner. When a read fails with FileNotFoundException and root
 * is reported available, a chmod script is run (on a background thread if called from the main
 * looper) and the data is reloaded. Boot persistence copies a generated script into init.d,
 * remounting /system read-write around the copy.
 */
package ccc71.newpmw.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.lib.R;
import ccc71.pmw.lib.pmw_settings;
import ccc71.utils.android.ccc71_levels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Only context, cpu_count, info, version and the two probe path arrays belong to an instance;
 * everything else is static, so results found through one instance are reused by all others.
 */
public class pmw_cpu_control {

    /** Max cpu id to test */
    public static int MAX_CPUS = 32;
    /** Max data age in milliseconds */
    private static int MAX_DATA_AGE = 1000;

    /** Unknown cpu information */
    private static int CPU_INFO_UNKNOWN = -1;
    /** Unavailable cpu information */
    private static int CPU_INFO_UNAVAILABLE = -2;

    /**
     * Written by setAtBoot and deleted by resetAtBoot; isSetAtBoot reports only whether this path
     * exists.
     */
    private static String cpuScript = "/system/etc/init.d/99pmwcpu";
    /**
     * Written by setAllCPUAtBoot and deleted by resetAllCPUAtBoot; isSetAllAtBoot reports whether
     * it exists.
     */
    private static String cpuAllScript = "/system/etc/init.d/98pmwcpu";
    /**
     * File name under the app data directory; createResetVoltageScript writes it and resetVoltages
     * runs it for table types other than STD_Reset.
     */
    private static String resetVoltageScript = "resetVoltage";
    private static String shCommand = "#!/system/bin/sh\n";
    private static String availableGovernorFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";
    private static String availableFrequenciesFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
    /**
     * Fallback frequency list, read by loadCPUData only when the sysfs available frequencies file
     * is missing; when present it replaces any list found from the voltage or time_in_state
     * tables.
     */
    private static String localAvailableFrequenciesFile = "/sdcard/pmw/scaling_available_frequencies";
    private static String availableVoltageTable1File = "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_freq_voltage_table";
    private static String availableVoltageTable2File = "/sys/devices/system/cpu/cpu0/cpufreq/frequency_voltage_table";
    private static String timeInStateFile = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";

    private static String cpuMaxFreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static String cpuMinFreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";

    private Context context;

    /**
     * Index into cpu_temp_files, or one of the two sentinels; set by getTemperature and lowered to
     * unavailable by cpuTempModCheck.
     */
    private static int cpu_temp_id = CPU_INFO_UNKNOWN;
    /**
     * Index into cpu_freq_files, or a sentinel; isVoltageAvailable and canResetResetVoltage
     * require this probe to succeed before they look for a voltage table.
     */
    private static int cpu_freq_id = CPU_INFO_UNKNOWN;
    /**
     * Index into voltageTableFiles, voltageTableTypes and voltageOutputTableFiles, which are
     * parallel arrays, or a sentinel; getVoltageTable sets it.
     */
    private static int cpu_volt_id = CPU_INFO_UNKNOWN;

    /**
     * Cleared by readFromVoltageTable when a line's frequency sorts in front of all earlier ones,
     * meaning the file lists frequencies high to low; getVoltageScript then emits the one-line STD
     * formats in reverse row order.
     */
    private static boolean voltageOrderOK = true;
    /**
     * Rows are sorted by ascending frequency. For HAVS tables columns 1 and 2 hold the two
     * per-frequency values with column 1 the lower; for multi-CPU tables readExtraVoltageTable
     * puts core j's voltages in column j+1.
     */
    private static int voltageTable[][] = null; //frequency, voltage, factory voltage

    /**
     * Selects the output format in getVoltageScript: STD_Reset writes stock-minus-target offsets
     * on one line, STD_NoReset absolute values on one line, VDD one "frequency voltage" echo per
     * row, VDD_Multi the same for each core, HAVS "frequency low high". Only STD_Reset lets
     * resetVoltages rebuild stock values from the table itself.
     */
    private static enum UVTypes {
        STD_Reset,
        STD_NoReset,
        VDD_NoReset,
        VDD_Multi_NoReset,
        HAVS_NoReset
    } 

    //these must be ordered to match the positions of the original tables (0+)
    private static UVTypes [] voltageTableTypes = {UVTypes.STD_Reset, UVTypes.STD_Reset, UVTypes.STD_Reset, UVTypes.HAVS_NoReset, UVTypes.STD_NoReset, UVTypes.VDD_NoReset, UVTypes.VDD_Multi_NoReset};
    //these files should be opened to read the original UV table
    private static String [] voltageTableFiles = {"/sys/devices/system/cpu/cpufreq/frequency_voltage_table", availableVoltageTable2File, availableVoltageTable1File, 
                                                "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels_havs", "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table",
                                                "/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels", "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels"};
    //this is the corresponding output file for that table, where to write undervolt values
    private static String [] voltageOutputTableFiles = {"/sys/devices/system/cpu/cpufreq/UV_mV_table", "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table",
                                                "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_UV_mV_table", "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels_havs", 
                                                "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table",  "/sys/devices/system/cpu/cpufreq/vdd_table/vdd_levels",
                                                "/sys/devices/system/cpu/cpu0/cpufreq/vdd_levels"};

    /**
     * All per-core paths below are cpu0 paths; other cores are reached by replacing "cpu0" with
     * "cpuN", so the literal must stay in each path.
     */
    private static String governorFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
    private static String maxFrequencyFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
    private static String minFrequencyFile = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";

    /**
     * When cpu0/cpufreq/ondemand/sampling_rate is absent, getOnDemandScript drops "/cpu0" and
     * writes /sys/devices/system/cpu/cpufreq/ondemand/... instead.
     */
    private static String onDemandSamplingFile = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/sampling_rate";
    private static String onDemandUpThresholdFile = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold";
    private static String onDemandPowerSaveFile = "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/powersave_bias";

    /**
     * Global paths with no cpu0 part, so the interactive tunables are written once for all cores.
     */
    private static String interactiveSamplingFile = "/sys/devices/system/cpu/cpufreq/interactive/min_sample_time";
    private static String interactiveGoMaxFile = "/sys/devices/system/cpu/cpufreq/interactive/go_maxspeed_load";

    private static String conservativeSamplingFile = "/sys/devices/system/cpu/cpu0/cpufreq/conservative/sampling_rate";
    private static String conservativeUpThresholdFile = "/sys/devices/system/cpu/cpu0/cpufreq/conservative/up_threshold";
    private static String conservativeDownThresholdFile = "/sys/devices/system/cpu/cpu0/cpufreq/conservative/down_threshold";

    /**
     * cpu_load is the last computed percentage; previous_total and previous_free keep the jiffy
     * sums of the prior /proc/stat read so getLoad can work on differences.
     */
    private static int cpu_load;
    public static int previous_total;
    public static int previous_free;
    private static long last_load_measure;

    /**
     * Zero means not counted yet. Script builders read this field directly without calling
     * getMaxCPUCount, so until init with initCpuCounts or getMaxCPUCount has run they take their
     * single-CPU branches.
     */
    public static int max_cpu_count = 0;
    private static int cpu_temp;
    private static long last_temp_measure = 0;
    private static int cpu_frequency;
    private static long last_freq_measure = 0;

    /**
     * Hardware limits read from cpuinfo_max_freq and cpuinfo_min_freq by updateMinMaxFreq, filled
     * lazily by getFrequencyPercent; min_frequency is set to 0 when both limits are equal.
     */
    public static int max_frequency;
    public static int min_frequency;

    /**
     * governors and frequencies stay null until initialize runs and become empty arrays when
     * loading fails.
     */
    private static String governors[] = null;
    private static int frequencies[] = null;
    /**
     * Scratch slot passed between loadCPUData, getAvailableFrequencies, readFromVoltageTable,
     * addMinimumFrequencyAsNeeded and getVoltageTable; getVoltageTable also uses a non-null value
     * as its sign that a table was read, so the order of these calls matters.
     */
    private static int tmpFrequencies[] = null;

    /**
     * Online core count, filled only by the constructor that is given initCpuCounts.
     */
    public int cpu_count;

    /**
     * When enabled, governor and min/max frequency reads and writes go to files in ocDeamonFolder
     * under /system instead of the sysfs files; checkOCDeamon sets both flags.
     */
    public static boolean ocDeamonEnabled = false;
    public static boolean ocDeamonAvailable = false;
    private static String ocDeamonFolder = "/system/etc/virtuous_oc";
    private static String ocDeamonWakeMaxFreq = "/system/etc/virtuous_oc/wake_max_freq";
    private static String ocDeamonWakeMinFreq = "/system/etc/virtuous_oc/wake_min_freq";
    private static String ocDeamonWakeGovernor = "/system/etc/virtuous_oc/wake_governor";
    private static String ocDeamonSleepMaxFreq = "/system/etc/virtuous_oc/sleep_max_freq";
    private static String ocDeamonSleepMinFreq = "/system/etc/virtuous_oc/sleep_min_freq";
    private static String ocDeamonSleepGovernor = "/system/etc/virtuous_oc/sleep_governor";

    /**
     * Leaves context null and skips the daemon check and core counting; the static helpers use it
     * only to reach the shared static state.
     */
    public pmw_cpu_control() {
    }

    public pmw_cpu_control(Context ctx, boolean initCpuCounts) {
        init(ctx, initCpuCounts);
    }

    /**
     * With a null context the daemon flags keep their previous static values. Core counting fills
     * cpu_count every time but max_cpu_count only while it is still zero.
     */
    private void init(Context ctx, boolean initCpuCounts) {
        if (ctx != null) {
            context = ctx;
            checkOCDeamon();
        }
        if (initCpuCounts) {
            cpu_count = getCPUCount();
            getMaxCPUCount();
        }
    }

    /** 
     * Get cpu count. This method counts the number of cpu that are currently online
     * and should not be used when checking for available cpus. 
     * Use getMaxCPUCount instead. 
     **/
    public int getCPUCount() {
        // Counts consecutive cores from cpu1 that have a cpufreq directory; the first missing
        // index equals the count because cpu0 to firstCPU-1 were found. For example cpu1/cpufreq
        // present and cpu2/cpufreq missing gives 2.
        for (int firstCPU = 1; firstCPU < MAX_CPUS; firstCPU++) {
            File cpux = new File("/sys/devices/system/cpu/cpu"+firstCPU+"/cpufreq");
            if (! cpux.exists()) {
                return firstCPU;
            }
        }
        return MAX_CPUS;
    }

    /** 
     * Get the maximum number of cpu. This should be used to check for available cpu.
     **/
    public int getMaxCPUCount() {
        // Unlike getCPUCount this tests the bare cpuN directory, without cpufreq, and stores the
        // first missing index in the static field so later calls skip the file checks.
        if (max_cpu_count == 0) {
            for (int firstCPU = 1; firstCPU < MAX_CPUS; firstCPU++) {
                File cpux = new File("/sys/devices/system/cpu/cpu"+firstCPU);
                if (! cpux.exists()) {
                    max_cpu_count = firstCPU;
                    return firstCPU;
                }
            }
            max_cpu_count = 1;
        }
        return max_cpu_count;
    }

    public ArrayList <String> info  = new ArrayList <String>();
    public ArrayList <String> version = new ArrayList <String>();

    /** Update the cpu information (architecture and version) */
    public void updateCPUInfo() {
        // Each list is filled only while it is empty, so the first successful call captures the
        // files line by line and later calls do nothing; lines read before a failure stay in the
        // list and stop any later retry.
        if (info.size() == 0) {
            try {
                BufferedReader in_file = new BufferedReader(new FileReader("/proc/cpuinfo"), 100);
                for(;;) {
                    String buffer = in_file.readLine();
                    if (buffer == null) break;
                    info.add(buffer);
                }
                in_file.close();
            }
            catch(Exception e) {
                Log.e("process_monitor_widget", "Failed to get cpu information:"+e.getMessage());
            }
        }

        if (version.size() == 0) {
            try {
                BufferedReader in_file = new BufferedReader(new FileReader("/proc/version"), 100);
                for(;;) {
                    String buffer = in_file.readLine();
                    if (buffer == null) break;
                    version.add(buffer);
                }
                in_file.close();
            }
            catch(Exception e) {
                Log.e("process_monitor_widget", "Failed to get version information:"+e.getMessage());
            }
        }
    }

    /** Get the current cpu load*/
    public int getLoad() {
        // The timestamp is stored before reading, so a failed read is also cached and 0 is
        // returned for the next MAX_DATA_AGE milliseconds.
        long new_last_measure = new Date().getTime();
        long since = new_last_measure - last_load_measure;
        if (since < MAX_DATA_AGE) return cpu_load;
        last_load_measure = new_last_measure;

        try {
            BufferedReader in_file = new BufferedReader(new FileReader("/proc/stat"), 20);
            String buffer = in_file.readLine();
            in_file.close();
            // The first /proc/stat line is the aggregate "cpu" line; splitting on runs of spaces
            // puts the label at index 0, so all counters are summed from index 1, and fields 4 and
            // 5 (idle and iowait) count as free time.
            String split[] = (buffer.split(" +"));
            int N = split.length;
            int total = 0;
            for(int i = 1; i < N; i++) {
                total = total + Integer.parseInt(split[i]);
            }
            int free = 0;
            free = free + Integer.parseInt(split[4]);
            free = free + Integer.parseInt(split[5]);
            int total_diff = total - previous_total;
            int free_diff = free - previous_free;
            // Load is busy time over total time between two reads. Example: total 1000 to 1200 and
            // free 800 to 950 gives (200 - 50) * 100 / 200 = 75. The first call compares against
            // zero, giving the average since boot; equal readings give 0/0, a NaN that the int
            // cast turns into 0.
            cpu_load = (int)((total_diff - free_diff) * 100.0f / total_diff);
            previous_total = total;
            previous_free = free;
        }
        catch(Exception e) {
            Log.e("process_monitor_widget", "Failed to get cpu information:"+e.getMessage());
            cpu_load = 0;
        }
        catch(Error ee) {
            Log.e("process_monitor_widget", "Error getting cpu information:"+ee.getMessage());
            cpu_load = 0;
        }
        return cpu_load;
    }

    /** Get the supported governors.*/
    public String[] getGovernors() {
        // Loads lazily; if loading throws IOException, initialize stores an empty array, so
        // callers get an empty array rather than null.
        if (governors == null) {
            initialize();
        }
        return governors;
    }

    /** Get the supported frequencies. */
    public int[] getFrequencies() {
        if (frequencies == null) {
            initialize();
        }

        return frequencies;
    }

    /** Get the current governor. */
    public String getGovernor() {
        // Reads the first line of the daemon wake governor file or of cpu0's scaling_governor. On
        // failure it asks cpuChMod for access, which does nothing without root, and returns "",
        // which matches no governor name in setAtBoot.
        try {
            BufferedReader in_file = new BufferedReader(new FileReader(ocDeamonEnabled?ocDeamonWakeGovernor:governorFile), 500);
            String val = in_file.readLine();
            in_file.close();
            return val;
        }
        catch(FileNotFoundException e) {
            cpuChMod(0);
            Log.e("process_monitor_widget", "Cannot find governor file");
        }
        catch(IOException e) {
            cpuChMod(0);
            Log.e("process_monitor_widget", "Cannot load governor file");
        }
        return "";
    }

    /** Set the active governor. */
    public void setGovernor(String gov) {
        // Uses the same text as the boot script, so the daemon file or every core's
        // scaling_governor is written depending on ocDeamonEnabled and max_cpu_count.
        String cmd = getSetGovernorScript(gov);
        new pmw_command_runner(cmd, null, true);
    }


    public void setSleepGovernor(String gov) {
        // Always writes the daemon sleep governor file, whatever ocDeamonEnabled says, remounting
        // /system read-write for the echo and read-only afterwards.
        String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
        cmd += "echo "+gov+" > "+ocDeamonSleepGovernor+"\n";
        cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
        new pmw_command_runner(cmd, null, true);
    }

    public void setOnDemand(int sampling, int up_threshold, int powersave) {
        new pmw_command_runner(getOnDemandScript(sampling, up_threshold, powersave), null, true);
    }

    /**
     * A zero argument means leave that tunable unchanged, so its echo is omitted and all zeros
     * give an empty script. Only cpu0's directory or the global ondemand directory is written,
     * chosen by whether cpu0's sampling_rate file exists.
     */
    private String getOnDemandScript(int sampling, int up_threshold, int powersave) {
        String sh = "";
        File testFile = new File(onDemandSamplingFile);
        if (testFile.exists()) {
            StringBuilder sb = new StringBuilder();
            if (sampling != 0) {
                sb.append("echo "+sampling+" > "+onDemandSamplingFile+"\n");
            }
            if (up_threshold != 0) {
                sb.append("echo "+up_threshold+" > "+onDemandUpThresholdFile+"\n");
            }
            if (powersave != 0) {
                sb.append("echo "+powersave+" > "+onDemandPowerSaveFile+"\n");
            }
            sh = sb.toString();
        }
        else {
            StringBuilder sb = new StringBuilder();
            if (sampling != 0) {
                sb.append("echo "+sampling+" > "+onDemandSamplingFile.replace("/cpu0","")+"\n");
            }
            if (up_threshold != 0) {
                sb.append("echo "+up_threshold+" > "+onDemandUpThresholdFile.replace("/cpu0","")+"\n");
            }
            if (powersave != 0) {
                sb.append("echo "+powersave+" > "+onDemandPowerSaveFile.replace("/cpu0","")+"\n");
            }
            sh = sb.toString();
        }
        return sh;
    }

    public void setInteractive(int sampling, int max_load) {
        new pmw_command_runner(getInteractiveScript(sampling, max_load), null, true);
    }

    /**
     * Zero arguments are skipped as in getOnDemandScript; the global paths need no per-core loop.
     */
    private String getInteractiveScript(int sampling, int max_load) {
        StringBuilder sb = new StringBuilder();
        if (sampling != 0) {
            sb.append("echo "+sampling+" > "+interactiveSamplingFile+"\n");
        }
        if (max_load != 0) {
            sb.append("echo "+max_load+" > "+interactiveGoMaxFile+"\n");
        }
        return sb.toString();
    }

    public void setConservative(int sampling, int up_threshold, int down_threshold) {
        new pmw_command_runner(getConservativeScript(sampling, up_threshold, down_threshold), null, true);
    }

    /**
     * With more than one core each non-zero value is written to cpu0 and then to cpu1 up to
     * max_cpu_count-1; for example two cores and sampling 50000 give two sampling echoes. The
     * single-core branch writes all three values, zeros included.
     */
    private String getConservativeScript(int sampling, int up_threshold, int down_threshold) {
        if (max_cpu_count > 1) {
            StringBuilder sb = new StringBuilder();
            if (sampling != 0) {
                sb.append("echo "+sampling+" > "+conservativeSamplingFile+"\n");
            }
            if (up_threshold != 0) {
                sb.append("echo "+up_threshold+" > "+conservativeUpThresholdFile+"\n");
            }
            if (down_threshold != 0) {
                sb.append("echo "+down_threshold+" > "+conservativeDownThresholdFile+"\n");
            }
            for (int i = 1; i < max_cpu_count; i++) {
                if (sampling != 0) {
                    sb.append("echo "+sampling+" > "+conservativeSamplingFile.replace("cpu0","cpu"+i)+"\n");
                }
                if (up_threshold != 0) {
                    sb.append("echo "+up_threshold+" > "+conservativeUpThresholdFile.replace("cpu0","cpu"+i)+"\n");
                }
                if (down_threshold != 0) {
                    sb.append("echo "+down_threshold+" > "+conservativeDownThresholdFile.replace("cpu0","cpu"+i)+"\n");
                }
            }
            return sb.toString();
        }
        else {
            String sc_script = "echo "+sampling+" > "+conservativeSamplingFile+"\n";
            String up_script = "echo "+up_threshold+" > "+conservativeUpThresholdFile+"\n";
            String down_script = "echo "+down_threshold+" > "+conservativeDownThresholdFile+"\n";
            return sc_script+up_script+down_script;
        }
    }

    /** Get the current max frequency */
    public int getMaxFrequency() {
        // Returns 0 on any failure, including an empty file, where readLine gives null and
        // parseInt throws NumberFormatException; unlike getGovernor it does not ask for
        // permissions.
        try {
            BufferedReader in_file = new BufferedReader(new FileReader(ocDeamonEnabled?ocDeamonWakeMaxFreq:maxFrequencyFile), 20);
            String buffer = in_file.readLine();
            in_file.close();
            return Integer.parseInt(buffer);
        }
        catch(FileNotFoundException e) {
            Log.e("process_monitor_widget", "Cannot find max frequency file");
        }
        catch(IOException e) {
            Log.e("process_monitor_widget", "Cannot load max frequency file");
        }
        catch(NumberFormatException e) {
            Log.e("process_monitor_widget", "Cannot parse max frequency file");
        }
        return 0;
    }

    /**
     * Writes only the daemon sleep file, with the same remount steps as the other daemon writers.
     */
    public void setSleepMaxFreq(int frequency) {
        String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
        cmd += "echo "+frequency+" > "+ocDeamonSleepMaxFreq+"\n";
        cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
        new pmw_command_runner(cmd, null, true);
    }

    /** Set the current max frequency */
    public void setMaxFrequency(int frequency) {
        // With the daemon enabled only the wake file changes. Otherwise, for more than one core,
        // each core's scaling_max_freq is made writable (666) before the echo; a single core gets
        // one echo with no chmod.
        if (ocDeamonEnabled) {
            String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
            cmd += "echo "+frequency+" > "+ocDeamonWakeMaxFreq+"\n";
            cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
            new pmw_command_runner(cmd, null, true);
        }
        else {
            StringBuilder sb = new StringBuilder();
            if (max_cpu_count > 1) {
                sb.append("chmod 666 "+maxFrequencyFile+"\n");
                sb.append("echo "+frequency+" > "+maxFrequencyFile+"\n");
                for (int i = 1; i < max_cpu_count; i++) {
                    String file = maxFrequencyFile.replace("cpu0","cpu"+i);
                    sb.append("chmod 666 "+file+"\n");
                    sb.append("echo "+frequency+" > "+file+"\n");
                }
                new pmw_command_runner(sb.toString(), null, true);
            }
            else {
                new pmw_command_runner("echo "+frequency+" > "+maxFrequencyFile, null, true);
            }
        }
    }

    /** Get the current min frequency */
    public int getMinFrequency() {
        // Same read pattern and 0 result on failure as getMaxFrequency, on the daemon wake file or
        // scaling_min_freq.
        String theFile = ocDeamonEnabled ? ocDeamonWakeMinFreq : minFrequencyFile;
        try {
            BufferedReader in_file = new BufferedReader(new FileReader(theFile), 20);
            String buffer = in_file.readLine();
            in_file.close();
            return Integer.parseInt(buffer);
        }
        catch(FileNotFoundException e) {
            Log.e("process_monitor_widget", "Cannot find min frequency file");
        }
        catch(IOException e) {
            Log.e("process_monitor_widget", "Cannot load min frequency file");
        }
        catch(NumberFormatException e) {
            Log.e("process_monitor_widget", "Cannot parse min frequency file");
        }
        return 0;
    }

    /** Set the current min frequency */
    public void setMinFrequency(int frequency) {
        // Unlike setMaxFrequency, the daemon branch writes the value to both the wake and the
        // sleep minimum files.
        if (ocDeamonEnabled) {
            String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
            cmd += "echo "+frequency+" > "+ocDeamonWakeMinFreq+"\n";
            cmd += "echo "+frequency+" > "+ocDeamonSleepMinFreq+"\n";
            cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
            new pmw_command_runner(cmd, null, true);
        }
        else {
            StringBuilder sb = new StringBuilder();
            if (max_cpu_count > 1) {
                sb.append("chmod 666 "+minFrequencyFile+"\n");
                sb.append("echo "+frequency+" > "+minFrequencyFile+"\n");
                for (int i = 1; i < max_cpu_count; i++) {
                    String file = minFrequencyFile.replace("cpu0","cpu"+i);
                    sb.append("chmod 666 "+file+"\n");
                    sb.append("echo "+frequency+" > "+file+"\n");
                }
                new pmw_command_runner(sb.toString(), null, true);
            }
            else {
                new pmw_command_runner("echo "+frequency+" > "+minFrequencyFile, null, true);
            }
        }
    }

    /**
     * Returns the known frequency nearest to desired_freq; with the list ascending and a strict
     * comparison, a tie keeps the lower entry. Example: {245000, 384000, 768000} and 500000 give
     * distances 255000, 116000, 268000, so 384000. Expects a non-empty list.
     */
    public int getActualFrequency(int desired_freq) {
        if (frequencies == null) initialize();
        int local_frequencies[] = frequencies;
        int nb = 0;
        int N = local_frequencies.length;
        int diff = Math.abs(local_frequencies[0] - desired_freq);
        for (int i = 1; i < N; i++) {
            if (Math.abs(local_frequencies[i] - desired_freq) < diff) {
                nb = i;
                diff = Math.abs(local_frequencies[nb] - desired_freq);
            }
        }
        return local_frequencies[nb];
    }

    /** Get the next frequency after current_freq */
    public int getNextFrequency(int current_freq) {
        // Returns the first entry strictly above current_freq, relying on the ascending order;
        // when none is above, the input comes back unchanged. Example: {200000, 400000, 800000}
        // maps 400000 to 800000 and 800000 to itself.
        if (frequencies == null) {
            initialize();
        }

        int new_freq = current_freq;
        int local_frequencies[] = frequencies;
        int N = local_frequencies.length;
        for(int i = 0; i < N; i++) {
            if (local_frequencies[i] > current_freq) {
                new_freq = local_frequencies[i];
                break;
            }
        }
        return new_freq;
    }

    /** Get the previous frequency before current_freq */
    public int getPreviousFrequency(int current_freq) {
        // Finds the first entry from index 1 that is at least current_freq and returns the one
        // before it. Example: {200000, 400000, 800000} maps 400000 and 300000 to 200000; the
        // lowest entry maps to itself, and values above the top come back unchanged.
        if (frequencies == null) {
            initialize();
        }

        int new_freq = current_freq;
        int local_frequencies[] = frequencies;
        int N = local_frequencies.length;
        for(int i = 1; i < N; i++) {
            if (local_frequencies[i] >= current_freq) {
                new_freq = local_frequencies[i-1];
                break;
            }
        }
        return new_freq;
    }

    /**
     * Runs the probe through a throwaway instance; its cpu_temp_files array has the same contents
     * and cpu_temp_id is static, so the result is shared.
     */
    public static boolean isTemperatureAvailable() {
        if (cpu_temp_id == CPU_INFO_UNKNOWN) {
            new pmw_cpu_control().getTemperature();
        }
        return (cpu_temp_id != CPU_INFO_UNAVAILABLE);
    }

    /** Check if temperature is available */
    public boolean temperatureAvailable() {
        // A true result can later turn false: when thermal_zone1 is chosen, cpuTempModCheck may
        // mark the sensor unavailable, possibly from a background thread.
        if (cpu_temp_id == CPU_INFO_UNKNOWN) {
            getTemperature();
        }
        return (cpu_temp_id != CPU_INFO_UNAVAILABLE);
    }

    /** Possible paths to get the current cpu temperature */
    private String[] cpu_temp_files = {"/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp", 
                                       "/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp", 
                                       "/sys/class/thermal/thermal_zone1/temp",
                                       "/sys/class/i2c-adapter/i2c-4/4-004c/temperature",
                                       "/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
                                       "/sys/devices/platform/tegra_tmon/temp1_input",
                                       "/sys/kernel/debug/tegra_thermal/temp_tj"};
    /** Get the current cpu temperature */
    public int getTemperature() {
        // The probe tries the paths in order, skips missing ones, and the first existing file
        // settles the result: the break after it ends the loop whether or not the read worked. A
        // successful probe returns without setting last_temp_measure, so the next call reads the
        // file again.
        if (cpu_temp_id == CPU_INFO_UNKNOWN) {
            int N = cpu_temp_files.length;
            int i = 0;
            for(; i < N; i++) {
                File f = new File(cpu_temp_files[i]);

                if (! f.exists()) continue;

                try {
                    BufferedReader in_file = new BufferedReader(new FileReader(cpu_temp_files[i]), 10);
                    String buffer = in_file.readLine();
                    in_file.close();
                    cpu_temp_id = i;
                    // An empty thermal_zone1 reading keeps index 2 and calls cpuTempMod to enable
                    // the zone; cpu_temp keeps its earlier value, 0 on first use, until a later
                    // read.
                    if ((i == 2) && (buffer.trim().length() == 0)) {
                        cpuTempMod();                        
                    }
                    else {
                        cpu_temp = Integer.parseInt(buffer);
                        // values above 1000 are in millidegrees, negative values are inverted
                        if (cpu_temp > 1000) {
                            // Example: 45000 becomes 45, and -38 becomes 38; a raw value of
                            // exactly 1000 is kept as it is.
                            cpu_temp = cpu_temp / 1000;
                        }
                        else if (cpu_temp < 0) {
                            cpu_temp = -cpu_temp;
                        }
                    }
                    return cpu_temp;                            
                }
                catch (Exception e) {
                    // For thermal_zone1 a read or parse failure is treated like an empty reading:
                    // the index is kept and cpuTempMod tries to enable the zone. For any other
                    // path the failure is logged and the break marks the sensor unavailable.
                    if (i == 2) {
                        cpu_temp_id = i;
                        cpuTempMod();                        
                        return cpu_temp;
                    }
                    Log.e("process_monitor_widget", "Failed to get cpu temperature:"+e.getMessage());
                }
                break;
            }
            cpu_temp_id = CPU_INFO_UNAVAILABLE;
        }
        // After a successful probe the chosen file is reread at most once per MAX_DATA_AGE;
        // because the timestamp is set first, a failed read is cached too and cpu_temp keeps its
        // previous value.
        if (cpu_temp_id >= 0) {
            long new_last_measure = new Date().getTime();
            long since = new_last_measure - last_temp_measure;
            if (since < MAX_DATA_AGE) return cpu_temp;
            last_temp_measure = new_last_measure;

            try {
                BufferedReader in_file = new BufferedReader(new FileReader(cpu_temp_files[cpu_temp_id]), 10);
                String buffer = in_file.readLine();
                in_file.close();
                cpu_temp = Integer.parseInt(buffer);
                // values above 1000 are in millidegrees, negative values are inverted
                if (cpu_temp > 1000) {
                    cpu_temp = cpu_temp / 1000;
                }
                else if (cpu_temp < 0) {
                    cpu_temp = -cpu_temp;
                }
            }
            catch(Exception e) {
                Log.e("process_monitor_widget", "Failed to get cpu temperature:"+e.getMessage());
            }
        }
        return cpu_temp;
    }
    
    /**
     * The path is the data directory reported by ccc71_levels plus "/resetVoltage".
     */
    public static String getVoltageResetScriptPath(Context ctx) {
        String resetFilePath = ccc71_levels.newInstance().getDataDir(ctx)+"/"+resetVoltageScript;
        Log.d("process_monitor_widget", "Reset file: "+resetFilePath);
        return resetFilePath;
    }

    /**
     * Because the cached table is passed as the new values, the script writes back the voltages
     * loaded at that moment (for STD_Reset, stock minus current offsets), so a later reset returns
     * to them. getVoltageTable(false) does not reread an already probed table. With no table the
     * script is empty, though the file is still written; write failures are ignored, leaving no
     * file.
     */
    public void createResetVoltageScript(Context ctx) {
        File resetFile = new File(getVoltageResetScriptPath(ctx));
        getVoltageTable(false);
        String script = getVoltageScript(voltageTable);
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(resetFile), 256);
            bw.write(script);
            bw.close();
        }
        catch(IOException e) {
            
        }
    }
    
    /**
     * True only for a known table whose type is not STD_Reset, the types whose reset depends on
     * the saved script.
     */
    public static boolean canResetResetVoltage() {
        if (isFrequencyAvailable()) {
            new pmw_cpu_control().getVoltageTable(false);
            return (cpu_volt_id >= 0 && voltageTableTypes[cpu_volt_id] != UVTypes.STD_Reset);
        }
        return false;
    }
    
    /**
     * The result of delete is ignored; a missing file simply stays missing.
     */
    public static void clearResetVoltage(Context ctx) {
        File resetFile = new File(getVoltageResetScriptPath(ctx));
        resetFile.delete();
    }
    
    /**
     * STD_Reset tables can always be reset because their stock column is known; other types need
     * the saved script file on disk.
     */
    public static boolean isResetVoltageAvailable(Context ctx) {
        if (isVoltageAvailable()) {
            new pmw_cpu_control().getVoltageTable(false);
            if (voltageTableTypes[cpu_volt_id] == UVTypes.STD_Reset) return true;
            File resetFile = new File(getVoltageResetScriptPath(ctx));
            return resetFile.exists();
        }
        return false;
    }

    /**
     * The frequency probe must succeed first; if it fails the voltage files are not examined at
     * all.
     */
    public static boolean isVoltageAvailable() { 
        if (isFrequencyAvailable()) {
            new pmw_cpu_control().getVoltageTable(false);
            return (cpu_volt_id >= 0);
        }
        return false;
    }

    /** Check if voltage is available */
    public boolean voltageAvailable() {
        if (isFrequencyAvailable()) {
            getVoltageTable(false);
            return (cpu_volt_id >= 0);
        }
        return false;
    }

    /** Check if multi CPU voltage is available */
    public static boolean isMultiCPUVoltage() {
        // The && stops before the array access when no table was found, since cpu_volt_id is then
        // negative.
        return isVoltageAvailable() && (voltageTableTypes[cpu_volt_id] == UVTypes.VDD_Multi_NoReset);
    }

    public static boolean isHAVSVoltage() {
        return isVoltageAvailable() && (voltageTableTypes[cpu_volt_id] == UVTypes.HAVS_NoReset);
    }

    /**
     * Returns the shared static array itself, so changes made by the caller alter the cached
     * table; getCurrentVoltages returns a copy.
     */
    public int[][] getVoltages() {
        if (voltageTable == null) {
            getVoltageTable(false);
        }
        return voltageTable;
    }

    /**
     * Forces a reread only when no table is cached. The copy takes its row width from row 0 and is
     * returned as a new array; null means no table or zero rows.
     */
    public int[][] getCurrentVoltages() {
        if (voltageTable == null) {
            getVoltageTable(true);
        }
        if (voltageTable != null) {
            int N = voltageTable.length;
            if (N != 0) {
                int [][] copy = new int[N][voltageTable[0].length];
                for(int i = 0; i < N; i++) {
                    for(int j = 0; j < copy[i].length; j++) {
                        copy[i][j] = voltageTable[i][j];
                    }
                }
                return copy;
            }
        }
        return null;
    }

    /**
     * Each newVoltages row is {frequency, voltage, ...} aligned by index with voltageTable; a zero
     * frequency or zero voltage means keep the current value. Exceptions are swallowed and the
     * text built so far is returned; with no table, or no known table type, nothing is built and
     * the result is empty.
     */
    private String getVoltageScript(int newVoltages[][]) {
        if (voltageTable == null) {
            getVoltageTable(false);
        }

        StringBuilder sb = new StringBuilder();
        try {
            int N = newVoltages.length;
            String volt_table = voltageOutputTableFiles[cpu_volt_id];

            switch (voltageTableTypes[cpu_volt_id]) {
                // Writes stock minus target offsets. Example: stock 1250 and target 1200 give
                // "50"; a skipped row writes stock minus current, repeating the offset already in
                // force.
                case STD_Reset:
                    sb.append("echo \"");
                    // Rows are held in ascending order; when the file was read high to low the
                    // loop runs from the last row to the first so the values match the order the
                    // kernel listed them in.
                    if (voltageOrderOK) {
                        for(int i =0; i < N; i++) {
                            if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
                                sb.append(String.valueOf(voltageTable[i][2]-voltageTable[i][1])+" ");
                            }
                            else {
                                sb.append(String.valueOf(voltageTable[i][2]-newVoltages[i][1])+" ");
                            }
                        }
                    }
                    else {
                        for(int i =N-1; i >= 0; i--) {
                            if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
                                sb.append(String.valueOf(voltageTable[i][2]-voltageTable[i][1])+" ");
                            }
                            else {
                                sb.append(String.valueOf(voltageTable[i][2]-newVoltages[i][1])+" ");
                            }
                        }
                    }
                    sb.append("\" > ");
                    sb.append(volt_table+"\n");
                    break;

                // Writes absolute target voltages on one line; skipped rows repeat the current
                // value so every position stays filled.
                case STD_NoReset:
                    sb.append("echo \"");
                    if (voltageOrderOK) {
                        for(int i =0; i < N; i++) {
                            if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
                                sb.append(String.valueOf(voltageTable[i][1])+" ");
                            }
                            else {
                                sb.append(String.valueOf(newVoltages[i][1])+" ");
                            }
                        }
                    }
                    else {
                        for(int i =N-1; i >= 0; i--) {
                            if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) {
                                sb.append(String.valueOf(voltageTable[i][1])+" ");
                            }
                            else {
                                sb.append(String.valueOf(newVoltages[i][1])+" ");
                            }
                        }
                    }
                    sb.append("\" > ");
                    sb.append(volt_table+"\n");
                    break;

                // One echo per changed row; unchanged rows are left out entirely, so input with no
                // changes gives an empty script and setVoltages runs nothing.
                case VDD_NoReset:
                    for(int i = 0; i < N; i++) {
                        if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) continue;
                        sb.append("echo \""+newVoltages[i][0]+" "+newVoltages[i][1]+"\" > "+volt_table+"\n");
                    }
                    break;

                // cpu0 takes column 1; core j takes column j+1 written to the path with "cpu0"
                // replaced by "cpuj". Example: two cores and row {1026000, 1150, 1125} give
                // "1026000 1150" to the cpu0 file and "1026000 1125" to the cpu1 file.
                case VDD_Multi_NoReset:
                {
                    int i = 0;
                    for(; i < N; i++) {
                        if (newVoltages[i][0] == 0 || newVoltages[i][1] == 0) continue;
                        sb.append("echo \""+newVoltages[i][0]+" "+newVoltages[i][1]+"\" > "+volt_table+"\n");
                    }

                    for (int j = 1; j < max_cpu_count; j++) {
                        String volt_table2 = volt_table.replace("cpu0","cpu"+j);
                        for(i = 0; i < N; i++) {
                            if (newVoltages[i][0] == 0 || newVoltages[i][j+1] == 0) continue;
                            sb.append("echo \""+newVoltages[i][0]+" "+newVoltages[i][j+1]+"\" > "+volt_table2+"\n");
                        }
                    }
                }
                break;

                // A row is skipped only when both values are zero; a zero in one column is filled
                // from the table. Example: new {918000, 0, 1200} against table {918000, 1100,
                // 1250} writes "918000 1100 1200".
                case HAVS_NoReset:
                    for(int i = 0; i < N; i++) {
                        if (newVoltages[i][0] == 0 || (newVoltages[i][1] == 0 && newVoltages[i][2] == 0)) continue;
                        sb.append("echo \""+newVoltages[i][0]+" ");

                        if (newVoltages[i][1] != 0) {
                            sb.append(newVoltages[i][1]);
                        }
                        else {
                            sb.append(voltageTable[i][1]);
                        }

                        sb.append(" ");
                        if (newVoltages[i][2] != 0) {
                            sb.append(newVoltages[i][2]);
                        }
                        else {
                            sb.append(voltageTable[i][2]);
                        }

                        sb.append("\" > "+volt_table+"\n");
                    }
                    break;
            }
        }
        catch(Exception e) {
        }
        return sb.toString();
    }

    /** Reset undervolting */
    public int[][] resetVoltages(Context ctx) {
        // Expects a table to have been found, since cpu_volt_id indexes voltageTableTypes
        // directly. For STD_Reset each row becomes {frequency, stock}, so every offset written is
        // stock minus stock, 0.
        if (voltageTableTypes[cpu_volt_id] == UVTypes.STD_Reset) {
            // A table that is empty or narrower than two columns is reloaded once; if it still is,
            // the current copy is returned without writing anything.
            if ((voltageTable.length == 0) || (voltageTable[0].length < 2)) {
                getVoltageTable(true);
                if ((voltageTable.length == 0) || (voltageTable[0].length < 2)) {
                    return getCurrentVoltages();
                }
            }
            int [][] newVoltages = new int[voltageTable.length][2];
            int N = voltageTable.length;
            for(int i = 0; i < N; i++) {
                newVoltages[i][0] = voltageTable[i][0];
                newVoltages[i][1] = voltageTable[i][2];
            }
            return setVoltages(newVoltages);
        }
        else {
            // Other types run the saved reset script, reload the table and pass it to setVoltages,
            // which writes those values back and returns a fresh copy.
            new pmw_command_runner("sh "+getVoltageResetScriptPath(ctx), null, true);
            getVoltageTable(true);
            return setVoltages(voltageTable);
        }
    }

    /** Set undervolting voltages table */
    public int[][] setVoltages(int newVoltages[][]) {
        // The forced reread after the script means the returned copy shows what the kernel files
        // report, not the values that were requested.
        String cmd = getVoltageScript(newVoltages);
        if (cmd.length() != 0) {
            new pmw_command_runner(cmd, null, true);
        }
        getVoltageTable(true);
        return getCurrentVoltages();
    }

    /** Check if frequency is available */
    public static boolean isFrequencyAvailable() {
        // Probes through a throwaway instance with id 0; cpu_freq_id is static, so all instances
        // share the outcome.
        if (cpu_freq_id == CPU_INFO_UNKNOWN) {
            new pmw_cpu_control().getFrequency(0);
        }
        return (cpu_freq_id != CPU_INFO_UNAVAILABLE);
    }

    /** Check if frequency is available */
    public boolean frequencyAvailable() {
        if (cpu_freq_id == CPU_INFO_UNKNOWN) {
            getFrequency(0);
        }
        return (cpu_freq_id != CPU_INFO_UNAVAILABLE);
    }

    /** Get list of possible paths to get current CPU frequency */
    private String[] cpu_freq_files = {"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", 
                                       "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq"};

    /** Get the current cpu frequency 
     * @param id the cpu number
     */
    public int getFrequency(int id) {
        // The probe runs once, on the first call, using the paths of the requested id. The first
        // existing path decides: a read error other than FileNotFoundException falls to the break
        // and marks frequency unavailable.
        if (cpu_freq_id == CPU_INFO_UNKNOWN) {
            int N = cpu_freq_files.length;
            int i = 0;
            for(; i < N; i++) {
                File f = new File(id == 0 ? cpu_freq_files[i] : cpu_freq_files[i].replace("cpu0", "cpu"+id));
                if (f.exists()) {
                    try {
                        BufferedReader in_file = new BufferedReader(new FileReader(f), 20);
                        String buffer = in_file.readLine();
                        in_file.close();
                        cpu_freq_id = i;
                        cpu_frequency = Integer.parseInt(buffer);
                        return cpu_frequency;
                    }
                    catch(FileNotFoundException e) {
                        // FileNotFoundException on a path that exists points to permissions; with
                        // root the index is kept, chmod is requested, and the previous
                        // cpu_frequency (0 at first) is returned. Without root the break marks the
                        // probe unavailable.
                        cpu_freq_id = i;
                        if (pmw_command_runner.root_available) {
                            cpuChMod(id);
                            return cpu_frequency;
                        }
                    }
                    catch(Exception e) {
                        Log.e("process_monitor_widget", "Failed to get cpu frequency:"+e);
                    }
                    break;
                }
            }
            cpu_freq_id = CPU_INFO_UNAVAILABLE;
        }
        if (cpu_freq_id >= 0) {
            long new_last_measure = new Date().getTime();
            long since = new_last_measure - last_freq_measure;
            // Only cpu 0 is served from the cache. Other ids are always read from the file, and
            // reading one leaves cpu_frequency holding that core's value, so nothing to cache.
            if ((since < MAX_DATA_AGE) && (id == 0)) return cpu_frequency;
            // Setting the timestamp to 0 after another core's read forces the next id 0 call to
            // reread instead of returning that core's value from the cache.
            last_freq_measure = id == 0 ? new_last_measure : 0;
            if (cpu_freq_id >= cpu_freq_files.length) return cpu_frequency;
            String fileName = id == 0 ? cpu_freq_files[cpu_freq_id] : cpu_freq_files[cpu_freq_id].replace("cpu0", "cpu"+id);
            File freqFile = new File(fileName);
            try {
                // A core without this file, for example one lacking a cpufreq directory, gives 0
                // and leaves cpu_frequency untouched.
                if (freqFile.exists()) {
                    BufferedReader in_file = new BufferedReader(new FileReader(fileName), 20);
                    String buffer = in_file.readLine();
                    in_file.close();
                    cpu_frequency = Integer.parseInt(buffer);
                    return cpu_frequency;
                }
                return 0;
            }
            catch(FileNotFoundException e) {
                // A permission failure on an existing file requests chmod for that core and
                // returns the last value read.
                if (pmw_command_runner.root_available && freqFile.exists()) {
                    cpuChMod(id);
                    return cpu_frequency;
                }
            }
            catch(Exception e) {
                Log.e("process_monitor_widget", "Failed to get cpu frequency:"+e.getMessage());
            }
        }
        return cpu_frequency;
    }

    /** Get the current cpu frequency as a percentage of his normal range! */
    public int getFrequencyPercent(int id) {
        // Scales the cpu_frequency left by the latest getFrequency call against the hardware
        // limits. Example: min 200000, max 1000000, current 600000 gives 400000 * 100 / 800000 =
        // 50. If the limits could not be read both stay 0, the result is 100, and the limits are
        // retried on the next call.
        if (max_frequency == 0) {
            updateMinMaxFreq();
        }
        return (max_frequency - min_frequency == 0?100:
                (cpu_frequency - min_frequency) * 100 / (max_frequency - min_frequency));
    }

    /** Check if the time_in_state table is available */
    public static boolean isTimeInStateAvailable() {
        // Tests only cpu0's stats file, and getTimeInState uses this same test for every core.
        File f = new File(timeInStateFile);
        return f.exists();
    }

    /**
     * Returns {frequency, time} pairs sorted by ascending frequency through insertion; lines
     * without exactly two fields are skipped. Any read or parse failure discards the whole list
     * and null is returned, as it is when cpu0 has no stats file.
     */
    public ArrayList <int []> getTimeInState(int id) {

        boolean timeInStateAvailable = isTimeInStateAvailable();

        try {
            if (timeInStateAvailable) {
                ArrayList <int []> results = new ArrayList <int []>();
                BufferedReader in_file = new BufferedReader(new FileReader(timeInStateFile.replace("cpu0", "cpu"+id)), 256);
                String buffer;
                while ((buffer = in_file.readLine()) != null) {
                    String[] values = buffer.split(" +");
                    if (values.length != 2) continue;
                    int freq = Integer.parseInt(values[0]);
                    int time = Integer.parseInt(values[1]);
                    int insert_here = 0;
                    while((results.size() > insert_here) && (results.get(insert_here)[0] < freq)) {
                        insert_here = insert_here + 1;
                    }
                    results.add(insert_here, new int[]{freq, time});
                }
                in_file.close();
                return results;
            }
        }
        catch(Exception e) {
        }

        return null;
    }

    /** Remove settings applied at boot */
    public void resetAtBoot(Context ctx) {
        // The context is kept in the field because the completion handler reads it when the
        // message arrives.
        context = ctx;
        String cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
        cmd += "rm "+cpuScript+"\n";
        cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
        Handler resetAtBootCompleted = null;
        try {
            // A Handler built with no arguments binds to the calling thread's Looper and throws on
            // a thread without one; the handler then stays null and no failure toast can be shown.
            resetAtBootCompleted = new Handler()  {
                    @Override public void handleMessage(Message msg)
                    {
                        if (context != null) {
                            File scriptFile = new File(cpuScript);
                            // The handler is given to the runner and reports failure when the
                            // message's what is non-zero or the boot script still exists after the
                            // delete.
                            if ((msg.what != 0) || scriptFile.exists()) {
                                Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        super.handleMessage(msg);
                    }
                };
        }
        catch (Exception e) {
            Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
        }

        new pmw_command_runner(cmd, resetAtBootCompleted, true);
    }

    /**
     * Same flow as resetAtBoot, removing the all-cores script and checking that it is gone.
     */
    public void resetAllCPUAtBoot(Context ctx) {
        context = ctx;
        StringBuilder sb = new StringBuilder();
        sb.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
        sb.append("rm "+cpuAllScript+"\n");
        sb.append("mount -o remount,ro /dev/block/mtdblock3 /system\n");
        Handler resetAllCPUAtBootCompleted = null;
        try {
            resetAllCPUAtBootCompleted = new Handler()  {
                    @Override public void handleMessage(Message msg)
                    {
                        if (context != null) {
                            File scriptFile = new File(cpuAllScript);
                            if ((msg.what != 0) || scriptFile.exists()) {
                                Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                        super.handleMessage(msg);
                    }
                };
        }
        catch (Exception e) {
            Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
        }

        new pmw_command_runner(sb.toString(), resetAllCPUAtBootCompleted, true);
    }

    /** Set settings at boot */
    public void setAtBoot(Context ctx) {
        // The current governor picks which tunables from pmw_settings go into the boot script; an
        // unknown governor or the "" returned on a read error adds no tunable section.
        context = ctx;
        String gov_script = null;

        String actual_governor = getGovernor();
        int sampling = pmw_settings.getGovSampling(ctx);
        if (actual_governor.equals("ondemand")) {
            int up_threshold = pmw_settings.getGovDemandUp(ctx);        
            int powersave = pmw_settings.getGovDemandSave(ctx);        
            gov_script = getOnDemandScript(sampling, up_threshold, powersave);
        }
        else if (actual_governor.equals("interactive")) {
            int max_load = pmw_settings.getGovInteractiveMax(ctx);
            gov_script = getInteractiveScript(sampling, max_load);
        }
        else if (actual_governor.equals("conservative")) {
            int up_threshold = pmw_settings.getGovConservativeUp(ctx);        
            int down_threshold = pmw_settings.getGovConservativeDown(ctx);        
            gov_script = getConservativeScript(sampling, up_threshold, down_threshold);
        }

        // The script is built from live readings: governor, min and max frequency and the cached
        // voltage table, each read at this moment.
        String script = createScript(getGovernor(), getMinFrequency(), getMaxFrequency(), getVoltages(), gov_script);
        try {
            // The script is first written to a temporary file in the app data directory, then
            // copied into init.d with the cp installed by pmw_command_runner.installCmdFile, the
            // temporary file removed and the target made 777.
            File tmpFile = new File(ccc71_levels.newInstance().getDataDir(ctx)+"/99pmw_script.tmp");
            BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile), 256);
            bw.write(script);
            bw.close();

            String cp = pmw_command_runner.installCmdFile(ctx, "cp");            
            String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
            su_script += cp+" "+tmpFile.getAbsolutePath()+" "+cpuScript+"\n";
            su_script += "rm "+tmpFile.getAbsolutePath()+"\n";
            su_script += "chmod 777 "+cpuScript+"\n";
            su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
            Handler setAtBootCompleted = null;
            try {
                setAtBootCompleted = new Handler()  {
                        @Override public void handleMessage(Message msg)
                        {
                            if (context != null) {
                                File scriptFile = new File(cpuScript);
                                // Failure here means only that the boot script does not exist
                                // afterwards; the message's what is not checked.
                                if (!scriptFile.exists()) {
                                    Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                            super.handleMessage(msg);
                        }
                    };
            }
            catch (Exception e) {
                Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
            }
            new pmw_command_runner(su_script, setAtBootCompleted, true);
        }
        catch (IOException e) {
            Log.e("process_monitor_widget", "Can't copy script to "+cpuScript);
            // The write failed before any command ran, so the failure toast is shown at once.
            Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT).show();
        }
    }


    /** Set all cpu online at boot */
    public void setAllCPUAtBoot(Context ctx) {
        context = ctx;
        String script = createAllCPUScript();
        try {
            // Unlike setAtBoot this temporary file comes from File.createTempFile, in the
            // directory named by java.io.tmpdir.
            File tmpFile = File.createTempFile("98pmw_script", ".tmp");
            BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile), 256);
            bw.write(script);
            bw.close();

            String cp = pmw_command_runner.installCmdFile(ctx, "cp");            
            String su_script = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
            su_script += cp+" "+tmpFile.getAbsolutePath()+" "+cpuAllScript+"\n";
            su_script += "rm "+tmpFile.getAbsolutePath()+"\n";
            su_script += "chmod 777 "+cpuAllScript+"\n";
            su_script += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
            Handler setAtBootCompleted = null;
            try {
                setAtBootCompleted = new Handler()  {
                        @Override public void handleMessage(Message msg)
                        {
                            if (context != null) {
                                File scriptFile = new File(cpuAllScript);
                                // Failure is a non-zero what or a missing boot script after the
                                // copy.
                                if ((msg.what != 0) || !scriptFile.exists()) {
                                    Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                            super.handleMessage(msg);
                        }
                    };
            }
            catch (Exception e) {
                Log.w("process_monitor_widget", "Cannot use hanlders - no toat possible");
            }
            new pmw_command_runner(su_script, setAtBootCompleted, true);
        }
        catch (IOException e) {
            Log.e("process_monitor_widget", "Can't copy script to "+cpuAllScript);
            Toast toast = Toast.makeText(context, context.getString(R.string.text_failed), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Runs the boot script text at once; its first line starts with "#", so the shell takes it as
     * a comment. With resetGov the cpu0 governor is appended so the cores just brought online get
     * the same governor.
     */
    public void setAllCPUOnline(boolean resetGov) {
        String script = createAllCPUScript();
        if (resetGov) {
            script += getSetGovernorScript(getGovernor());
        }
        new pmw_command_runner(script, null, true);
    }

    /**
     * Only makes each existing core's online file writable again (666), undoing the 444 left by
     * createAllCPUScript; no core's online state is changed.
     */
    public void resetAllCPUOnline() {
        StringBuilder sb = new StringBuilder();
        for (int firstCPU = 1; firstCPU < MAX_CPUS; firstCPU++) {
            File cpux = new File("/sys/devices/system/cpu/cpu"+firstCPU);
            if (! cpux.exists()) {
                break;
            }
            sb.append("chmod 666 /sys/devices/system/cpu/cpu"+firstCPU+"/online\n"); 
        }
        new pmw_command_runner(sb.toString(), null, true);
    }

    /** Check if settings are applied at boot */
    public boolean isSetAtBoot() {
        File initCacheFile = new File(cpuScript);
        return initCacheFile.exists();
    }


    /** Check if all cpu are set online at boot */
    public boolean isSetAllAtBoot() {
        File initCacheFile = new File(cpuAllScript);
        return initCacheFile.exists();
    }

    /**
     * Same branching as the frequency setters: the daemon wake file when enabled, every core with
     * chmod 666 when there is more than one core, otherwise a single echo to cpu0.
     */
    private String getSetGovernorScript(String gov) {
        String cmd;
        if (ocDeamonEnabled) {
            cmd = "mount -o remount,rw /dev/block/mtdblock3 /system\n";
            cmd += "echo "+gov+" > "+ocDeamonWakeGovernor+"\n";
            cmd += "mount -o remount,ro /dev/block/mtdblock3 /system\n";
        }
        else {
            StringBuilder sb = new StringBuilder();
            if (max_cpu_count > 1) {
                sb.append("chmod 666 "+governorFile+"\n");
                sb.append("echo "+gov+" > "+governorFile+"\n");
                for (int i = 1; i < max_cpu_count; i++) {
                    sb.append("chmod 666 "+governorFile.replace("cpu0","cpu"+i)+"\n");
                    sb.append("echo "+gov+" > "+governorFile.replace("cpu0","cpu"+i)+"\n");
                }
            }
            else {
                sb.append("echo "+gov+" > "+governorFile);
            }
            cmd = sb.toString();
        }
        return cmd;
    }

    /** Create the init.d script depending on the current settings */
    private String createScript(String governor, int min, int max, int voltages[][], String gov_script) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(shCommand);
            sb.append("if [ -e /system/cpu_protection ] ; then\n");
            sb.append("  mount -o remount,rw /dev/block/mtdblock3 /system\n");
            sb.append("  echo failed > /system/cpu_failed\n");
            sb.append("  mount -o remount,ro /dev/block/mtdblock3 /system\n");
            sb.append("  exit\n");
            sb.append("fi\n\n");
            sb.append("mount -o remount,rw /dev/block/mtdblock3 /system\n");
            sb.append("echo applied > /system/cpu_protection\n");
            sb.append("mount -o remount,ro /dev/block/mtdblock3 /system\n\n");
            // With the daemon enabled, governor and min/max writes are left out because the
            // daemon's own files hold those values.
            if (!ocDeamonEnabled) {
                sb.append("chmod 666 "+governorFile+"\n");
                sb.append("echo \""+governor+"\" > "+governorFile+"\n");
                sb.append("chmod 666 "+maxFrequencyFile+"\n");
                sb.append("echo \""+max+"\" > "+maxFrequencyFile+"\n");
                sb.append("chmod 666 "+minFrequencyFile+"\n");
                sb.append("echo \""+min+"\" > "+minFrequencyFile+"\n\n");

                // The loop repeats the cpu0 settings for cores 1 to max_cpu_count-1, each file
                // made writable first.
                if (max_cpu_count > 1) {
                    for (int i = 1; i < max_cpu_count; i++) {
                        sb.append("chmod 666 "+governorFile.replace("cpu0","cpu"+i)+"\n");
                        sb.append("echo \""+governor+"\" > "+governorFile.replace("cpu0","cpu"+i)+"\n");   
                        sb.append("chmod 666 "+maxFrequencyFile.replace("cpu0","cpu"+i)+"\n");
                        sb.append("echo \""+max+"\" > "+maxFrequencyFile.replace("cpu0","cpu"+i)+"\n");   
                        sb.append("chmod 666 "+minFrequencyFile.replace("cpu0","cpu"+i)+"\n");
                        sb.append("echo \""+min+"\" > "+minFrequencyFile.replace("cpu0","cpu"+i)+"\n\n");   
                    }                    
                }
            }

            if (gov_script != null) {
                sb.append(gov_script);
                sb.append("\n");
            }

            // getVoltageScript is passed the cached table here, so the boot script reapplies the
            // voltages in force when it was created.
            if (voltages != null) {
                sb.append(getVoltageScript(voltages));
            }

            return sb.toString();
        }
        catch(Exception err) {
            Log.e("process_monitor_widget", "Failed to read source script: "+err);
        }
        return null;
    }

    /** Create the init.d script setting all cpu online */
    private String createAllCPUScript() {
        // For each existing core from cpu1 until the first gap, the online file is made writable,
        // set to 1 and then left read-only (444).
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(shCommand);
            for (int firstCPU = 1; firstCPU < MAX_CPUS; firstCPU++) {
                File cpux = new File("/sys/devices/system/cpu/cpu"+firstCPU);
                if (! cpux.exists()) {
                    break;
                }
                sb.append("chmod 666 /sys/devices/system/cpu/cpu"+firstCPU+"/online\n"); 
                sb.append("echo 1 > /sys/devices/system/cpu/cpu"+firstCPU+"/online\n"); 
                sb.append("chmod 444 /sys/devices/system/cpu/cpu"+firstCPU+"/online\n"); 
            }
            return sb.toString();
        }
        catch(Exception err) {
            Log.e("process_monitor_widget", "Failed to read source script: "+err);
        }
        return null;
    }

    /**
     * On IOException the lists become empty and cpuChMod is called for each core index up to
     * max_cpu_count-1; with root that runs loadCPUData again after the chmod, possibly on a
     * background thread, so the lists may be refilled later.
     */
    public void initialize() {
        try {
            loadCPUData();
        }
        catch (IOException e) {
            governors = new String[0];
            frequencies = new int[0];
            Log.w("process_monitor_widget", "Cannot load CPU data, trying to change permissions on required files!");
            int N = getMaxCPUCount();
            for(int i = 0; i < N; i++) {
                cpuChMod(i);
            }
        }
    }

    /**
     * Splits on single spaces and insertion-sorts ascending, keeping duplicates; the result lands
     * in tmpFrequencies, which is assigned before it is filled. Example: "1000 200 500" gives
     * {200, 500, 1000}. Trailing empty strings are dropped by split, so a trailing space is
     * harmless.
     */
    private void getAvailableFrequencies(String buffer) {
        ArrayList<Integer> freq_list = new ArrayList<Integer>();
        String frequency_strings[] = buffer.split(" ");
        int local_frequencies[] = new int[frequency_strings.length];
        tmpFrequencies = local_frequencies;
        int N = local_frequencies.length;
        for(int i = 0; i < N; i++) {
            int val = Integer.parseInt(frequency_strings[i]);
            int insert_here = 0;
            while((freq_list.size() > insert_here) && (freq_list.get(insert_here) < val)) {
                insert_here = insert_here + 1;
            }
            freq_list.add(insert_here, val);
        }

        for(int i = 0; i < freq_list.size(); i++) {
            local_frequencies[i] = freq_list.get(i);
        }
    }

    /**
     * Both limits are read in turn; if max equals min, min is set to 0 so getFrequencyPercent
     * still has a non-zero range.
     */
    private void updateMinMaxFreq() {
        try {
            BufferedReader in_file = new BufferedReader(new FileReader(cpuMinFreq), 20);
            String buffer = in_file.readLine();
            in_file.close();
            min_frequency = Integer.parseInt(buffer);            

            in_file = new BufferedReader(new FileReader(cpuMaxFreq), 20);
            buffer = in_file.readLine();
            in_file.close();
            max_frequency = Integer.parseInt(buffer);            

            if (max_frequency == min_frequency) {
                min_frequency = 0;
            }
        }
        catch(FileNotFoundException e) {
            if (pmw_command_runner.root_available) {
                cpuChMod(0);
            }
        }
        catch(Exception e) {
            Log.e("process_monitor_widget", "Failed to get frequency information:"+e.getMessage());
        }
    }

    /**
     * The daemon counts as available when its folder exists and is enabled unless the user setting
     * disables it; without the folder both flags are false.
     */
    private void checkOCDeamon() {
        File ocDeamon = new File(ocDeamonFolder);
        if (ocDeamon.exists()) {
            ocDeamonAvailable = true;
            ocDeamonEnabled = true;
            if (pmw_settings.getDisableOCDeamon(context)) {
                ocDeamonEnabled = false;
            }
        }
        else {
            ocDeamonAvailable = false;
            ocDeamonEnabled = false;
        }
    }

    /**
     * cpu_volt_id is set to unavailable before probing, so any failure leaves it so. Paths are
     * tried in the order of voltageTableFiles; a failed read resets tmpFrequencies to null so the
     * next path is tried, and the first successful read ends the loop. tmpFrequencies then holds
     * that table's frequencies, which loadCPUData relies on.
     */
    private void getVoltageTable(boolean force) {
        if ((cpu_volt_id == CPU_INFO_UNKNOWN) || force) {
            cpu_volt_id = CPU_INFO_UNAVAILABLE;
            int N = voltageTableFiles.length;
            for(int i = 0; i < N; i++) {
                File f = new File(voltageTableFiles[i]);
                if (f.exists()) {
                    try {
                        tmpFrequencies = null;
                        readFromVoltageTable(f, true);
                        cpu_volt_id = i;
                        if (voltageTableTypes[cpu_volt_id] == UVTypes.VDD_Multi_NoReset) {
                            for(int j = 1; j < max_cpu_count; j++) {
                                // Each further core's file is read into column j+1, with cpu0's
                                // path rewritten to cpuj.
                                readExtraVoltageTable(f = new File(voltageTableFiles[i].replace("cpu0", "cpu"+j)), j);
                            }
                        }
                        else if (voltageTableTypes[cpu_volt_id] == UVTypes.HAVS_NoReset)   {
                            // If the first row has column 1 above column 2, every row is swapped
                            // so column 1 holds the lower value, which HAVS script building
                            // expects.
                            if ((voltageTable.length != 0) && (voltageTable[0][1] > voltageTable[0][2])) {
                                Log.w("process_monitor_widget", "HAVS: Reverting min/max");
                                int M = voltageTable.length;
                                for(int j = 0; j < M; j++) {
                                    int tmp = voltageTable[j][1];
                                    voltageTable[j][1] = voltageTable[j][2];
                                    voltageTable[j][2] = tmp;
                                }
                            }
                        }
                    }
                    catch(FileNotFoundException e) {
                        tmpFrequencies = null;
                        if (pmw_command_runner.root_available) {
                            Log.d("process_monitor_widget", "Changing permissions on file "+voltageTableFiles[i]);
                            // With root, chmod is requested and the method returns at once with
                            // the table still unavailable; cpuVoltageChModCheck probes again with
                            // force after the chmod.
                            cpuVoltageChMod(voltageTableFiles[i]);
                            return; 
                        }
                        Log.e("process_monitor_widget", "Failed to read voltage table: "+f.getPath() +": "+e);
                    }
                    catch(Exception e) {
                        tmpFrequencies = null;
                        Log.e("process_monitor_widget", "Failed to load voltage table from "+f.getPath()+": "+e);
                    }
                    if (tmpFrequencies != null) break;
                }
            }
        }
    }

    /**
     * Governors come from the space-separated available governors line. Frequencies come, in order
     * of preference, from the available frequencies file with the hardware minimum added, or else
     * the voltage table, time_in_state, the local list under /sdcard/pmw, and finally steps
     * computed from cpuinfo min and max.
     */
    private void loadCPUData() throws IOException {
        File f = new File(availableGovernorFile);
        if (f.exists()) {
            BufferedReader in_file = new BufferedReader(new FileReader(f), 500);
            String buffer = in_file.readLine();
            in_file.close();
            governors = buffer.split(" ");
        }
        else {
            governors = new String[0];
        }

        tmpFrequencies = null;
        //Get the list of available frequencies
        File f1 = new File(availableFrequenciesFile);
        if (f1.exists()) {
            BufferedReader in_file = new BufferedReader(new FileReader(f1), 500);
            String buffer = in_file.readLine();
            in_file.close();
            getAvailableFrequencies(buffer);
            addMinimumFrequencyAsNeeded();
            // The list is saved before probing the voltage table: a probe that runs now and
            // succeeds replaces it with the table's frequencies, a failed probe leaves null and
            // the saved list is restored, and a probe already done earlier changes nothing.
            int availableFrequencies[] = tmpFrequencies;
            getVoltageTable(false);
            if (tmpFrequencies == null) {
                tmpFrequencies = availableFrequencies;
            }
        }
        else {
            getVoltageTable(false);
            if (tmpFrequencies == null) {
                //Check the time_in_State table
                File f2 = new File(timeInStateFile);
                if (f2.exists()) {
                    try {
                        // Passing false collects only frequencies; the time column is ignored and
                        // the voltage table stays untouched.
                        readFromVoltageTable(f2,false);
                    }
                    catch(Exception e) {
                        tmpFrequencies = null;
                        Log.e("process_monitor_widget", "Failed to load frequency_voltage_table: "+e);
                    }
                }
            }
            File f2 = new File(localAvailableFrequenciesFile);
            if (f2.exists()) {
                BufferedReader in_file = new BufferedReader(new FileReader(f2), 500);
                String buffer = in_file.readLine();
                in_file.close();
                getAvailableFrequencies(buffer);
                addMinimumFrequencyAsNeeded();
            }

            if (tmpFrequencies == null) {
                //Calculate the frequencies from min/max
                try {
                    File f3 = new File(cpuMaxFreq);
                    if (f3.exists()) {
                        BufferedReader in_file = new BufferedReader(new FileReader(f3), 500);
                        int max_freq = Integer.parseInt(in_file.readLine());
                        in_file.close();
                        File f4 = new File(cpuMinFreq);
                        if (f4.exists()) {
                            in_file = new BufferedReader(new FileReader(f4), 500);
                            int min_freq = Integer.parseInt(in_file.readLine());
                            in_file.close();
                            boolean perfectMatch = true;
                            // Steps of 100000 run up from the minimum and the last slot is set to
                            // max. Example: min 250000 and max 1000000 give 750000/100000 + 1 = 8,
                            // plus one slot, so nine entries 250000, 350000, up to 950000, and
                            // then 1000000.
                            if (max_freq != ((max_freq-min_freq)/100000+1)*100000+min_freq) {
                                perfectMatch = false;
                            }
                            int local_frequencies[] = new int[((max_freq-min_freq)/100000+1)+(perfectMatch?0:1)];
                            tmpFrequencies = local_frequencies;
                            int M = local_frequencies.length;
                            for(int i = 0; i < M; i++) {
                                local_frequencies[i] = min_freq+i*100000;
                            }
                            if (!perfectMatch) {
                                local_frequencies[local_frequencies.length-1]=max_freq;
                            }
                            // This branch stores frequencies itself and returns early, so the
                            // final assignment is skipped.
                            frequencies = tmpFrequencies;
                            return;
                        }
                    }
                    // Reached only when the cpuinfo max or min file is missing; tmpFrequencies
                    // then becomes an empty array.
                    Log.w("process_monitor_widget", "Calculated frequencies from min/max");
                }
                catch(Exception e) {
                    Log.e("process_monitor_widget", "Could not determine frequency steps");
                }
                tmpFrequencies = new int[0];
            }
        }
        frequencies = tmpFrequencies;
    }

    /**
     * Expects a non-empty ascending list. When cpuinfo_min_freq is non-zero and differs from the
     * lowest entry it is prepended; for example {384000, 768000} with min 245000 become {245000,
     * 384000, 768000}.
     */
    private void addMinimumFrequencyAsNeeded() throws IOException {
        if (tmpFrequencies != null) {
            File f = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
            if (f.exists()) {
                BufferedReader in_file = new BufferedReader(new FileReader(f), 500);
                int min_freq = Integer.parseInt(in_file.readLine());
                in_file.close();
                if (min_freq != 0) {
                    if (tmpFrequencies[0] != min_freq) {
                        int new_frequencies[] = new int[tmpFrequencies.length+1];
                        int N = tmpFrequencies.length;
                        new_frequencies[0]=min_freq;
                        for(int i =0; i < N; i++) {
                            new_frequencies[i+1]=tmpFrequencies[i];
                        }
                        tmpFrequencies = new_frequencies;
                    }
                }
            }
        }
    }

    /**
     * Each non-blank line is split on optional colons followed by dashes or spaces: "1200mhz: 1250
     * mV" gives {"1200mhz", "1250", "mV"}, and the mhz suffix is turned into kHz, 1200000.
     * Frequencies are insertion-sorted and the voltages inserted at the same index, so rows stay
     * aligned.
     */
    private void readFromVoltageTable(File file, boolean updateVoltageTable) throws IOException {
        BufferedReader in_file = new BufferedReader(new FileReader(file), 1024);
        ArrayList<Integer> raw_frequencies = new ArrayList<Integer>();

        ArrayList<Integer> stockVoltages = new ArrayList<Integer>();
        ArrayList<Integer> voltages = new ArrayList<Integer>();
        String buffer;
        while ((buffer = in_file.readLine()) != null) {
            String buf = buffer.trim();
            if (buf.length() == 0) continue;
            String tmpValues[] = buf.trim().split(":*[- ]+");
            if (tmpValues.length > 0) {
                String valStr = tmpValues[0];
                int val;
                if (valStr.endsWith("mhz")) {
                    valStr = valStr.substring(0, valStr.length()-3);
                    val = Integer.parseInt(valStr)*1000;
                }
                else {
                    val = Integer.parseInt(valStr.trim());
                }
                //Insertion sort!
                int insert_here = 0;
                while((raw_frequencies.size() > insert_here) && (raw_frequencies.get(insert_here) < val)) {
                    insert_here = insert_here + 1;
                }

                //collect for adding to main frequency array
                raw_frequencies.add(insert_here, val);

                if (updateVoltageTable) {
                    //Keep track of the order of the values (acending or descending?)
                    if (insert_here == 0 && raw_frequencies.size() > 1) {
                        voltageOrderOK = false;
                    }

                    //update voltage table if applicable -- stock voltage first, current voltage second
                    if (tmpValues.length >= 3) {
                        // A second field followed by "mV" is a single voltage used as both stock
                        // and current. With three numeric fields the second becomes the stock
                        // column and the third the current column; with two fields both get the
                        // same value.
                        if (tmpValues[2].equals("mV")) {
                            stockVoltages.add(insert_here, Integer.parseInt(tmpValues[1]));
                            voltages.add(insert_here, Integer.parseInt(tmpValues[1]));
                        }
                        else {
                            stockVoltages.add(insert_here, Integer.parseInt(tmpValues[1]));
                            voltages.add(insert_here, Integer.parseInt(tmpValues[2]));
                        }
                    }
                    else {
                        stockVoltages.add(insert_here, Integer.parseInt(tmpValues[1]));
                        voltages.add(insert_here, Integer.parseInt(tmpValues[1]));
                    }
                }
            }
        }
        in_file.close();

        if (updateVoltageTable) {
            //Set up the voltage table
            if (max_cpu_count > 2) {
                // With more than two cores the table is max_cpu_count+1 wide so
                // readExtraVoltageTable has a column j+1 for each core; otherwise it has the three
                // base columns.
                voltageTable = new int[stockVoltages.size()][max_cpu_count+1];
            }
            else {
                voltageTable = new int[stockVoltages.size()][3];
            }

            int N = voltages.size();
            for(int i = 0; i < N; i++) {
                voltageTable[i][0] = raw_frequencies.get(i);
                voltageTable[i][1] = voltages.get(i);
                voltageTable[i][2] = stockVoltages.get(i);
            }
        }

        //voltageOrderOK is already set
        int N = raw_frequencies.size();
        // The table keeps one row per line, while tmpFrequencies can gain a leading entry from
        // addMinimumFrequencyAsNeeded, so the two lengths can differ by one.
        tmpFrequencies = new int[N];
        for(int i = 0; i < N; i++) {
            tmpFrequencies[i] = raw_frequencies.get(i);
        }

        addMinimumFrequencyAsNeeded();        
    }

    /**
     * The cpu_count argument is the core index j and selects column j+1. Lines are split on
     * optional colons followed by spaces only, expecting a numeric frequency and voltage in the
     * first two fields; they are sorted like the main table, so row i lines up with it when both
     * files list the same frequencies.
     */
    private void readExtraVoltageTable(File file, int cpu_count) throws IOException {
        BufferedReader in_file = new BufferedReader(new FileReader(file), 1024);
        ArrayList<Integer> raw_frequencies = new ArrayList<Integer>();

        ArrayList<Integer> voltages = new ArrayList<Integer>();
        String buffer;
        while ((buffer = in_file.readLine()) != null) {
            String buf = buffer.trim();
            if (buf.length() == 0) continue;
            String tmpValues[] = buf.split(":* +");
            if (tmpValues.length > 0) {
                String valStr = tmpValues[0];
                int val = Integer.parseInt(valStr);
                //Insertion sort!
                int insert_here = 0;
                while((raw_frequencies.size() > insert_here) && (raw_frequencies.get(insert_here) < val)) {
                    insert_here = insert_here + 1;
                }

                //collect for adding to main frequency array
                raw_frequencies.add(insert_here, val);
                voltages.add(insert_here, Integer.parseInt(tmpValues[1]));
            }
        }
        in_file.close();

        int N = voltages.size();
        for(int i = 0; i < N; i++) {
            voltageTable[i][cpu_count+1] = voltages.get(i);
        }
    }


    /** Change cpu files permissions so we can read the information */
    public void cpuChMod(int id) {
        // Does nothing without root. For cpu0 it makes writable each existing list, voltage table,
        // current frequency, stats, limit and governor file; for another core a smaller set of
        // that core's files.
        if (pmw_command_runner.root_available) {
            final StringBuilder cmdBuilder = new StringBuilder();
            if (id == 0) {
                File f = new File(availableGovernorFile);
                if (f.exists()) {
                    cmdBuilder.append("chmod 666 "+availableGovernorFile+"\n");   
                }
                File f1 = new File(availableFrequenciesFile);
                if (f1.exists()) {
                    cmdBuilder.append("chmod 666 "+availableFrequenciesFile+"\n");   
                }
                File f2 = new File(availableVoltageTable1File);
                if (f2.exists()) {
                    cmdBuilder.append("chmod 666 "+availableVoltageTable1File+"\n");   
                }
                File f3 = new File(availableVoltageTable2File);
                if (f3.exists()) {
                    cmdBuilder.append("chmod 666 "+availableVoltageTable2File+"\n");   
                }
                if (cpu_freq_id >= 0) {
                    cmdBuilder.append("chmod 666 "+cpu_freq_files[cpu_freq_id]+"\n");   
                }
                File f4 = new File(timeInStateFile);
                if (f4.exists()) {
                    cmdBuilder.append("chmod 666 "+timeInStateFile+"\n");   
                }
                File f5 = new File(cpuMaxFreq);
                if (f5.exists()) {
                    cmdBuilder.append("chmod 666 "+cpuMaxFreq+"\n");   
                }                
                File f6 = new File(cpuMinFreq);
                if (f6.exists()) {
                    cmdBuilder.append("chmod 666 "+cpuMinFreq+"\n");   
                }                
                File f7 = new File(governorFile);
                if (f7.exists()) {
                    cmdBuilder.append("chmod 666 "+governorFile+"\n");   
                }                
                File f8 = new File(maxFrequencyFile);
                if (f8.exists()) {
                    cmdBuilder.append("chmod 666 "+maxFrequencyFile+"\n");   
                }                
                File f9 = new File(minFrequencyFile);
                if (f9.exists()) {
                    cmdBuilder.append("chmod 666 "+minFrequencyFile+"\n");   
                }                
            }
            else {
                if (cpu_freq_id >= 0) {
                    cmdBuilder.append("chmod 666 "+cpu_freq_files[cpu_freq_id].replace("cpu0", "cpu"+id)+"\n");   
                }
                File f = new File(timeInStateFile.replace("cpu0","cpu"+id));
                if (f.exists()) {
                    cmdBuilder.append("chmod 666 "+timeInStateFile.replace("cpu0","cpu"+id)+"\n");   
                }
                File f1 = new File(cpuMaxFreq.replace("cpu0","cpu"+id));
                if (f1.exists()) {
                    cmdBuilder.append("chmod 666 "+cpuMaxFreq.replace("cpu0","cpu"+id)+"\n");   
                }
                File f2 = new File(cpuMinFreq.replace("cpu0","cpu"+id));
                if (f2.exists()) {
                    cmdBuilder.append("chmod 666 "+cpuMinFreq.replace("cpu0","cpu"+id)+"\n");   
                }
                File f3 = new File(governorFile.replace("cpu0","cpu"+id));
                if (f3.exists()) {
                    cmdBuilder.append("chmod 666 "+governorFile.replace("cpu0","cpu"+id)+"\n");   
                }
                File f4 = new File(maxFrequencyFile.replace("cpu0","cpu"+id));
                if (f4.exists()) {
                    cmdBuilder.append("chmod 666 "+maxFrequencyFile.replace("cpu0","cpu"+id)+"\n");   
                }
                File f5 = new File(minFrequencyFile.replace("cpu0","cpu"+id));
                if (f5.exists()) {
                    cmdBuilder.append("chmod 666 "+minFrequencyFile.replace("cpu0","cpu"+id)+"\n");   
                }
            }

            // On the main looper thread the command and the reload that follows run on a
            // low-priority thread so the caller is not blocked; on any other thread they run in
            // place.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Thread t = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            cpuChModCheck(cmdBuilder.toString());
                        }
                    };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
            else {
                cpuChModCheck(cmdBuilder.toString());
            }
        }
    }

    /**
     * After the chmod the governor and frequency lists are reloaded from the cpu0 files, whichever
     * core was passed to cpuChMod; if loading still fails both become empty.
     */
    private void cpuChModCheck(String cmd) {
        new pmw_command_runner(cmd, null, true);
        try {
            loadCPUData();
        }
        catch(IOException e) {
            governors = new String[0];
            frequencies = new int[0];
            Log.e("process_monitor_widget", "Cannot load CPU data and cannot change file permissions!");
        }
    }

    /** Change cpu files permissions so we can read the information */
    public void cpuVoltageChMod(final String file) {
        // Same threading rule as cpuChMod, for a single voltage table file; the check afterwards
        // forces a fresh voltage probe.
        if (pmw_command_runner.root_available) {
            final StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("chmod 666 "+file+"\n");
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Thread t = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            cpuVoltageChModCheck(cmdBuilder.toString(), file);
                        }
                    };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
            else {
                cpuVoltageChModCheck(cmdBuilder.toString(), file);
            }
        }
    }

    private void cpuVoltageChModCheck(String cmd, String file) {
        new pmw_command_runner(cmd, null, true);
        try {
            getVoltageTable(true);
        }
        catch(Exception e) {
            Log.e("process_monitor_widget", "Cannot load voltage data and cannot change file permissions!");
        }
    }

    /**
     * Without root the thermal zone stays as it is and the sensor keeps its index.
     */
    public void cpuTempMod() {
        if (pmw_command_runner.root_available) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Log.d("process_monitor_widget", "Running on main thread, need new thread!...");
                Thread t = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            cpuTempModCheck();
                        }
                    };
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
            else {
                cpuTempModCheck();
            }
        }
    }

    /**
     * Writes "enabled" to thermal_zone1's mode file and then reads its temp file; an empty reading
     * or an IOException marks the sensor unavailable, otherwise index 2 stays and getTemperature
     * reads the file on later calls.
     */
    public void cpuTempModCheck() {
        new pmw_command_runner("echo -n enabled > /sys/class/thermal/thermal_zone1/mode", null, true);
        File checkFile = new File("/sys/class/thermal/thermal_zone1/temp");
        try {
            BufferedReader in_file = new BufferedReader(new FileReader(checkFile), 20);
            String buffer = in_file.readLine();
            in_file.close();
            if (buffer.length() == 0) {
                cpu_temp_id = CPU_INFO_UNAVAILABLE;
            }
        }
        catch(IOException e) {
            Log.e("process_monitor_widget", "Cannot load CPU temperature using this kernel!");
            cpu_temp_id = CPU_INFO_UNAVAILABLE;
        }
    }
}
