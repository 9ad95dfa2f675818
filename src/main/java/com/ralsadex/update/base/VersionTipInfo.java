/*
 * Holds the three tip texts used in version prompts.
 */
package com.ralsadex.update.base;

public class VersionTipInfo {
	public String update_notification_tips;
	public String update_no_need;
	public String update_ask_tip;
}
