/*
 * Pairs a remote method field with an int pc value, both null or zero until set through the
 * package-private setters.
 */
package com.jalralia.debugger.ms;

import com.ms.debug.IRemoteMethodField;

class LineMap {
    protected IRemoteMethodField field;
    protected int                   pc;

	public LineMap() {}

	IRemoteMethodField getMethod() {
		return field;
	}

	void setMethod(IRemoteMethodField field) {
		this.field = field;
	}

	int getPC() {
		return pc;
	}

	void setPC(int pc) {
		this.pc = pc;
	}
}
