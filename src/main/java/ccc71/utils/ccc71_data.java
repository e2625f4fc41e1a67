/*
 * Holds one package-visible string constant, UTILS_TAG, and nothing else.
 */
package ccc71.utils;

public class ccc71_data {
	static final String UTILS_TAG = "ccc71_utils";

}
