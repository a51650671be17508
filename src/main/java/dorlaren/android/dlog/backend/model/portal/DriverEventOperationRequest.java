/*
 * Holds two driver events, the new data and the old values, on top of whatever DSOperationRequest
 * carries; the accessors only get and set these references.
 */
package dorlaren.android.dlog.backend.model.portal;

import dorlaren.android.dlog.backend.model.DriverEvent;

public class DriverEventOperationRequest extends DSOperationRequest {

	private DriverEvent data;
	private DriverEvent oldValues;

	public DriverEvent getData() {
		return data;
	}

	public void setData(DriverEvent data) {
		this.data = data;
	}

	public DriverEvent getOldValues() {
		return oldValues;
	}

	public void setOldValues(DriverEvent oldValues) {
		this.oldValues = oldValues;
	}

}
