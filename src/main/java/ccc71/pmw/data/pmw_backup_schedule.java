/*
 * Holds a backup schedule as a type, a period, a time of day and two flags, and converts it to and
 * from a string of six underscore-separated integers. The constructor reads what toString writes:
 * the type as its enum position 0 to 3, then the period, hour, minute and two 1/0 flags.
 * nextSchedule builds today's date at the stored hour and minute, moves it to the configured day,
 * and pushes it one period later once that moment has passed.
 */
package ccc71.pmw.data;

import java.util.Calendar;
import java.util.Date;

public class pmw_backup_schedule {

    //Backup Schedule
    public enum ScheduleType {
        Disabled,
        Monthly,
        Weekly,
        Daily
    }

    /**
     * Indexed by schedulePeriod for Weekly schedules, so period 0 is Monday and 6 is Sunday; any
     * other period throws when nextSchedule looks it up.
     */
    private static final int[] calendar_days = {
        Calendar.MONDAY, 
        Calendar.TUESDAY, 
        Calendar.WEDNESDAY,
        Calendar.THURSDAY,
        Calendar.FRIDAY,
        Calendar.SATURDAY,
        Calendar.SUNDAY
    };

    public ScheduleType scheduleType = ScheduleType.Disabled;
    public Date scheduleTime = new Date();
    public boolean scheduleUpdateOnly = false;
    public boolean scheduleScreenOn = true;
    /**
     * For Monthly this is the zero-based day of the month (period 14 means the 15th), for Weekly
     * an index into calendar_days, and Daily ignores it.
     */
    public int schedulePeriod = 0;
    
    /**
     * Example: "2_4_21_30_0_1" gives Weekly on Friday at 21:30, updateOnly off, screenOn on. A
     * string without exactly six fields keeps the defaults, a non-numeric field throws
     * NumberFormatException, and a type above 3 throws from values().
     */
    public pmw_backup_schedule(String settings) {
        if (settings != null) {
            String[] data = settings.split("_");
            if (data.length == 6) {
                scheduleType = ScheduleType.values()[Integer.parseInt(data[0])];
                schedulePeriod = Integer.parseInt(data[1]);
                
                scheduleTime.setHours(Integer.parseInt(data[2]));
                scheduleTime.setMinutes(Integer.parseInt(data[3]));
                
                if (Integer.parseInt(data[4]) == 1)
                    scheduleUpdateOnly = true;
                else 
                    scheduleUpdateOnly = false;
                
                if (Integer.parseInt(data[5]) == 1)
                    scheduleScreenOn = true;
                else 
                    scheduleScreenOn = false;
            }
        } else scheduleType = ScheduleType.Disabled;

        // Runs for every input, including the default new Date(), so the stored time is always on
        // a whole minute.
        scheduleTime.setSeconds(0);
    }

    public boolean isDisabled() {
        return scheduleType == ScheduleType.Disabled;
    }
    public boolean isEnabled() {
        return scheduleType != ScheduleType.Disabled;
    }
    
    public String nextScheduleString() {
            Date d = nextSchedule();
            if (d != null)
                return d.toLocaleString();
        
        return null;
    }
    /**
     * Returns null when disabled. Example, Daily at 08:00 checked at 09:15: sd is today 08:00, now
     * is after it, so 24 hours are added and the result is tomorrow 08:00.
     */
    public Date nextSchedule() {
        if (scheduleType != ScheduleType.Disabled) {
            Date cd = new Date();

            Date sd = new Date();
            sd.setHours(scheduleTime.getHours());
            sd.setMinutes(scheduleTime.getMinutes());
            sd.setSeconds(0);

            Calendar c = Calendar.getInstance();
            c.setTime(sd);

            switch (scheduleType) {
                case Monthly:
                    // Day numbers are 1-based, hence the +1. If that day at the stored time has
                    // passed this month, the same day of next month is returned.
                    c.set(Calendar.DAY_OF_MONTH, schedulePeriod+1);
                    sd = c.getTime();
                    if (cd.after(sd)) {
                        c.add(Calendar.MONTH, 1);
                    }
                    break;
                case Weekly:
                    // Setting DAY_OF_WEEK stays in the Calendar's current week and may land before
                    // today; in that case a single week is added.
                    c.set(Calendar.DAY_OF_WEEK, calendar_days[schedulePeriod]);
                    sd = c.getTime();
                    if (cd.after(sd)) {
                        c.add(Calendar.HOUR, 24*7); //add 7 days
                    }
                    break;
                case Daily:
                    // c still holds sd unchanged here, so the comparison and the addition act on
                    // today at the stored time.
                    if (cd.after(sd)) {
                        c.add(Calendar.HOUR, 24); //add 24 hours
                    }
                    break;
            }

            return c.getTime();
        }

        return null;
    }
    
    /**
     * The codes follow enum declaration order, which lets the constructor map them back through
     * ScheduleType.values().
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // save schedule
        switch(scheduleType) {
            case Disabled:
                sb.append("0");
                break;
            case Monthly:
                sb.append("1");
                break;
            case Weekly:
                sb.append("2");
                break;
            case Daily:
                sb.append("3");
                break;
        }
        sb.append("_");
        sb.append(schedulePeriod);
        sb.append("_");
        sb.append(scheduleTime.getHours());
        sb.append("_");
        sb.append(scheduleTime.getMinutes());
        sb.append("_");
        sb.append(scheduleUpdateOnly ? "1" : "0");
        sb.append("_");
        sb.append(scheduleScreenOn ? "1" : "0");
        
        return sb.toString();
    }

}
