package ccc71.pmw.data;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarFile;

/**
 * Reads the binary AndroidManifest.xml inside an APK and keeps each activity or receiver that
 * declares at least one action, with its class name made fully qualified.
 */
public class pmw_apk_reader {
    
    public ArrayList<IntentFilter> intent_filters = new ArrayList<IntentFilter>();
    
    /** Just a container for intent filters */
    public class IntentFilter {
        public ArrayList<String> action_list = new ArrayList<String>(); 
        public String class_name;
        
    }
    
    private IntentFilter currentFilter = null;

    /**
     * Clears the previous results before reading, so after a failure the list may be empty or hold
     * only what was parsed before the error. Returns false on any Exception or Error.
     */
    public boolean getIntents(String apkPackageName, String apkFile) {          

        InputStream fin = null;
        boolean result = true;

        pkg_name = apkPackageName;
        currentFilter = null;
        intent_filters.clear();

        try {

            JarFile jf = new JarFile(apkFile);

            fin = jf.getInputStream(jf.getEntry("AndroidManifest.xml"));          
            byte[] xml = new byte[fin.available()];
            new DataInputStream(fin).readFully(xml);
            fin.close();
            decompressXML(xml);
            xml=null;

        } catch (Exception e) {
            Log.e("process_monitor_widget", "Failed to open manifest.xml from APK " + apkPackageName);
            result = false;
        } catch (Error e) {
            Log.e("process_monitor_widget", "Failed to open manifest.xml from APK " + apkPackageName);
            System.gc();
            result = false;
        } finally {
            if (fin != null) {
                try {fin.close();} catch (IOException e) {};
            }
        } 

        return result;
    }

    private String pkg_name;

    /**
     * Values are as read back by LEW, so startTag is stored in the file as the bytes 02 01 10 00.
     */
    public static int endDocTag=0x00100101;
    public static int startTag=0x00100102;
    public static int endTag=0x00100103;

    public void decompressXML(byte[] xml)
    {
        // Compressed XML file/bytes starts with 24x bytes of data,
        // 9 32 bit words in little endian order (LSB first):
        //   0th word is 03 00 08 00
        //   3rd word SEEMS TO BE:  Offset at then of StringTable
        //   4th word is: Number of strings in string table
        // WARNING: Sometime I indiscriminently display or refer to word in 
        //   little endian storage format, or in integer format (ie MSB first).
        int numbStrings = LEW(xml, 4*4);

        // StringIndexTable starts at offset 24x, an array of 32 bit LE offsets
        // of the length/string data in the StringTable.
        int sitOff = 0x24;  // Offset of start of StringIndexTable

        // StringTable, each string is represented with a 16 bit little endian 
        // character count, followed by that number of 16 bit (LE) (Unicode) chars.
        int stOff = sitOff + numbStrings*4;  // StringTable follows StrIndexTable

        // XMLTags, The XML tag tree starts after some unknown content after the
        // StringTable.  There is some unknown data after the StringTable, scan
        // forward from this point to the flag for the start of an XML start tag.
        int xmlTagOff = LEW(xml, 3*4);  // Start from the offset in the 3rd word.
        // Scan forward until we find the bytes: 0x02011000(x00100102 in normal int)
        for (int ii=xmlTagOff; ii < xml.length-4; ii+=4) 
        {
            // The scan steps 4 bytes at a time from the offset in word 3 and stops at the first
            // word equal to startTag.
            if (LEW(xml, ii) == startTag) 
            {
                xmlTagOff = ii;  break;
            }
        } // end of hack, scanning for start of first start tag

        // XML tags and attributes:
        // Every XML start and end tag consists of 6 32 bit words:
        //   0th word: 02011000 for startTag and 03011000 for endTag 
        //   1st word: a flag?, like 38000000
        //   2nd word: Line of where this tag appeared in the original source file
        //   3rd word: FFFFFFFF ??
        //   4th word: StringIndex of NameSpace name, or FFFFFFFF for default NS
        //   5th word: StringIndex of Element Name
        //   (Note: 01011000 in 0th word means end of XML document, endDocTag)

        // Start tags (not end tags) contain 3 more words:
        //   6th word: 14001400 meaning?? 

        //   7th word: Number of Attributes that follow this tag(follow word 8th)
        //   8th word: 00000000 meaning?? 

        // Attributes consist of 5 words: 
        //   0th word: StringIndex of Attribute Name's Namespace, or FFFFFFFF
        //   1st word: StringIndex of Attribute Name
        //   2nd word: StringIndex of Attribute Value, or FFFFFFF if ResourceId used
        //   3rd word: Flags?
        //   4th word: str ind of attr value again, or ResourceId of value



        int off = xmlTagOff;
        // Parsing stops at the end-document tag or at any other chunk type, so only start and end
        // tags are walked.
        while (off < xml.length)
        {
            int tag0 = LEW(xml, off);
            // Word 5 is the element name for both start and end tags, so it is read before the tag
            // type is known.
            int nameSi = LEW(xml, off+5*4);

            if (tag0 == startTag)
            { // XML START TAG


                int numbAttrs = LEW(xml, off+7*4);  // Number of Attributes to follow
                off += 9*4;  // Skip over 6+3 words of startTag data
                String name = compXmlString(xml, sitOff, stOff, nameSi);
                // Attributes are read only for these three elements. Every other start tag has its
                // attribute block skipped whole.
                if (name.equals("activity") || name.equals("receiver") || name.equals("action")) 
                {

                    for (int ii=0; ii<numbAttrs; ii++)
                    {

                        int attrNameSi = LEW(xml, off+1*4);  // AttrName String Index
                        int attrValueSi = LEW(xml, off+2*4); // AttrValue Str Ind, or FFFFFFFF
                        // The offset advances before the value check, so a skipped attribute still
                        // uses up its 5 words.
                        off += 5*4;  // Skip over the 5 words of an attribute

                        // Attributes whose value is a resource id (index -1) are ignored.
                        if (attrValueSi == -1) continue;//we need value!
                        int attrResId = LEW(xml, off+4*4);
                        String attrName = compXmlString(xml, sitOff, stOff, attrNameSi);
                        String attrValue = attrValueSi!=-1
                                ? compXmlString(xml, sitOff, stOff, attrValueSi)
                                        : "resourceID 0x"+Integer.toHexString(attrResId);

                        if (attrName.equals("name")) 
                        {
                            // Only the first name of an activity or receiver opens an entry. For
                            // package "a.b", the name ".Main" or "Main" becomes "a.b.Main", and
                            // "x.y.Main" is kept as it is.
                            if (currentFilter == null && (name.equals("activity") || name.equals("receiver"))) { //NEW INTENT JUST FOUND:
                                currentFilter = new IntentFilter();
                                intent_filters.add(currentFilter); //add the intent just found for now
                                currentFilter.class_name = attrValue;
                                if (currentFilter.class_name.startsWith("."))
                                    currentFilter.class_name = pkg_name + currentFilter.class_name;
                                else if (!currentFilter.class_name.contains("."))
                                    currentFilter.class_name = pkg_name + "." + currentFilter.class_name; // class names without any dot are relative to the package
                            } else if (currentFilter != null && name.equals("action")) { //THIS IS AN ACTION INSIDE THE JUST DECLARED INTENT:
                                // intent-filter elements are not tracked, so the actions of all
                                // filters in one component go into a single list.
                                currentFilter.action_list.add(attrValue);
                            }
                        }
                    } // next attribute

                } //if name activity ...
                else
                {
                    off += numbAttrs*5*4;  // Skip the attributes of other tags
                }

            }
            else if (tag0 == endTag) 
            { // XML END TAG
                off += 6*4; 
                String name = compXmlString(xml, sitOff, stOff, nameSi);

                // Closing an activity or receiver ends the current entry and removes it if it
                // collected no action.
                if (name.equals("activity") || name.equals("receiver"))
                {
                    // drop components that declared no action
                    if (currentFilter != null && currentFilter.action_list.size() == 0)
                        intent_filters.remove(currentFilter);
                    currentFilter = null;
                }

            }
            else if (tag0 == endDocTag)
            { // END OF XML DOC TAG
                break;
            }
            else
            {
                break;
            }
        } // end of while loop scanning tags and attributes of XML tree
    } // end of decompressXML

    /**
     * A string index of 0xFFFFFFFF is read as -1, which returns null.
     */
    private String compXmlString(byte[] xml, int sitOff, int stOff, int strInd) {
        if (strInd < 0)
            return null;
        return compXmlStringAt(xml, stOff + LEW(xml, sitOff+strInd*4));
    }

    private String compXmlStringAt(byte[] arr, int strOff)
    {
        // The first two bytes are a 16-bit little-endian count of UTF-16 units.
        int strLen = arr[strOff+1]<<8&0xff00 | (arr[strOff+0] & 0xff);
        byte[] chars = new byte[strLen];
        for (int ii=0; ii<strLen; ii++)
        {
            chars[ii] = arr[strOff+2+ii*2];
        }
        // Keeps only the low byte of each UTF-16 unit and decodes it with the platform charset, so
        // only single-byte characters come through unchanged.
        return new String(chars);  // Hack, just use 8 byte chars
    } // end of compXmlStringAt

    /**
     * Reads a 32-bit little-endian word. The masks stop sign extension of byte values. For
     * example, the bytes 02 01 10 00 give 0x00100102.
     */
    private int LEW(byte[] arr, int off)    
    {
        return arr[off+3]<<24&0xff000000 | arr[off+2]<<16&0xff0000 | 
                arr[off+1]<<8&0xff00 | arr[off]&0xFF;
    } // end of LEW



}
