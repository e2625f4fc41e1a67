/*
 * Plain record of one backup entry's name, version, destination and code.
 */
package ccc71.pmw.data;

public class pmw_backup_data {

    public String name;
    public String version;
    public String destination;
    public int code;
    
}
