package dorlaren.android.dlog.backend.model.portal.capability;

/**
 * These are capabilities that are loaded on the Android device. The
 * enumeration value MUST match the value returned by the server API
 */

public enum Capability {

	HR_VIEW_LOG_BOOK("HR_ViewLogBook"),
	HR_EDIT_LOG_BOOK("HR_EditLogBook"),
	HR_RESTRICTED_EDIT_LOG_BOOK("HR_RestrictedEditLogBook"),
	DLOG_CAN_EMAIL("DLOG_Can_Email"),
	DLOG_CAN_FAX("DLOG_Can_Fax"),
	DLOG_SHOW_VIOLATIONS("DLOG_Show_Violations"),
	DLOG_CAN_REDUCE_DRIVING_TIME("DLOG_Can_Reduce_Driving_Time"),
	DLOG_INCLUDE_ALL_DRIVING_STATUS_BUTTONS("DLOG_Test_Status");

	/**
	 * Server-side name that hasCapability matches exactly, so spelling and case must equal the API
	 * value.
	 */
	private String value;

	Capability(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
