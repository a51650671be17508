/*
 * A stand-in for the portal server that dlog talks to, used for runs and tests here: a small HTTP
 * server (the JDK's com.sun.net.httpserver) on a loopback port, answering the app's endpoints under
 * <base>/gwt-portal/, <base>/auth.dws, <base>/hint.ws, <base>/emailLog.dws and <base>/faxLog.dws.
 * Its companies, drivers, comments, assets, attachments and seed log entries come from one data
 * file, stubs/portal/portal.json relative to the working directory (the system property
 * dlog.portal.data names another). Seed times are a day offset from today and a time of day in
 * the company's zone; events added or removed through the app are kept in memory only.
 */
package portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class PortalServer {

	/** The app's models read dates in this pattern, as GMT wall-clock time. */
	private static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
	private static final String[] STATUS_NAMES = {"Off duty", "Sleeper berth", "Driving", "On duty"};
	private static final long CYCLE_MINUTES = 70 * 60;
	private static final String SESSION_COOKIE = "DLOGSESSION";

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	/** Each driver's events in time order, by driver ID; read and changed only in synchronized methods. */
	private final Map<Long, List<ObjectNode>> events = new HashMap<>();
	/** Signed-in drivers by token; the token is both the authkey and the session cookie. */
	private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();
	private final AtomicLong nextObjectId = new AtomicLong(800000);
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "portal");
		t.setDaemon(true);
		return t;
	});
	private HttpServer server;

	private PortalServer(Path dataFile) throws IOException {
		data = mapper.readTree(dataFile.toFile());
		for (JsonNode node : data.get("drivers")) {
			ObjectNode driver = (ObjectNode) node;
			for (JsonNode company : data.get("companies")) {
				if (company.get("id").asLong() == driver.get("companyId").asLong()) {
					driver.set("company", company);
				}
			}
			ZoneId zone = zone(driver);
			List<ObjectNode> list = new ArrayList<>();
			place(driver.path("events"), zone, "time", "eventTime").forEach(event -> list.add(completeEvent(driver, (ObjectNode) event)));
			list.sort(Comparator.comparing(e -> e.get("eventTime").asText()));
			events.put(driver.get("driverId").asLong(), list);
			driver.set("violations", place(driver.path("violations"), zone, "start", "startDate", "end", "endDate"));
			driver.set("resetTimes", place(driver.path("resetTimes"), zone, "time", "resetTime"));
			ArrayNode mileage = place(driver.path("mileage"), zone, "day", "workDate");
			mileage.forEach(entry -> ((ObjectNode) entry).put("driverId", driver.get("driverId").asLong())
					.put("cdl", driver.get("cdl").asText()).put("asset", assetName(driver, entry.get("assetId").asLong())));
			driver.set("mileage", mileage);
		}
	}

	/**
	 * Copies of the seeds with their day offset and times of day turned into dates: fields holds
	 * pairs of a seed's time field ("day" alone means midnight) and the date field it becomes.
	 * Seeds whose first time is still to come are left out.
	 */
	private ArrayNode place(JsonNode seeds, ZoneId zone, String... fields) {
		ArrayNode placed = mapper.createArrayNode();
		for (JsonNode seed : seeds) {
			ObjectNode copy = seed.deepCopy();
			LocalDate day = LocalDate.now(zone).plusDays(seed.get("day").asInt());
			for (int i = 0; i < fields.length; i += 2) {
				LocalTime time = fields[i].equals("day") ? LocalTime.MIDNIGHT : LocalTime.parse(seed.get(fields[i]).asText());
				copy.remove(fields[i]);
				copy.put(fields[i + 1], JSON_DATE.format(day.atTime(time).atZone(zone)));
			}
			copy.remove("day");
			if (!instant(copy, fields[1]).isAfter(Instant.now())) {
				placed.add(copy);
			}
		}
		return placed;
	}

	/** Starts a server on 127.0.0.1 at the given port, 0 for any free one. */
	public static PortalServer start(int port) throws IOException {
		PortalServer portal = new PortalServer(Path.of(System.getProperty("dlog.portal.data", "stubs/portal/portal.json")));
		portal.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		portal.server.createContext("/dlog", portal::handle);
		portal.server.setExecutor(portal.executor);
		portal.server.start();
		return portal;
	}

	/** The value for the system property dlog.portal, e.g. http://127.0.0.1:8093/dlog. */
	public String getBaseAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dlog";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
		System.out.println(portal.getBaseAddress());
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/dlog/", "");
			Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
			if (path.equals("auth.dws")) {
				signIn(exchange, query);
			} else if (path.equals("hint.ws")) {
				hint(exchange, query);
			} else if (path.equals("emailLog.dws")) {
				outbox(exchange, query, "address");
			} else if (path.equals("faxLog.dws")) {
				outbox(exchange, query, "number");
			} else if (path.startsWith("gwt-portal/driverLogPdf/")) {
				logPdf(exchange, query, path.split("/"));
			} else if (path.startsWith("gwt-portal/fileattachments/")) {
				attachment(exchange, query, path.substring("gwt-portal/fileattachments/".length()).replace("/", ""));
			} else if (path.startsWith("gwt-portal/")) {
				gwt(exchange, query, path.substring("gwt-portal/".length()));
			} else {
				send(exchange, 404, "text/plain", "no such endpoint");
			}
		} catch (NoSuchElementException e) {
			send(exchange, 404, "text/plain", "not found: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void signIn(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
		JsonNode driver = driver(param(query, "dot"), param(query, "pin"));
		if (driver == null || !driver.get("password").asText().equals(param(query, "pass"))) {
			send(exchange, 403, "text/plain", "invalid login");
			return;
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, driver);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
		sendJson(exchange, 200, mapper.createObjectNode().put("key", token).put("valid", true));
	}

	private void hint(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
		JsonNode driver = driver(param(query, "dot"), param(query, "pin"));
		sendJson(exchange, 200, mapper.createObjectNode().put("key", driver == null ? "" : driver.get("hint").asText()).put("valid", driver != null));
	}

	/** emailLog.dws and faxLog.dws: the log PDF goes to target/portal-outbox/ with the recipient in its name. */
	private void outbox(HttpExchange exchange, Map<String, List<String>> query, String recipientParam) throws IOException {
		JsonNode driver = session(param(query, "authkey"));
		String recipient = param(query, recipientParam);
		if (driver == null) {
			send(exchange, 403, "text/plain", "not signed in");
		} else if (recipient == null || recipient.isBlank()) {
			send(exchange, 400, "text/plain", "missing " + recipientParam);
		} else {
			LocalDate today = LocalDate.now(zone(driver));
			boolean violations = hasCapability(driver, "DLOG_Show_Violations");
			Path outbox = Files.createDirectories(Path.of("target", "portal-outbox"));
			Path file = outbox.resolve("log-" + driver.get("driverId").asText() + "-" + today + "-"
					+ recipient.replaceAll("[^A-Za-z0-9@._+-]", "_") + ".pdf");
			Files.write(file, logPdf(driver, today, driver.get("company").get("daysToShow").asInt(), violations));
			send(exchange, 200, "text/plain", "sent to " + recipient);
		}
	}

	/** driverLogPdf/{driverId}/{yyyy-MM-dd}?authkey&daysToShow[&hideViolations=Y]: the days up to that date. */
	private void logPdf(HttpExchange exchange, Map<String, List<String>> query, String[] path) throws IOException {
		JsonNode driver = session(param(query, "authkey"));
		if (driver == null || path.length < 4 || !driver.get("driverId").asText().equals(path[2])) {
			send(exchange, 403, "text/plain", "not signed in as driver " + (path.length > 2 ? path[2] : ""));
			return;
		}
		String days = param(query, "daysToShow");
		byte[] pdf = logPdf(driver, LocalDate.parse(path[3]), days == null ? driver.get("company").get("daysToShow").asInt() : Integer.parseInt(days),
				!"Y".equals(param(query, "hideViolations")));
		send(exchange, 200, "application/pdf", pdf);
	}

	private void attachment(HttpExchange exchange, Map<String, List<String>> query, String id) throws IOException {
		if (session(param(query, "authkey")) == null) {
			send(exchange, 403, "text/plain", "not signed in");
			return;
		}
		for (JsonNode attachment : data.get("attachments")) {
			if (attachment.get("id").asText().equals(id)) {
				List<String> lines = new ArrayList<>();
				attachment.get("lines").forEach(line -> lines.add(line.asText()));
				send(exchange, 200, "application/pdf", pdf(attachment.get("title").asText(), lines));
				return;
			}
		}
		throw new NoSuchElementException("attachment " + id);
	}

	/** gwt-portal endpoints: {"response": {"status", "message", "data"}}, status -401 when not signed in. */
	private void gwt(HttpExchange exchange, Map<String, List<String>> query, String name) throws IOException {
		String key = param(query, "authkey");
		JsonNode driver = session(key == null && name.equals("authenticate") ? cookie(exchange) : key);
		ObjectNode body = mapper.createObjectNode();
		ObjectNode response = body.putObject("response");
		if (driver == null) {
			response.put("status", -401).put("message", "not signed in");
		} else {
			try {
				response.put("status", 0).put("message", "null").set("data", answer(exchange, query, name, driver));
			} catch (IllegalArgumentException e) {
				response.put("status", -1).put("message", e.getMessage());
			}
		}
		sendJson(exchange, 200, body);
	}

	private JsonNode answer(HttpExchange exchange, Map<String, List<String>> query, String name, JsonNode driver) throws IOException {
		JsonNode company = driver.get("company");
		ZoneId zone = zone(driver);
		long driverId = driver.get("driverId").asLong();
		int regulationSet = driver.get("regulationSet").asInt();
		switch (name) {
			case "driverInfo":
				return mapper.createObjectNode().put("driverID", driverId).put("companyID", company.get("id").asLong());
			case "hasCapabilities": {
				ArrayNode answer = mapper.createArrayNode();
				for (String capability : query.getOrDefault("capabilities", List.of())) {
					answer.addObject().put("capability", capability).put("hasCapability", hasCapability(driver, capability));
				}
				return answer;
			}
			case "authenticate":
				return mapper.createObjectNode().put("name", driver.get("name").asText()).put("company", company.get("name").asText())
						.put("companyLocation", company.get("location").asText()).put("companyLocationID", company.get("id").asLong())
						.put("encryptedUserid", Base64.getEncoder().encodeToString(("contact:" + driver.get("contactId").asText()).getBytes(StandardCharsets.UTF_8)))
						.put("objectID", driver.get("contactId").asLong())
						.put("tzInfo", "{\"id\": \"" + zone.getId() + "\"}");
			case "driverLogComments":
				return data.get("comments");
			case "driverLogAssets":
				return company.get("assets");
			case "driverLogHeader":
				return mapper.createObjectNode().put("name", driver.get("name").asText()).put("driverId", driverId)
						.put("cdl", driver.get("cdl").asText()).put("showEdits", true).put("daysToShow", company.get("daysToShow").asInt())
						.put("cycle", 8).put("distanceUnits", "mi").put("locationId", company.get("id").asLong())
						.put("companyName", company.get("name").asText()).put("companyAddress", company.get("address").asText())
						.put("unapprovedEditCount", 0).put("defaultRegulationSet", regulationSet)
						.put("date", JSON_DATE.format(start(day(date(query, "date"), zone), zone)));
			case "getDriverStatus": {
				List<ObjectNode> list = events(driver);
				Instant now = Instant.now();
				LocalDate today = query.containsKey("date") ? day(date(query, "date"), zone) : LocalDate.now(zone);
				ObjectNode latest = eventBefore(list, now);
				return mapper.createObjectNode().put("status", latest == null ? 0 : latest.get("status").asInt())
						.put("mins", latest == null ? 0 : Duration.between(instant(latest, "eventTime"), now).toMinutes())
						.put("last7", onDuty(list, zone, today.minusDays(6), today))
						.put("last8", onDuty(list, zone, today.minusDays(7), today))
						.put("last14", onDuty(list, zone, today.minusDays(13), today));
			}
			case "driverLog":
				if (exchange.getRequestMethod().equals("POST")) {
					return operation(driver, mapper.readTree(exchange.getRequestBody()));
				}
				return within(events(driver), "eventTime", date(query, "startDate"), date(query, "endDate"));
			case "initialDriverState": {
				ObjectNode before = eventBefore(events(driver), date(query, "startDate"));
				return mapper.createObjectNode().put("state", before == null ? 0 : before.get("status").asInt())
						.put("edited", before != null && before.path("edited").asBoolean() ? "Y" : "N");
			}
			case "driverApprovedAllEdits": {
				boolean approved = true;
				for (JsonNode event : within(events(driver), "eventTime", date(query, "startDate"), date(query, "endDate"))) {
					approved &= !event.path("edited").asBoolean();
				}
				return mapper.createObjectNode().put("allEditsApproved", approved);
			}
			case "driverLogData": {
				Instant from = date(query, "startDate");
				List<ObjectNode> list = events(driver);
				ArrayNode violations = within(driver.get("violations"), "startDate", from, date(query, "endDate"));
				for (JsonNode violation : violations) {
					ObjectNode before = eventBefore(list, instant(violation, "startDate").plusSeconds(1));
					((ObjectNode) violation).put("driver", driver.get("name").asText()).put("driverid", driverId)
							.put("cdl", driver.get("cdl").asText()).put("pending", false)
							.put("status", before == null ? 0 : before.get("status").asInt());
				}
				LocalDate day = day(from, zone);
				long last7 = onDuty(list, zone, day.minusDays(6), day);
				long last8 = onDuty(list, zone, day.minusDays(7), day);
				ObjectNode answer = mapper.createObjectNode();
				answer.set("violations", violations);
				answer.putArray("remainingTime").addObject().put("id", regulationSet + "_70").put("name", "70 hours / 8 days")
						.put("usedTime", last8).put("remainingTime", Math.max(0, CYCLE_MINUTES - last8))
						.put("remainingTimeTomorrow", Math.max(0, CYCLE_MINUTES - last7)).putArray("regulationSets").add(regulationSet);
				answer.set("resetTimes", within(driver.get("resetTimes"), "resetTime", from, date(query, "endDate")));
				return answer;
			}
			case "mileage": {
				LocalDate day = day(date(query, "workDate"), zone);
				return within(driver.get("mileage"), "workDate", start(day, zone), start(day.plusDays(1), zone));
			}
			case "driverLogSummary": {
				List<ObjectNode> list = events(driver);
				ArrayNode answer = mapper.createArrayNode();
				LocalDate first = day(date(query, "startDate"), zone);
				for (LocalDate day = day(date(query, "endDate"), zone); !day.isBefore(first); day = day.minusDays(1)) {
					long last7 = onDuty(list, zone, day.minusDays(6), day);
					long last8 = onDuty(list, zone, day.minusDays(7), day);
					ObjectNode entry = answer.addObject().put("rawDate", start(day, zone).toEpochMilli())
							.put("workedToday", onDuty(list, zone, day, day)).put("last7", last7).put("last8", last8);
					entry.putArray("regulationSets").add(regulationSet);
					entry.put(regulationSet + "_70_used", last8).put(regulationSet + "_70_remaining", Math.max(0, CYCLE_MINUTES - last8))
							.put(regulationSet + "_70_tomorrow", Math.max(0, CYCLE_MINUTES - last7));
				}
				return answer;
			}
			default:
				throw new NoSuchElementException(name);
		}
	}

	/** A DriverEventOperationRequest POSTed to driverLog: "add" stores data as a new event, "remove" deletes data.objectid. */
	private synchronized JsonNode operation(JsonNode driver, JsonNode request) {
		JsonNode data = request.path("data");
		String type = request.path("operationType").asText();
		List<ObjectNode> list = events.get(driver.get("driverId").asLong());
		if (type.equals("add")) {
			if (!data.hasNonNull("eventTime") || !data.hasNonNull("status")) {
				throw new IllegalArgumentException("an event needs eventTime and status");
			}
			ObjectNode event = data.deepCopy();
			event.remove(List.of("objectid", "eventDate", "new", "deviceEvent", "driving", "selected"));
			event.put("createdBy", driver.get("contactId").asLong());
			list.add(completeEvent(driver, event));
			list.sort(Comparator.comparing(e -> e.get("eventTime").asText()));
			return event;
		}
		if (type.equals("remove")) {
			for (ObjectNode event : list) {
				if (event.get("objectid").asLong() == data.path("objectid").asLong(-1)) {
					list.remove(event);
					return event;
				}
			}
			throw new IllegalArgumentException("no event " + data.path("objectid").asText());
		}
		throw new IllegalArgumentException("unsupported operation " + type);
	}

	/** Fills the fields the portal owns (objectid, driver, company) and the defaults a seed may override. */
	private ObjectNode completeEvent(JsonNode driver, ObjectNode event) {
		JsonNode company = driver.get("company");
		event.putIfAbsent("objectid", event.numberNode(nextObjectId.incrementAndGet()));
		event.put("driverId", driver.get("driverId").asLong()).put("licenseNumber", driver.get("cdl").asText())
				.put("companyLocationId", company.get("id").asLong()).put("companyName", company.get("name").asText())
				.put("companyAddress", company.get("address").asText());
		event.putIfAbsent("regulationSet", driver.get("regulationSet"));
		event.putIfAbsent("originalStatus", event.get("status"));
		event.putIfAbsent("createdBy", driver.get("contactId"));
		if (event.has("assetId") && !event.has("assetName")) {
			event.put("assetName", assetName(driver, event.get("assetId").asLong()));
		}
		return event;
	}

	// ---- Hours from the events

	/** A copy of the driver's events, in time order. */
	private synchronized List<ObjectNode> events(JsonNode driver) {
		return new ArrayList<>(events.get(driver.get("driverId").asLong()));
	}

	/** The last event strictly before the given time: the status in force then. */
	private static ObjectNode eventBefore(List<ObjectNode> list, Instant time) {
		ObjectNode found = null;
		for (ObjectNode event : list) {
			if (instant(event, "eventTime").isBefore(time)) {
				found = event;
			}
		}
		return found;
	}

	/** Driving plus on-duty minutes from the start of firstDay to the end of lastDay, or to now if earlier. */
	private static long onDuty(List<ObjectNode> list, ZoneId zone, LocalDate firstDay, LocalDate lastDay) {
		Instant from = start(firstDay, zone);
		Instant to = start(lastDay.plusDays(1), zone);
		if (to.isAfter(Instant.now())) {
			to = Instant.now();
		}
		ObjectNode before = eventBefore(list, from);
		int status = before == null ? 0 : before.get("status").asInt();
		Instant since = from;
		long seconds = 0;
		for (ObjectNode event : list) {
			Instant time = instant(event, "eventTime");
			if (!time.isBefore(from) && time.isBefore(to)) {
				seconds += (status == 2 || status == 3) ? Duration.between(since, time).getSeconds() : 0;
				status = event.get("status").asInt();
				since = time;
			}
		}
		if (since.isBefore(to) && (status == 2 || status == 3)) {
			seconds += Duration.between(since, to).getSeconds();
		}
		return seconds / 60;
	}

	// ---- PDFs

	private byte[] logPdf(JsonNode driver, LocalDate lastDay, int days, boolean withViolations) throws IOException {
		ZoneId zone = zone(driver);
		JsonNode company = driver.get("company");
		List<ObjectNode> list = events(driver);
		DateTimeFormatter hours = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
		List<String> lines = new ArrayList<>();
		lines.add("Driver: " + driver.get("name").asText() + "   Driver ID: " + driver.get("driverId").asText()
				+ "   CDL: " + driver.get("cdl").asText() + "   DOT: " + driver.get("dot").asText());
		lines.add("Company: " + company.get("name").asText() + " - " + company.get("location").asText() + "   Time zone: " + zone.getId());
		for (LocalDate day = lastDay.minusDays(days - 1); !day.isAfter(lastDay); day = day.plusDays(1)) {
			Instant from = start(day, zone);
			Instant to = start(day.plusDays(1), zone);
			ObjectNode before = eventBefore(list, from);
			long worked = onDuty(list, zone, day, day);
			lines.add("");
			lines.add(day + "   starts " + STATUS_NAMES[before == null ? 0 : before.get("status").asInt()]
					+ "   on duty " + (worked / 60) + "h " + (worked % 60) + "m");
			for (JsonNode event : within(list, "eventTime", from, to)) {
				lines.add("    " + hours.format(instant(event, "eventTime")) + "  " + STATUS_NAMES[event.get("status").asInt()]
						+ "  " + event.path("location").asText("") + "  " + event.path("assetName").asText(""));
			}
			if (withViolations) {
				for (JsonNode violation : within(driver.get("violations"), "startDate", from, to)) {
					lines.add("    VIOLATION " + hours.format(instant(violation, "startDate")) + "-"
							+ hours.format(instant(violation, "endDate")) + "  " + violation.get("name").asText());
				}
			}
		}
		return pdf("Driver log " + lastDay.minusDays(days - 1) + " to " + lastDay, lines);
	}

	/** A letter-size PDF in Helvetica: the title, then one line of text per entry, pages as needed. */
	private static byte[] pdf(String title, List<String> lines) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			List<String> all = new ArrayList<>(lines);
			all.add(0, title);
			PDPageContentStream content = null;
			float y = 0;
			for (int i = 0; i < all.size(); i++) {
				if (content == null || y < 50) {
					if (content != null) {
						content.endText();
						content.close();
					}
					PDPage page = new PDPage(PDRectangle.LETTER);
					document.addPage(page);
					content = new PDPageContentStream(document, page);
					content.beginText();
					content.newLineAtOffset(50, 740);
					y = 740;
				}
				content.setFont(font, i == 0 ? 14 : 10);
				content.showText(all.get(i).replaceAll("[^\\x20-\\x7E]", "?"));
				content.newLineAtOffset(0, -14);
				y -= 14;
			}
			content.endText();
			content.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	// ---- Helpers

	private JsonNode driver(String dot, String driverId) {
		for (JsonNode driver : data.get("drivers")) {
			if (driver.get("dot").asText().equals(dot) && driver.get("driverId").asText().equals(driverId)) {
				return driver;
			}
		}
		return null;
	}

	private JsonNode session(String token) {
		return token == null ? null : sessions.get(token);
	}

	private static String cookie(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : header.split(";")) {
				String[] parts = pair.trim().split("=", 2);
				if (parts.length == 2 && parts[0].equals(SESSION_COOKIE)) {
					return parts[1];
				}
			}
		}
		return null;
	}

	private static boolean hasCapability(JsonNode driver, String capability) {
		for (JsonNode granted : driver.get("capabilities")) {
			if (granted.asText().equals(capability)) {
				return true;
			}
		}
		return false;
	}

	private static String assetName(JsonNode driver, long assetId) {
		for (JsonNode asset : driver.get("company").get("assets")) {
			if (asset.get("objectid").asLong() == assetId) {
				return asset.get("name").asText();
			}
		}
		return null;
	}

	private static ZoneId zone(JsonNode driver) {
		return ZoneId.of(driver.get("company").get("timeZone").asText());
	}

	private static Instant start(LocalDate day, ZoneId zone) {
		return day.atStartOfDay(zone).toInstant();
	}

	private static LocalDate day(Instant time, ZoneId zone) {
		return time.atZone(zone).toLocalDate();
	}

	private static Instant instant(JsonNode node, String field) {
		return LocalDateTime.parse(node.get(field).asText()).toInstant(ZoneOffset.UTC);
	}

	/** A request date, sent by the app as GMT yyyy-MM-dd'T'HH:mm:ss.SSS. */
	private static Instant date(Map<String, List<String>> query, String name) {
		String value = param(query, name);
		if (value == null) {
			throw new IllegalArgumentException("missing " + name);
		}
		return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
	}

	/** Copies of the items whose date field lies in [from, to). */
	private ArrayNode within(Iterable<? extends JsonNode> items, String field, Instant from, Instant to) {
		ArrayNode found = mapper.createArrayNode();
		for (JsonNode item : items) {
			Instant time = instant(item, field);
			if (!time.isBefore(from) && time.isBefore(to)) {
				found.add(item.deepCopy());
			}
		}
		return found;
	}

	private static Map<String, List<String>> query(String rawQuery) {
		Map<String, List<String>> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
						.add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static String param(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values == null ? null : values.get(0);
	}

	private void sendJson(HttpExchange exchange, int code, JsonNode body) throws IOException {
		send(exchange, code, "application/json", mapper.writeValueAsBytes(body));
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
