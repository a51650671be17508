/*
 * Collects hours-of-service report field definitions, grouped by regulation set name. Each add
 * call builds a field id from the numeric set id and the regulation id, then appends a [regulation
 * label, field id] pair to that set's list. Because the map is a TreeMap, set names iterate in
 * string order, while each set's pairs keep the order they were added. The constructor preloads
 * eleven regulation sets.
 */
package dorlaren.android.dlog.fragment.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DriverHOSReportFieldBuilder {
	
	// This contains the list of regulations for which the driver HOS report will show tomorrow's event data.
	private static final Set<String> REGS_TO_SHOW_TOMORROW = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] { "60", "70", "80", "120" })));
	
	/**
	 * String ordering puts every "CA ..." key before the "CAN ..." keys because a space sorts
	 * below "N", so "CA Passenger Non-school" comes first.
	 */
	private final Map<String,List<String[]>> headers = new TreeMap<String,List<String[]>>();
	
	public DriverHOSReportFieldBuilder() {
		// Each set id here is paired with exactly one set name, so set ids and map keys line up
		// one to one.
		add(1,"10","FMCSA Passenger 60 HOS","WrkShift 10 Hour");
		add(1,"15","FMCSA Passenger 60 HOS","WrkShift 15 Hour");
		add(1,"60","FMCSA Passenger 60 HOS","60 Hour");
		add(2,"10","FMCSA Passenger 70 HOS","WrkShift 10 Hour");
		add(2,"15","FMCSA Passenger 70 HOS","WrkShift 15 Hour");
		add(2,"70","FMCSA Passenger 70 HOS","70 Hour");
		add(3,"11","FMCSA Property 60 HOS","WrkShift 11 Hour");
		add(3,"14","FMCSA Property 60 HOS","WrkShift 14 Hour");
		add(3,"60","FMCSA Property 60 HOS","60 Hour");
		add(4,"11","FMCSA Property 70 HOS","WrkShift 11 Hour");
		add(4,"14","FMCSA Property 70 HOS","WrkShift 14 Hour");
		add(4,"70","FMCSA Property 70 HOS","70 Hour");
		add(5,"10","CA Passenger School","WrkShift 10 Hour");
		add(5,"16","CA Passenger School","WrkShift 16 Hour");
		add(5,"80","CA Passenger School","80 Hour");
		add(6,"10","CA Passenger Non-school","WrkShift 10 Hour");
		add(6,"15","CA Passenger Non-school","WrkShift 15 Hour");
		add(6,"80","CA Passenger Non-school","80 Hour");
		add(7,"12","CA Property","WrkShift 12 Hour");
		add(7,"16","CA Property","WrkShift 16 Hour");
		add(7,"80","CA Property","80 Hour");
		add(17,"13","CAN South Cycle 1","WrkShift 13 Hour");
		add(17,"14","CAN South Cycle 1","WrkShift 14 Hour");
		// Regulation ids need not be numeric; this one yields field id "17_16od".
		add(17,"16od","CAN South Cycle 1","WrkShift 16 hr since OD");
		add(17,"d13d","CAN South Cycle 1","Daily 13 hr");
		add(17,"d14od","CAN South Cycle 1","Daily 14 hr");
		add(17,"dod","CAN South Cycle 1","Daily Off-duty");
		add(17,"24in14","CAN South Cycle 1","24 hours off-duty in preceding 14 days");
		add(17,"70","CAN South Cycle 1","70 Hour");
		add(18,"13","CAN South Cycle 2","WrkShift 13 Hour");
		add(18,"14","CAN South Cycle 2","WrkShift 14 Hour");
		add(18,"16od","CAN South Cycle 2","WrkShift 16 hr since OD");
		add(18,"d13d","CAN South Cycle 2","Daily 13 hr");
		add(18,"d14od","CAN South Cycle 2","Daily 14 hr");
		add(18,"dod","CAN South Cycle 2","Daily Off-duty");
		add(18,"120","CAN South Cycle 2","120 Hour");
		add(18,"24in14","CAN South Cycle 2","24 hours off-duty in preceding 14 days");
		add(18,"70wo24","CAN South Cycle 2","70 hours on-duty without 24 consecutive hours off-duty");
		add(19,"15","CAN North Cycle 1","WrkShift 15 Hour");
		add(19,"18","CAN North Cycle 1","WrkShift 18 Hour");
		add(19,"20od","CAN North Cycle 1","WrkShift 20 hr since OD");
		add(19,"24in14","CAN North Cycle 1","24 hours off-duty in preceding 14 days");
		add(19,"80","CAN North Cycle 1","80 Hour");
		add(20,"15","CAN North Cycle 2","WrkShift 15 Hour");
		add(20,"18","CAN North Cycle 2","WrkShift 18 Hour");
		add(20,"20od","CAN North Cycle 2","WrkShift 20 hr since OD");
		add(20,"120","CAN North Cycle 2","120 Hour");
		add(20,"24in14","CAN North Cycle 2","24 hours off-duty in preceding 14 days");
		add(20,"80wo24","CAN North Cycle 2","80 hours on-duty without 24 consecutive hours off-duty");
	}
	
	/**
	 * Public, so more fields can be added after construction; nothing checks for duplicates, and a
	 * repeated call appends a second identical pair.
	 */
	public void add(final int regulationSetId, final String regulationId, final String regulationSetName, final String regulationName) {
		// Int concatenation gives ids such as "3_60", so regulation id "60" stays distinct across
		// sets 1 and 3.
		final String fieldId = regulationSetId + "_" + regulationId ;
		addHeader(regulationSetName, regulationName, fieldId);
	}
	
	private void addHeader(final String regulationSetName, final String regulationName, final String fieldId) {
		// A set's list is created on first use; a null set name makes the TreeMap lookup throw
		// NullPointerException.
		List<String[]> ids = headers.get(regulationSetName);
		if (ids == null) {
			ids = new ArrayList<String[]>();
			headers.put(regulationSetName, ids);
		}
		ids.add(new String[]{regulationName, fieldId});
	}
}
