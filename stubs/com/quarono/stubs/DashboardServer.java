package com.quarono.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Stand-in for the dashboard server: a small working replacement on 127.0.0.1. Users, their
 * settings and goals, and their devices with uploaded activity are kept in a JSON data file
 * (stubs/dashboard.json holds the first ones). It serves the app's API:
 * POST /api/sessions (e-mail and password; a session cookie, or 401),
 * GET /api/devices/{serial} (the device with its user and goals, or 404) and
 * POST /api/devices/{serial}/activities (stores the records under the device).
 */
public class DashboardServer {
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final File file;
	private final JsonObject data;
	private final HttpServer server;

	/** Serves the data of the given file, which uploads are written back to, at a free port. */
	public DashboardServer(File file) throws IOException {
		this.file = file;
		data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/sessions", this::signin);
		server.createContext("/api/devices/", this::devices);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The records stored under the device, or null for an unknown serial. */
	public synchronized JsonArray activities(String serial) {
		JsonObject device = find("devices", "serial_number", serial);
		return device == null ? null : device.getAsJsonArray("activities");
	}

	private synchronized void signin(HttpExchange exchange) throws IOException {
		JsonObject credentials = read(exchange).getAsJsonObject();
		JsonObject user = find("users", "email", credentials.get("email").getAsString());
		if (user == null || !user.get("password").equals(credentials.get("password"))) {
			send(exchange, 401, error("Wrong e-mail or password"));
			return;
		}
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; HttpOnly");
		JsonObject reply = new JsonObject();
		reply.add("user_id", user.get("id"));
		send(exchange, 200, reply);
	}

	private synchronized void devices(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		JsonObject device = find("devices", "serial_number", path[3]);
		if (device == null) {
			send(exchange, 404, error("Unknown serial number " + path[3]));
		} else if (path.length == 5 && "activities".equals(path[4]) && "POST".equals(exchange.getRequestMethod())) {
			JsonArray records = read(exchange).getAsJsonArray();
			device.getAsJsonArray("activities").addAll(records);
			Files.write(file.toPath(), gson.toJson(data).getBytes(StandardCharsets.UTF_8));
			JsonObject reply = new JsonObject();
			reply.addProperty("stored", records.size());
			send(exchange, 200, reply);
		} else if (path.length == 4 && "GET".equals(exchange.getRequestMethod())) {
			JsonObject user = find("users", "id", device.get("user_id").getAsString());
			JsonObject reply = device.deepCopy();
			reply.remove("activities");
			JsonObject owner = new JsonObject();
			for (String key : new String[] {"email", "height", "use_24_hour_clock", "use_metric"}) {
				owner.add(key, user.get(key));
			}
			reply.add("user", owner);
			reply.add("goals", user.get("goals"));
			send(exchange, 200, reply);
		} else {
			send(exchange, 404, error("No such page"));
		}
	}

	private JsonObject find(String table, String key, String value) {
		for (JsonElement row : data.getAsJsonArray(table)) {
			if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
				return row.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonElement read(HttpExchange exchange) {
		return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
	}

	private JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}

	private void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
