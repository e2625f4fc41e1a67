/*
 * Shows a live breakdown of RAM use and internal storage use in an activity. Each resume or
 * configuration change first stops any running refresher and rebuilds the layout and colors in
 * init_display. auto_refresh then launches a one-shot du command, whose output lands in
 * CommandHandler, and starts a background thread that re-reads the process list every five
 * seconds. updateDisplay runs on that thread: it sums process memory into five pie slices held in
 * fields, scales them to used RAM and posts the view updates to the main thread through handler.
 * The refresher field doubles as the stop signal, and onPause also saves boot settings and may
 * push the autokill limits for boot.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import ccc71.newpmw.control.pmw_boot_control_data;
import ccc71.newpmw.control.pmw_memory_control;
import ccc71.pmw.data.pmw_command_runner;
import ccc71.pmw.data.pmw_memory_details;
import ccc71.pmw.data.pmw_process_details;
import ccc71.pmw.data.pmw_process_list;
import ccc71.pmw.data.pmw_storage_details;
import ccc71.utils.ccc71_piechartitem;
import ccc71.utils.ccc71_piechartview;
import ccc71.utils.ccc71_utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class pmw_memory extends pmw_activity {
    /**
     * Created with the activity on the main thread, so runnables posted to it from the refresher
     * thread run there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Current polling thread; the thread keeps looping only while this field still refers to it,
     * so setting it to null stops it.
     */
    private Thread refresher = null;
    private pmw_process_list process_list = null;
    private TextView used_memory_text_view = null;
    private TextView free_memory_text_view = null;

    private TextView used_internal_text_view = null;
    private TextView free_internal_text_view = null;

    private ccc71_piechartview pie_chart_view = null;
    private pmw_boot_control_data boot_control_data;
    private pmw_storage_details storage_information = null;
    private pmw_memory_control memory_control = null;
    /**
     * Five presets, each a string of six comma-separated ascending values, ordered from the
     * largest preset to the smallest.
     */
    final String memoryLimits[] = new String[]{
            "4096,6144,12288,22528,27648,32768",
            "2048,4096,6144,11264,13824,16384",
            "1536,2048,4096,5120,5632,6144",
            "768,1536,2048,4096,5120,5632",
            "512,768,1536,2048,4096,5120",
    };

    /**
     * Slice list handed to the memory pie chart; auto_refresh refills it with the five item fields
     * so updateDisplay can change their counts in place.
     */
    final List<ccc71_piechartitem> pie_chart_data = new ArrayList<ccc71_piechartitem>(0);

    private int user_color;
    private int system_color;

    private int kernel_color;

    /**
     * Builds the control on first use and reuses the same instance afterwards.
     */
    private pmw_memory_control getMemoryControl() {
        if (memory_control == null)
            memory_control = new pmw_memory_control(this);
        return memory_control;
    }

    @Override
    protected int getShortcutName() {
        return R.string.activity_memory;
    }

    @Override
    protected int getShortcutIcon() {
        return R.drawable.hires_mem;
    }

    @Override
    protected Intent getShortCutIntent() {
        // The shortcut opens the pmw_tweaks activity of this package rather than this one, passing
        // tweak_id 6 as an extra.
        final Intent shortcutIntent = new Intent();
        shortcutIntent.setClassName(this.getPackageName(), this.getPackageName() + ".pmw_tweaks");
        shortcutIntent.putExtra("ccc71.pmw.tweak_id", 6);
        return shortcutIntent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is built here; the layout and refresher are set up in onResume, so only the
        // finishing check remains.
        if (isFinishing()) return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //boot control data
        this.boot_control_data = pmw_settings.getBootSettings(this);
        // Stop first, so a thread from an earlier resume exits before init_display replaces the
        // views and items it writes to.
        stop_refresh();
        init_display();
        auto_refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stop_refresh();
        // Saves the boot settings loaded in onResume; when the memory boot mode is 2, their
        // autokill limits are also handed to the memory control.
        pmw_settings.setBootSettings(this, this.boot_control_data);
        if (pmw_settings.getMemoryBoot(this) == 2)
            getMemoryControl().setAtBoot(this.boot_control_data.memory_autokill_limits);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping again is harmless, since stop_refresh only clears the field.
        stop_refresh();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // init_display inflates a fresh layout for the new configuration, so the refresher is
        // restarted to bind to the new views.
        stop_refresh();
        init_display();
        auto_refresh();
    }

    private void init_display() {
        // setContentView discards the previous views on every call, so any view reference cached
        // later must be taken after this line.
        process_list = pmw_monitor.getProcessList(this);
        setContentView(R.layout.pmw_memory);

        user_color = pmw_settings.getUserColor(this);
        system_color = pmw_settings.getSystemColor(this);
        kernel_color = pmw_settings.getKernelColor(this);
        // Subtracting 0x40000000 lowers the alpha byte of an ARGB color by 0x40, e.g. 0xFF2080FF
        // becomes 0xBF2080FF, so excluded slices draw as a fainter shade of the same hue; this
        // relies on the alpha being at least 0x40.
        e_item =  new ccc71_piechartitem(user_color - 0x40000000);
        i_item =  new ccc71_piechartitem(user_color);
        si_item = new ccc71_piechartitem(system_color);
        se_item = new ccc71_piechartitem(system_color - 0x40000000);
        k_item =  new ccc71_piechartitem(kernel_color);

        float font_size = pmw_settings.getFontSize(this);
        float usage_font_size = pmw_settings.getUsageFontSize(this);

        TextView title = (TextView) findViewById(R.id.text_memory_title);
        title.setTextSize(font_size);
        title = (TextView) findViewById(R.id.text_internal_title);
        title.setTextSize(font_size);

        // Used and free bars share this color but get different gradients, and their text is 4
        // smaller than the usage font size.
        int usage_color = pmw_settings.getUsageColor(this);

        ((TextView) findViewById(R.id.used_memory_gfx)).setTextSize(usage_font_size - 4);
        ((TextView) findViewById(R.id.used_memory_gfx)).setBackgroundDrawable(ccc71_utils.getGradientUse(usage_color));
        ((TextView) findViewById(R.id.free_memory_gfx)).setTextSize(usage_font_size - 4);
        ((TextView) findViewById(R.id.free_memory_gfx)).setBackgroundDrawable(ccc71_utils.getGradientFree(usage_color));

        ((TextView) findViewById(R.id.used_internal_gfx)).setTextSize(usage_font_size - 4);
        ((TextView) findViewById(R.id.used_internal_gfx)).setBackgroundDrawable(ccc71_utils.getGradientUse(usage_color));
        ((TextView) findViewById(R.id.free_internal_gfx)).setTextSize(usage_font_size - 4);
        ((TextView) findViewById(R.id.free_internal_gfx)).setBackgroundDrawable(ccc71_utils.getGradientFree(usage_color));

        title = (TextView) findViewById(R.id.text_included);
        title.setTextSize(font_size - 2);
        title.setTextColor(user_color);
        title = (TextView) findViewById(R.id.text_excluded);
        // Subtracting 0x80000000 takes the alpha from 0xFF to 0x7F, making this label fainter
        // still than the excluded slices.
        title.setTextColor(user_color - 0x80000000);
        title.setTextSize(font_size -2);

        // Each legend label and its value take the same color as their slice, so this color
        // arithmetic must match the items built above.
        title = (TextView) findViewById(R.id.text_memory_i);
        title.setTextColor(user_color);
        title.setTextSize(font_size - 2);
        title = (TextView) findViewById(R.id.text_memory_si);
        title.setTextColor(system_color);
        title.setTextSize(font_size - 2);
        title = (TextView) findViewById(R.id.text_memory_e);
        title.setTextColor(user_color - 0x40000000);
        title.setTextSize(font_size - 2);
        title = (TextView) findViewById(R.id.text_memory_se);
        title.setTextColor(system_color - 0x40000000);
        title.setTextSize(font_size - 2);
        title = (TextView) findViewById(R.id.text_memory_k);
        title.setTextColor(kernel_color);
        title.setTextSize(font_size - 2);

        TextView memtxt = (TextView) findViewById(R.id.memory_i);
        memtxt.setTextColor(user_color);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.memory_si);
        memtxt.setTextColor(system_color);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.memory_e);
        memtxt.setTextColor(user_color - 0x40000000);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.memory_se);
        memtxt.setTextColor(system_color - 0x40000000);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.memory_k);
        memtxt.setTextColor(kernel_color);
        memtxt.setTextSize(font_size - 2);

        // Storage labels keep their layout color; only their size is set here, and CommandHandler
        // later fills or blanks them.
        memtxt = (TextView) findViewById(R.id.text_internal_cache);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.text_internal_private);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.text_internal_system);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.text_internal_data);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.text_internal_others);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.text_internal_pkg);
        memtxt.setTextSize(font_size - 2);

        memtxt = (TextView) findViewById(R.id.internal_cache);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.internal_private);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.internal_system);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.internal_data);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.internal_others);
        memtxt.setTextSize(font_size - 2);
        memtxt = (TextView) findViewById(R.id.internal_pkg);
        memtxt.setTextSize(font_size - 2);
    }

    private void stop_refresh() {
        Log.w("process_monitor_widget", "Stopping auto_refresh memory monitor");
        // Only clears the field; the running thread sees this at its next loop check, after its
        // sleep, so one more update may still be posted.
        refresher = null;
    }

    private void auto_refresh() {

        // Storage totals are read once per start, not on every poll, so the internal bars change
        // only when the refresher is restarted.
        storage_information = new pmw_storage_details();
        storage_information.updateInternalInfo();
        used_memory_text_view = (TextView) findViewById(R.id.used_memory_gfx);
        free_memory_text_view = (TextView) findViewById(R.id.free_memory_gfx);
        used_internal_text_view = (TextView) findViewById(R.id.used_internal_gfx);
        free_internal_text_view = (TextView) findViewById(R.id.free_internal_gfx);
        pie_chart_view = (ccc71_piechartview) findViewById(R.id.pie_chart);
        // The order of the adds sets the slice order in the chart; the items are the ones just
        // created by init_display.
        pie_chart_data.clear();
        pie_chart_data.add(i_item);
        pie_chart_data.add(si_item);
        pie_chart_data.add(e_item);
        pie_chart_data.add(se_item);
        pie_chart_data.add(k_item);

        // du -s prints one line per path, size first, in argument order; CommandHandler reads the
        // lines by position, so this path order must match its indices 0 to 5.
        final String cmdFile = pmw_command_runner.installCmdFile(this, "du");
        final String cmd = cmdFile + " -s /data/app /data/app-private /data/data /data/system /data/dalvik-cache /data/cachemnt";
        // The command output is delivered as a message to CommandHandler, which parses it and
        // fills the internal storage chart.
        new pmw_command_runner(cmd, CommandHandler, true, null, true);

        refresher = new Thread() {
            @Override
            public void run() {
                super.run();
                // keep running only while this thread is the current refresher
                while (refresher == this) {

                    // Re-reads all process data before each display pass, using the process list
                    // obtained in init_display.
                    process_list.updateAllProcessInfo(true, true);
                    updateDisplay();
                    // Five seconds between polls; a stop request is noticed only after this sleep
                    // ends.
                    SystemClock.sleep(5000);
                }
            }
        };
        refresher.start();
    }

    /**
     * Runs on the refresher thread: the sums are computed here, and only the view changes go
     * through handler.
     */
    private void updateDisplay() {
        pmw_memory_details memory_information = new pmw_memory_details(this);
        int N = pie_chart_data.size();
        // Counts accumulate, so they are zeroed first; otherwise each poll would add onto the
        // previous totals.
        for (int i=0; i<N; i++) pie_chart_data.get(i).Count = 0;
        Iterator<pmw_process_details> i = process_list.iterator();
        while (i.hasNext()) {
            pmw_process_details ppd = i.next();

            final int memory_used = ppd.memory_total;
            // The kernel check comes first, so a kernel process is never also counted as system or
            // user; the rest are split by system status, then by whether the name is on the
            // exclusion list.
            if (pmw_process_list.isKernel(ppd)) {
                k_item.Count += memory_used;
            } else {
                if (pmw_process_list.isSystem(ppd)) {
                    if (pmw_process_list.isExcluded(ppd.name))
                        se_item.Count += memory_used;
                    else
                        si_item.Count += memory_used;
                } else {
                    if (pmw_process_list.isExcluded(ppd.name))
                        e_item.Count += memory_used;
                    else
                        i_item.Count += memory_used;
                }
            }
        }
        // scale process totals to the memory actually in use
        long used = memory_information.total - memory_information.free;
        long calculated = se_item.Count + e_item.Count + si_item.Count + i_item.Count + k_item.Count;
        // Skipped when no process memory was seen, which avoids dividing by zero and leaves every
        // slice at zero.
        if (calculated != 0) {
            // Each slice becomes its share of used memory: with used 300000, calculated 600000 and
            // a slice of 200000, it becomes 200000*300000/600000 = 100000, and the five slices
            // together come to about used.
            se_item.Count = (se_item.Count * used) / calculated;
            e_item.Count = (e_item.Count * used) / calculated;
            si_item.Count = (si_item.Count * used) / calculated;
            i_item.Count = (i_item.Count * used) / calculated;
            k_item.Count = (k_item.Count * used) / calculated;
        }
        // Views may only be touched on the main thread, so this runnable applies the counts and
        // memory figures computed above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Used and free bars are weighted against each other out of 100: with 30 percent
                // free, used gets weight 70 and free 30, filling the row in that ratio.
                used_memory_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100-memory_information.getPercentFree()));
                used_memory_text_view.setText(ccc71_utils.getAdvancedMb(memory_information.total - memory_information.free));

                free_memory_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, memory_information.getPercentFree()));
                free_memory_text_view.setText(ccc71_utils.getAdvancedMb(memory_information.free));

                used_internal_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 100-storage_information.getInternalPercentFree()));
                // Storage sizes are cast to int for the formatter, as are the slice counts below.
                used_internal_text_view.setText(ccc71_utils.getAdvancedMb((int)(storage_information.internal_total - storage_information.internal_free)));

                free_internal_text_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, storage_information.getInternalPercentFree()));
                free_internal_text_view.setText(ccc71_utils.getAdvancedMb((int)storage_information.internal_free));
                pie_chart_view.setData(pie_chart_data, false);

                // Value labels are looked up by id on every pass rather than cached.
                TextView memtxt = (TextView) findViewById(R.id.memory_se);
                memtxt.setText(ccc71_utils.getAdvancedMb((int)se_item.Count));
                memtxt = (TextView) findViewById(R.id.memory_e);
                memtxt.setText(ccc71_utils.getAdvancedMb((int)e_item.Count));
                memtxt = (TextView) findViewById(R.id.memory_si);
                memtxt.setText(ccc71_utils.getAdvancedMb((int)si_item.Count));
                memtxt = (TextView) findViewById(R.id.memory_i);
                memtxt.setText(ccc71_utils.getAdvancedMb((int)i_item.Count));
                memtxt = (TextView) findViewById(R.id.memory_k);
                memtxt.setText(ccc71_utils.getAdvancedMb((int)k_item.Count));
            }
        });
    }

    ccc71_piechartitem e_item;
    ccc71_piechartitem i_item;
    ccc71_piechartitem si_item;
    ccc71_piechartitem se_item;
    /**
     * init_display replaces this initial item with one in the kernel color before any refresh
     * reads it.
     */
    ccc71_piechartitem k_item = new ccc71_piechartitem(0xF0FFD0D0);
    /////////////////////////////////////
    //Commands
    ////////////////////////////////////
    private Handler CommandHandler = new Handler() {
        // Returns the leading number of a du line, so "1024 /data/app" yields 1024; an empty line,
        // leading whitespace or a non-numeric first token makes parseInt throw, and the result is
        // 0.
        private int getSize(String data) {
            int ret = 0;
            try {
                final String[] splitted_data = data.split("[ \t]+");
                if (splitted_data.length >= 1)
                    ret = Integer.parseInt(splitted_data[0]);
            } catch (final Exception e) {
            }
            return ret;
        }

        // Runs on the main thread because the handler was created there, so it updates views
        // directly; it expects one du line per path, in the order given in auto_refresh.
        @Override
        public void handleMessage(Message message) {
            final ArrayList<String> output = message.getData().getStringArrayList(pmw_command_runner.BUNDLE_OUTPUT);
            Log.d("process_monitor_widget", "Received internal data with " + output.size() + " lines");
            // With fewer than five lines, the labels show the root-required message instead of
            // sizes.
            if (output.size() >= 5) {
                try {
                    int app = getSize(output.get(0));
                    int app_private = getSize(output.get(1));
                    int data = getSize(output.get(2));
                    int system = getSize(output.get(3));
                    int dalvik = getSize(output.get(4));
                    // A sixth line, for the last path, is added into the cache figure.
                    if (output.size() >= 6) {
                        dalvik += getSize(output.get(5));
                    }
                ccc71_piechartitem app_item = new ccc71_piechartitem(0xFFFF8080, app);
                ccc71_piechartitem app_private_item = new ccc71_piechartitem(0xFFCF5050, app_private);
                ccc71_piechartitem data_item = new ccc71_piechartitem(0xFF80FF80, data);
                ccc71_piechartitem system_item = new ccc71_piechartitem(0xFF50DF50, system);
                ccc71_piechartitem dalvik_item = new ccc71_piechartitem(0xFF8080FF, dalvik);
                // Other is the used internal space less the app, data and cache sizes, the same
                // figure shown in the internal_others label below.
                ccc71_piechartitem other_item = new ccc71_piechartitem(0xFFFFFFFF, storage_information.internal_total
                        - storage_information.internal_free-app-data-dalvik);

                ccc71_piechartview data_chart_view = (ccc71_piechartview) findViewById(R.id.pie_chart_internal);
                // A new list is built for each message, so the internal chart reflects only this
                // command's output.
                final List<ccc71_piechartitem> data_chart_data = new ArrayList<ccc71_piechartitem>(0);

                data_chart_data.clear();
                data_chart_data.add(app_item);
                data_chart_data.add(app_private_item);
                data_chart_data.add(data_item);
                data_chart_data.add(system_item);
                data_chart_data.add(dalvik_item);
                data_chart_data.add(other_item);
                ((TextView) findViewById(R.id.internal_pkg)).setText(ccc71_utils.getAdvancedMb(app));
                ((TextView) findViewById(R.id.internal_private)).setText(ccc71_utils.getAdvancedMb(app_private));
                ((TextView) findViewById(R.id.internal_data)).setText(ccc71_utils.getAdvancedMb(data));
                ((TextView) findViewById(R.id.internal_system)).setText(ccc71_utils.getAdvancedMb(system));
                ((TextView) findViewById(R.id.internal_cache)).setText(ccc71_utils.getAdvancedMb(dalvik));
                ((TextView) findViewById(R.id.internal_others)).setText(ccc71_utils.getAdvancedMb((int) (storage_information.internal_total
                        - storage_information.internal_free-app-data-dalvik)));

                data_chart_view.setData(data_chart_data, false);
                // invalidate asks the chart to redraw with the new data.
                data_chart_view.invalidate();
                } catch (Exception e) {
                    // Any failure while building the chart puts the exception text in the cache
                    // label and blanks the other title labels.
                    Log.e("process_monitor_widget", "Exception "+e);
                    TextView tv = (TextView) findViewById(R.id.text_internal_cache);
                    tv.setText("Exception:\n"+e);
                    ((TextView) findViewById(R.id.text_internal_data)).setText("");
                    ((TextView) findViewById(R.id.text_internal_others)).setText("");
                    ((TextView) findViewById(R.id.text_internal_pkg)).setText("");
                    ((TextView) findViewById(R.id.text_internal_private)).setText("");
                    ((TextView) findViewById(R.id.text_internal_system)).setText("");
                }
            } else {
                TextView tv = (TextView) findViewById(R.id.text_internal_cache);
                tv.setText(getResources().getString(R.string.text_detail_root_required));
                ((TextView) findViewById(R.id.text_internal_data)).setText("");
                ((TextView) findViewById(R.id.text_internal_others)).setText("");
                ((TextView) findViewById(R.id.text_internal_pkg)).setText("");
                ((TextView) findViewById(R.id.text_internal_private)).setText("");
                ((TextView) findViewById(R.id.text_internal_system)).setText("");

                // Logs the first line, if any, to show what the command returned instead of sizes.
                if (output.size() >= 1)
                    Log.d("process_monitor_widget", "Received " + output.get(0));
            }
        }
    };
}
