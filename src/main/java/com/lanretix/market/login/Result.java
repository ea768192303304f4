/*
 * Value pair of a result code and a CocoaResult. Two instances are equal only when the codes match
 * and the CocoaResult is the same reference, and an instance of a subclass never equals a plain
 * Result.
 */
package com.lanretix.market.login;

import com.lanretix.market.xml.CocoaResult;

class Result {
	final int code;
	final CocoaResult cca;
	public Result(int code, CocoaResult cca) {
		this.code = code;
		this.cca = cca;
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Result checkObj = (Result) obj;
		if (code != checkObj.code) {
			return false;
		}
		if (cca != checkObj.cca) {
			return false;
		}
		return true;
	}
}
