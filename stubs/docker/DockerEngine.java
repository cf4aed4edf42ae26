// Stands in for the Docker engine: answers, on localhost:2376 under /v1.16, only the remote API calls that test_grid makes.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with: java stubs/docker/DockerEngine.java [image ...]
 * Keeps containers and present images in memory; the images named on the command line are present from the start.
 */
public class DockerEngine {

	private static class Container {
		String _id = UUID.randomUUID().toString().replace("-", "");
		String _name;
		String _image;
		boolean _running;
		StringBuilder _log = new StringBuilder();
	}

	private static final Map<String, Container> _containers = new LinkedHashMap<String, Container>();
	private static final Set<String> _images = new HashSet<String>();

	public static void main(String[] args) throws IOException {
		_images.addAll(Arrays.asList(args));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 2376), 0);
		server.createContext("/v1.16/", DockerEngine::handle);
		server.start();
		System.out.println("Docker engine stand-in listening on http://localhost:2376 with images: " + _images);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring("/v1.16/".length()).split("/");
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String route = method + " " + String.join("/", path);
		Container container = null;
		if (path[0].equals("containers") && path.length > 1 && !path[1].equals("json") && !path[1].equals("create")) {
			route = method + " containers/{id}" + (path.length > 2 ? "/" + path[2] : "");
			container = _containers.get(path[1]);
			if (container == null) {
				send(exchange, 404, "No such container: " + path[1]);
				return;
			}
		}
		switch (route) {
			// Only records the image name; unlike Docker, nothing is downloaded, and the two
			// status lines are fixed text.
			case "POST images/create":
				String pulled = query.getOrDefault("fromImage", "");
				if (!pulled.contains(":")) {
					pulled += ":" + query.getOrDefault("tag", "latest");
				}
				_images.add(pulled);
				send(exchange, 200, "{\"status\":\"Pulling " + pulled + "\"}\n{\"status\":\"Downloaded " + pulled + "\"}\n");
				break;
			// Lists every container whatever the query says; Docker lists only running containers
			// unless all=1 is given.
			case "GET containers/json":
				StringJoiner list = new StringJoiner(",", "[", "]");
				for (Container each : _containers.values()) {
					list.add("{\"Id\":\"" + each._id + "\",\"Names\":[\"/" + each._name + "\"],\"Image\":\"" + each._image
							+ "\",\"Status\":\"" + (each._running ? "Up" : "Exited") + "\"}");
				}
				send(exchange, 200, list.toString());
				break;
			case "POST containers/create":
				String image = find("\"Image\"\\s*:\\s*\"([^\"]*)\"", body);
				String name = query.get("name");
				if (!_images.contains(image)) {
					send(exchange, 404, "No such image: " + image);
				} else if (name != null && byName(name) != null) {
					send(exchange, 409, "Conflict. The name \"" + name + "\" is already in use.");
				} else {
					Container created = new Container();
					// An unnamed container takes the first 12 characters of its id here, whereas
					// Docker generates a random adjective_surname name.
					created._name = name != null ? name : created._id.substring(0, 12);
					created._image = image;
					_containers.put(created._id, created);
					send(exchange, 201, "{\"Id\":\"" + created._id + "\"}");
				}
				break;
			case "GET containers/{id}/json":
				send(exchange, 200, "{\"Id\":\"" + container._id + "\",\"Name\":\"/" + container._name
						+ "\",\"State\":{\"Running\":" + container._running + "}}");
				break;
			case "GET containers/{id}/logs":
				send(exchange, 200, container._log.toString());
				break;
			case "POST containers/{id}/start":
				if (container._running) {
					send(exchange, 304, "");
					return;
				}
				String links = find("\"Links\"\\s*:\\s*\\[([^\\]]*)\\]", body);
				Matcher link = Pattern.compile("\"/?([^\":]+):[^\"]*\"").matcher(links == null ? "" : links);
				while (link.find()) {
					Container linked = byName(link.group(1));
					if (linked == null || !linked._running) {
						send(exchange, 500, "Cannot link to a non running container: /" + link.group(1));
						return;
					}
				}
				container._running = true;
				container._log.append("Started " + container._image + " as " + container._name + "\n");
				send(exchange, 204, "");
				break;
			case "POST containers/{id}/stop":
				if (!container._running) {
					send(exchange, 304, "");
					return;
				}
				container._running = false;
				container._log.append("Stopped " + container._name + "\n");
				send(exchange, 204, "");
				break;
			case "DELETE containers/{id}":
				if (container._running) {
					send(exchange, 409, "You cannot remove a running container. Stop the container before removing.");
					return;
				}
				_containers.remove(container._id);
				send(exchange, 204, "");
				break;
			default:
				send(exchange, 404, "page not found");
		}
	}

	private static Container byName(String name) {
		for (Container each : _containers.values()) {
			if (each._name.equals(name)) {
				return each;
			}
		}
		return null;
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[")
				? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
