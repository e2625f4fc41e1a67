/*
 * Runs shell commands either as the app user, one process per line, or through a single root shell
 * that every instance shares via static fields and reaches under su_sync. A constructor given a
 * command runs it at once: on the caller's thread without a Handler, otherwise on a low-priority
 * thread, after which the Handler gets what 0 on success or -1 on failure, with the user data in
 * obj and, when asked for or on failure, the collected output in a Bundle under BUNDLE_OUTPUT. The
 * root shell is found by searching PATH for su, probed with a bare exit, then started again for
 * use; it writes its pid to a file so the next load can kill a shell left over from an earlier
 * run. Each root command is followed by an echoed marker, and reading stops when the marker
 * returns. installCmdFile copies an asset into the data directory on a background thread and makes
 * it executable.
 */
package ccc71.pmw.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import ccc71.utils.android.ccc71_levels;
import ccc71.utils.ccc71_os;
import ccc71.utils.ccc71_process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class pmw_command_runner implements Runnable {

    /**
     * Shared root shell and its streams: loadShell sets them together, and cancel, terminate_su
     * and run's failure path clear them.
     */
    private static ccc71_process su_process;
    private static OutputStream su_in;
    private static BufferedReader su_out, su_err;
    public static String BUNDLE_OUTPUT = "output";

    public static int MAX_SU_CHECK=5;
    /**
     * Counts failed load attempts. Once MAX_SU_CHECK is reached, loadShell only returns the cached
     * root_available; a successful load or a cancel resets it to 0.
     */
    private static int checked=0;

    /**
     * Held while a root command is written and its output read, so the output of two commands
     * never interleaves on the shared shell.
     */
    private static Object su_sync = new Object();

    /**
     * Starts true, so root is tried until a load fails.
     */
    public static boolean root_available = true;

    private ccc71_process user_process;
    private String command;
    private Object data;
    private boolean su;
    private Handler receiver;
    private boolean running;
    private boolean bundle;

    public static final String SU_SHELL_OK = "SU_SHELL_OK";
    public static final String SU_SHELL_PID_FILE = "/data/system/st_shell_pid";

    /**
     * Collects output across every run of this instance until clearOutput is called.
     */
    private ArrayList<String> all_output = new ArrayList<String>();
    private boolean cancel = false;

    /**
     * Only preloads the shared root shell if none exists; no command is run.
     */
    public pmw_command_runner() {

        running = false;

        if (su_process == null)
            loadShell();
    }


    public pmw_command_runner(String cmd, Handler LogReceiver, boolean super_user) {

        running = false;

        init(cmd, LogReceiver, super_user, null, false);
    }

    public pmw_command_runner(String cmd, Handler LogReceiver, boolean super_user, Object user_data) {

        running = false;

        init(cmd, LogReceiver, super_user, user_data, false);
    }

    public pmw_command_runner(String cmd, Handler LogReceiver, boolean super_user, Object user_data, boolean bundleOutput) {

        running = false;

        init(cmd, LogReceiver, super_user, user_data, bundleOutput);
    }

    public static String installCmdFile(final Context ctx, String filename) {
        return installCmdFile(ctx, filename, false);
    }

    /**
     * Returns the destination path at once, before the copy thread has finished, so the file may
     * not exist yet when the caller uses it. The copy runs when the file is missing or force is
     * set; an existing file that cannot be executed is only chmodded.
     */
    public static String installCmdFile(final Context ctx, final String filename, final boolean force) {

        final String cmdFileName = ccc71_levels.newInstance().getDataDir(ctx) + "/" + filename;
        final File cmdFile = new File(cmdFileName);

        final Thread t = new Thread() {
            @Override public void run() {
                super.run();
                if (!cmdFile.exists() || force) {
                    InputStream is = null;
                    OutputStream os = null;
                    try {

                        is = ctx.getAssets().open(filename);
                        os = new FileOutputStream(cmdFileName);
                        byte buffer[] = new byte[20*1024];
                        int totalBytes;
                        while ((totalBytes = is.read(buffer)) > 0)
                            os.write(buffer, 0, totalBytes);
                        os.close();
                        is.close();

                        // Passing no Handler makes this chmod run synchronously on the copy
                        // thread, after the file is written.
                        new pmw_command_runner("chmod 755 " + cmdFileName, null, false);

                    } catch (Exception ex) {
                        Log.e("process_monitor_widget", "Failed to install " + filename + " binary:" + ex);

                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException ex2) {}

                        try {
                            if (os != null)
                                os.close();
                        } catch (IOException ex2) {}

                        // After a failed copy, chmod is retried as root when root is believed
                        // available.
                        new pmw_command_runner("chmod 755 " + cmdFileName, null, root_available);
                    }
                } else if (!ccc71_levels.newInstance().canExecute(cmdFile)) {
                    new pmw_command_runner("chmod 755 " + cmdFileName, null, root_available);
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        return cmdFileName;
    }

    /**
     * Without a Handler, run executes on the caller's thread, so the constructor blocks until the
     * command is done.
     */
    private void init(String cmd, Handler LogReceiver, boolean super_user, Object user_data, boolean bundleOutput) {
        command = cmd;
        receiver = LogReceiver;
        su = super_user;
        data = user_data;
        bundle = bundleOutput;

        if (LogReceiver != null) {
            Thread runner = new Thread(this);
            runner.setPriority(Thread.MIN_PRIORITY);
            runner.start();
        } else
            run();
    }

    /**
     * Cancelling a busy root runner kills the shared shell for every user, without waiting for
     * su_sync. A root command already waiting for the shell then runs nothing; the next one loads
     * a new shell.
     */
    public void cancel() {

        cancel = true;

        if (running) {
            if (su) {
                Log.w("process_monitor_widget", "Destroying SU shell");
                if (su_process != null)
                    su_process.kill();
                su_process = null;
                su_in = null;
                su_out = null;
                su_err = null;
                checked = 0;

            } else {
                Log.w("process_monitor_widget", "Destroying user shell");
                if (user_process != null)
                    user_process.kill();
            }
        } else {
            if (su) {
                Log.i("process_monitor_widget", "SU shell not busy");
            } else {
                Log.i("process_monitor_widget", "User shell not busy");
            }
        }
    }

    public void clearOutput() {
        synchronized(all_output) {
            all_output.clear();
        }

    }

    /**
     * Returns the same list that run appends to, not a snapshot; the lock covers only the return.
     */
    public ArrayList<String> getOutput() {
        synchronized(all_output) {
            return all_output;
        }
    }

    /**
     * Returns early when a shell already exists or the attempts are used up. Note that checked++
     * is evaluated only when su_process is null.
     */
    synchronized private static boolean loadShell() {
        if (su_process != null || checked++ >= MAX_SU_CHECK)
            return root_available;

        synchronized (su_sync) {
            String previous_pid = null;

            // The old pid is read before the new shell starts, because that shell overwrites the
            // file.
            final File pid_file = new File(SU_SHELL_PID_FILE);
            if (pid_file.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(pid_file), 10);
                    previous_pid = br.readLine();
                    br.close();
                } catch (Exception ex) {
                }
            }

            try {

                // Look for the su binary in every PATH entry
                String su_path = null;
                // The first PATH entry containing an su file is used.
                String [] paths = System.getenv("PATH").split(":");

                for (int i = 0; i < paths.length; i++ ){


                    File su_binary = new File(paths[i] + "/su");

                    if (su_binary.exists()){
                        Log.d("process_monitor_widget", "SU binary found in " + paths[i]);
                        su_path = su_binary.getAbsolutePath();
                        break;
                    }
                }


                if (su_path != null){
                    su_process = ccc71_os.exec(su_path);
                }
                else {
                    Log.w("process_monitor_widget", "SU binary not found, non-rooted device!");
                    root_available = false;
                    return false;
                }

                // Probe: the first su process is told to exit, and its exit code decides. 0 means
                // root was granted; 1 is logged as a refusal and any other code as non-rooted, and
                // both mark root unavailable.
                su_in = su_process.getOutputStream();
                writeSUCommand("exit\n");
                su_in.flush();

                int ret = su_process.waitFor();

                if (ret != 0) {
                    if (ret == 1) { //return value for permission denied
                        Log.w("process_monitor_widget", "SU access refused!");
                    }
                    else {
                        Log.w("process_monitor_widget", "Non-rooted device!");
                    }

                    root_available = false;
                    su_process.kill();
                    su_process = null;
                    su_in = null;
                } else {
                    checked = 0;
                    root_available = true;
                    // This second process is the shell that is kept; its stdout is buffered at
                    // 2048 chars and its stderr at 128.
                    su_process = ccc71_os.exec(su_path);
                    su_in = su_process.getOutputStream();
                    su_out = new BufferedReader(new InputStreamReader(su_process.getInputStream()), 2048);
                    su_err = new BufferedReader(new InputStreamReader(su_process.getErrorStream()), 128);

                    // $$ expands in the shell to its own pid. The file is made readable so a later
                    // load can read it back.
                    writeSUCommand("echo $$ > " + SU_SHELL_PID_FILE + "\n");
                    writeSUCommand("chmod 644 " + SU_SHELL_PID_FILE + "\n");

                    // Only an all-digit pid is used, and only while /proc/<pid> exists, i.e. while
                    // that process is still alive.
                    if (previous_pid != null && previous_pid.matches("[0-9]+")) {
                        File previousProcFile = new File("/proc/" + previous_pid);
                        if (previousProcFile.exists()) {
                            // kill the su shell left over from a previous run
                            writeSUCommand("kill -9 " + previous_pid + "\n");
                        }
                    }

                    Log.i("process_monitor_widget", "Loaded SU shell");

                }
            } catch (Exception e) {
                // Any exception during the probe or start marks root unavailable. checked is not
                // reset, so retries stay bounded by MAX_SU_CHECK.
                Log.w("process_monitor_widget", "Issue gaining SU priviledges! Please contact developper if incorrect!");
                root_available = false;
                if (su_process != null) {
                    su_process.kill();
                    su_process = null;
                }
            }
            return root_available;
        }
    }

    /**
     * OutputStream.write(int) keeps only the low 8 bits, so each char is sent as one byte.
     */
    private static void writeSUCommand(String cmd) throws IOException {
        final int N = cmd.length();
        for (int i=0; i<N; i++ ) {
            su_in.write(cmd.charAt(i));
        }
    }

    @Override
    public void run() {
        running = true;
        try {

            ArrayList<String> output = new ArrayList<String>();
            if (su == true) {
                // A trailing newline ends the command before the marker echoes follow it.
                if (command.length() > 0 && command.charAt(command.length() - 1) != '\n') {
                    command += '\n';
                }
                if (su_process == null) {
                    loadShell();
                }


                synchronized (su_sync) {
                    if (su_process != null) {
                        writeSUCommand(command);
                        // The empty echo puts a line break before the marker, so the marker is
                        // read as a whole line even if the command's output ends without a
                        // newline.
                        writeSUCommand("echo \"\"\n");
                        writeSUCommand("echo \"" + SU_SHELL_OK + "\"\n");

                        su_in.flush();

                        // The loop ends only on the marker or on cancel. A command that never
                        // finishes keeps su_sync held, blocking all other root commands, until
                        // cancel kills the shell.
                        while (!cancel) {
                            if (!su_out.ready()) { 

                                // While no output is ready, a newline is fed to the shell every
                                // 100 ms.
                                su_in.write('\n'); 
                                SystemClock.sleep(100);
                            }
                            else {
                                String tmp = su_out.readLine();
                                if (tmp.equals(SU_SHELL_OK))
                                    break;
                                output.add(tmp);
                            }
                        }
                        if (output.size() != 0 ) {
                            if (output.get(output.size()-1).equals("")) { //remove the Empty string introduced by su_in.write('\n')
                                output.remove(output.size() - 1);
                            }
                        }
                        // stderr is drained only while it is ready after the marker arrives; lines
                        // that come later stay buffered and are read by the next root command.
                        while (su_err.ready()) { //non blocking read of error
                            String tmp = su_err.readLine();
                            output.add(tmp);
                        }
                    }
                }
            } else {
                // Each non-empty line runs as its own process, and stdin is closed at once, so a
                // command that reads input sees end of stream.
                String [] cmds = command.split("\n");

                for (int i = 0; i<cmds.length; i++) {

                    String cmd = cmds[i];

                    if (cmd.length()==0) continue;
                    user_process = ccc71_os.exec(cmd);
                    user_process.getOutputStream().close();

                    BufferedReader is = new BufferedReader(new InputStreamReader(user_process.getInputStream()), 128);
                    final BufferedReader es = new BufferedReader(new InputStreamReader(user_process.getErrorStream()), 128);
                    final ArrayList<String> errors = new ArrayList<String>();
                    // stderr is read on its own thread so a full stderr pipe cannot stall the
                    // process while stdout is read.
                    Thread errReader = new Thread() {
                        @Override public void run() {
                            try {
                                String line;
                                while ((line = es.readLine()) != null)
                                    errors.add(line);
                            } catch (IOException ex) {}
                        }
                    };
                    errReader.start();
                    String tmp;
                    // stdout is read to its end while stderr is read on its own thread; stderr
                    // lines are added after the stdout lines.
                    while ((tmp = is.readLine()) != null && !cancel)
                       output.add(tmp);

                    // Waits for stderr to reach its end and then for the process to exit, even if
                    // the stdout loop stopped for cancel.
                    errReader.join();
                    user_process.waitFor();
                    output.addAll(errors);

                }
            }
            // A cancelled run adds no output and sends no message.
            if (!cancel && output.size() != 0) {

               synchronized (all_output) {  
                   all_output.addAll(output);
               }
            }
            if (!cancel && receiver != null) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = data;
                if (bundle) {
                    Bundle b = new Bundle();
                    // Bundles all of all_output, which includes earlier runs of this instance, not
                    // only this command.
                    b.putStringArrayList(BUNDLE_OUTPUT, all_output);
                    msg.setData(b);
                }
                receiver.sendMessage(msg);
            }
        } catch (Exception e) {
            final String message = e.getMessage();
            if (message != null) {
                Log.e("process_monitor_widget", "Failed to run cmd: " + message);
                all_output.add("Failed to run: " + message);
            }
            else {
                Log.e("process_monitor_widget", "Failed to run cmd " + command);
                all_output.add("Failed to run command");
            }

            // After a failure the shared root shell is dropped, so the next root command reloads
            // it. A cancelled runner leaves it: cancel() dropped its shell already.
            if (su && !cancel) {
                if (su_process != null) {
                    su_process.kill();
                    su_process = null;
                }
                su_in = null;
                su_out = null;
                su_err = null;
            } else if (user_process != null) {
                user_process.kill();
                user_process = null;
            }

            if (!cancel && receiver != null) {
                Message msg = new Message();
                msg.what = -1;
                msg.obj = data;
                // A failure message always carries the output Bundle, whatever the bundle flag
                // says.
                Bundle b = new Bundle();
                b.putStringArrayList(BUNDLE_OUTPUT, all_output);
                msg.setData(b);
                receiver.sendMessage(msg);
            }
        }
        // Reached on both paths; cancel reads this flag to decide whether there is a process to
        // kill.
        running = false;
    }

    /**
     * Kills the shared shell without taking su_sync and leaves checked and root_available
     * unchanged, so the next root command loads a new shell.
     */
    public static void terminate_su() {
        if (su_process != null) {
            su_process.kill();
            su_process = null;
            su_in = null;
            su_out = null;
            su_err = null;
        }
    }
}
