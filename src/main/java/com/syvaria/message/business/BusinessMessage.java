/*
 * Holds one push message, as returned by JsonUtil.parseJson in BusinessReceiver.
 */
package com.syvaria.message.business;

public class BusinessMessage {
	public int msgId;
	public String desc;
	public String popContent;
	public boolean show;
	public String action;
	public String platform;
	/** 透传参数 */
	public String body;
}
