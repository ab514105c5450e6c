/*
 * CallInfo for FreeCall entries: both constructors force callType to FreeCall and read to true,
 * and each carries a cbNumbers string.
 */
package com.syvaria.contact.biz.model;

public class FreeCallInfo extends CallInfo {
	/** 普世专线号码 集合
	 *  支持固话或手机 */
	public String cbNumbers;
	
	public FreeCallInfo() {
		// 类型 设定为 普世专线通话记录
		super.callType = CallType.FreeCall;
		this.cbNumbers = null;
		// 已读
		super.read = true;
	}
	
	public FreeCallInfo(FreeCallInfo src) {
		super(src);
		
		super.callType = CallType.FreeCall;
		// 已读
        super.read = true;
		this.cbNumbers = src.cbNumbers;		
	}
}
