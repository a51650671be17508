// Stand-in for Google Play services (Google Analytics): the real one needs Google's services app.
// Each builder gives its hit as a map of strings, for Tracker.send.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders that store a hit's fields under plain names such as hitType and category and return a
 * copy from build(); the Google Analytics library keys its maps by Measurement Protocol parameters
 * such as &t and &ec instead.
 */
public class HitBuilders {

	public abstract static class HitBuilder {

		private final Map<String, String> params = new LinkedHashMap<String, String>();

		protected HitBuilder(String hitType) {
			set("hitType", hitType);
		}

		protected void set(String name, String value) {
			params.put(name, value);
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(params);
		}

	}

	public static class ScreenViewBuilder extends HitBuilder {

		public ScreenViewBuilder() {
			super("screenview");
		}

	}

	public static class EventBuilder extends HitBuilder {

		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			set("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			set("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			set("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			set("value", Long.toString(value));
			return this;
		}

	}

	public static class ExceptionBuilder extends HitBuilder {

		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			set("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			set("fatal", Boolean.toString(fatal));
			return this;
		}

	}

	public static class TimingBuilder extends HitBuilder {

		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder setCategory(String category) {
			set("category", category);
			return this;
		}

		public TimingBuilder setVariable(String variable) {
			set("variable", variable);
			return this;
		}

		public TimingBuilder setLabel(String label) {
			set("label", label);
			return this;
		}

		public TimingBuilder setValue(long value) {
			set("value", Long.toString(value));
			return this;
		}

	}

}
