/*
 * Mobile carriers with codes 1 to 3, the same codes MobileNumberUtils.getType returns. getLBSType
 * returns null for any other code.
 */
package com.lorleno.core.utils.plain;

public enum MobileNumberType {
	CMCC(1),
	Unicom(2),
	Telecom(3);
	private int code; 
	private MobileNumberType(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
	public static MobileNumberType getLBSType(int code){
		for(MobileNumberType type:values()){
			if(type.getCode()==code) return type;
		}
		return null;
	}
}
