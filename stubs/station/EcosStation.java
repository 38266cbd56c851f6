/*
 * EcosStation: a plain stand-in of the ESU ECoS command station. The station is a device and is
 * not rebuilt here: this small program only answers the commands RTDrive sends, so that the
 * app's own code can run against it, by hand or in-process from the tests. It keeps the state
 * of a layout file, changes it on set, reads it back on get and queryObjects, and sends events
 * to every connection that holds a view of a changed object. The loco pictures are served over
 * HTTP.
 *
 * Run: java stubs/station/EcosStation.java stubs/station/layout.txt [port=15471 [httpPort=80]]
 *
 * Protocol: commands arrive with no terminator, maybe glued together; each ends at the ')' that
 * closes its first '(' (brackets and quoted strings inside are skipped). Each gets one reply,
 * "<REPLY " + the command as received + ">", one line "<id> <attr>[<value>]" per value, and
 * "<END 0 (OK)>", or "<END n (text)>" with n not 0 when refused; stray text between commands
 * (such as a '>' after one) is refused as a command of its own. Loco sets need control
 * (request(id, control[, force])) on the same connection.
 *
 * Layout file: lines written like the station's own reply lines, "<id> <attr>[<value>] ...".
 * Blank lines and lines starting with # are skipped; several lines may describe one object.
 * Values are kept as written (names keep their quotes: name["BR 01"]) and are what get and
 * queryObjects answer. The id tells what an object is:
 *   1            the base object: status[GO|STOP] applicationversion[4.2.10] railcom[1]
 *   1000-19999   locos (listed by object 10): name addr protocol speedindicator
 *                locodesc[<loco type>,IMAGE_TYPE_USER|IMAGE_TYPE_INT,<image number>], and
 *                optionally dir[0|1] and speed[0..127]; function[n,icon] or
 *                function[n,icon,moment] per function (all start off; of the 32 slots F0..F31,
 *                those not named have icon 0 and do not exist for funcexists); picture[file] names a
 *                picture file beside the layout, served for the image type and number of the
 *                locodesc. Speed steps follow the protocol: DCC14 MM14 MMFKT LGB14 have 14,
 *                MM27 27, DCC28 MM28 28, SX32 31, others (DCC128, MFX) 126.
 *   20000-29999  accessories (listed by object 11): name1 name2 name3 symbol state
 *   30000-       station routes (listed by object 11 too): name1 name2 name3, optionally
 *                symbol, and member[id,state] per member. A route's state is not stored: it is
 *                1 while every member is in its route state, else 0.
 *   5            the decoder on the programming track: cv[n,value] per CV it has
 *   7            programming on the main: addr[A] followed by cv[n,value] for the decoder at
 *                address A, one line per address
 *
 * HTTP (the app's GetImageDataServices): GET /getimage?lang=..&id=<number>&p3=..&type=<user|system>
 * answers a small page whose first <img src="images/<file>"> names the picture of that image
 * type and number; GET /images/<file> answers the picture's bytes; anything else is 404.
 */
package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class EcosStation {
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final String OK = "0 (OK)";
	private static final int FUNCTION_SLOTS = 32;   // every loco has F0..F31; unnamed ones have icon 0

	/** One object of the station: its plain attributes and, for locos, routes and decoders, the rest. */
	private static class StationObject {
		final int id;
		final Map<String, String> attributes = new LinkedHashMap<>();
		final TreeMap<Integer, int[]> functions = new TreeMap<>();   // number -> {icon, moment, state}
		final Map<Integer, Integer> members = new LinkedHashMap<>(); // member id -> its state in the route
		final Map<Integer, Integer> cvs = new TreeMap<>();           // the programming track's decoder
		int speed, speedstep;
		StationObject(int id) { this.id = id; }
	}

	/** A command the station refuses: the END code and text of its reply. */
	private static class Refused extends Exception {
		Refused(int code, String text) { super(code + " (" + text + ")"); }
	}

	private final Path folder;
	private final TreeMap<Integer, StationObject> objects = new TreeMap<>();
	private final Map<Integer, Map<Integer, Integer>> pomDecoders = new HashMap<>(); // address -> cv -> value
	private final Map<Integer, Link> control = new HashMap<>();                      // loco id -> holder
	private final List<String> received = new ArrayList<>();
	private final List<Link> links = new CopyOnWriteArrayList<>();
	private ServerSocket server, pictureServer;

	public EcosStation(Path layout) throws IOException {
		folder = layout.toAbsolutePath().getParent();
		for (int id : new int[] {1, 5, 7, 10, 11}) objects.put(id, new StationObject(id));
		int address = -1;
		for (String line : Files.readAllLines(layout, UTF8)) {
			List<String> words = split(line, ' ');
			if (words.isEmpty() || words.get(0).startsWith("#")) continue;
			StationObject o = objects.computeIfAbsent(Integer.parseInt(words.get(0)), StationObject::new);
			for (String word : words.subList(1, words.size())) {
				String name = name(word), value = value(word);
				String[] f = value == null ? new String[0] : value.split(",");
				if (name.equals("function")) o.functions.put(Integer.parseInt(f[0].trim()),
						new int[] {Integer.parseInt(f[1].trim()), f.length > 2 && f[2].contains("moment") ? 1 : 0, 0});
				else if (name.equals("member")) o.members.put(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()));
				else if (name.equals("addr") && o.id == 7) address = Integer.parseInt(value);
				else if (name.equals("cv")) (o.id == 7 ? pomDecoders.computeIfAbsent(address, a -> new TreeMap<>()) : o.cvs)
						.put(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()));
				else o.attributes.put(name, value);
			}
		}
		for (StationObject o : objects.values()) {
			if (isLoco(o.id)) {
				o.speed = Integer.parseInt(o.attributes.getOrDefault("speed", "0"));
				o.attributes.remove("speed");
				o.speedstep = (o.speed * steps(o) + 126) / 127;
				o.attributes.putIfAbsent("dir", "0");
			}
			if (o.id >= 20000 && o.id < 30000) o.attributes.putIfAbsent("state", "0");
			if (o.id >= 30000) o.attributes.remove("state");
		}
	}

	/** Listens on all interfaces; 0 takes a free port. */
	public void start(int port, int httpPort) throws IOException {
		server = listen(port);
		pictureServer = listen(httpPort);
		serve(server, socket -> {
			Link link = new Link(socket);
			links.add(link);
			link.start();
		});
		serve(pictureServer, this::answerHttp);
	}

	public int port() { return server.getLocalPort(); }

	public int httpPort() { return pictureServer.getLocalPort(); }

	/** Every command received so far, in arrival order, as split from the stream. */
	public synchronized List<String> commands() { return new ArrayList<>(received); }

	public void stop() {
		for (ServerSocket listener : new ServerSocket[] {server, pictureServer}) {
			try { if (listener != null) listener.close(); } catch (IOException ignored) { }
		}
		for (Link link : links) drop(link);
	}

	public static void main(String[] args) throws Exception {
		EcosStation station = new EcosStation(Paths.get(args[0]));
		station.start(args.length > 1 ? Integer.parseInt(args[1]) : 15471, args.length > 2 ? Integer.parseInt(args[2]) : 80);
		System.out.println("ECoS stand-in: protocol on port " + station.port() + ", pictures on port " + station.httpPort());
		Thread.currentThread().join();
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(port));
		return listener;
	}

	private static void serve(ServerSocket listener, Consumer<Socket> handler) {
		Thread thread = new Thread(() -> {
			try {
				while (true) handler.accept(listener.accept());
			} catch (IOException closed) {
				// stop() closed the listener
			}
		}, "EcosStation " + listener.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	/** One client connection: it reads commands and holds the views its commands asked for. */
	private class Link extends Thread {
		final Socket socket;
		final Set<Integer> views = new HashSet<>();

		Link(Socket socket) { this.socket = socket; setDaemon(true); }

		@Override
		public void run() {
			StringBuilder pending = new StringBuilder();
			char[] buffer = new char[4096];
			try (Reader in = new InputStreamReader(socket.getInputStream(), UTF8)) {
				for (int n; (n = in.read(buffer)) > 0; ) {
					pending.append(buffer, 0, n);
					for (String command; (command = nextCommand(pending)) != null; ) handle(this, command);
				}
			} catch (IOException closed) {
				// the client or stop() closed the connection
			} finally {
				drop(this);
			}
		}

		/** One write per reply or event. */
		void send(String text) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(text.getBytes(UTF8));
				out.flush();
			} catch (IOException gone) {
				// the reader side drops the connection
			}
		}
	}

	private synchronized void drop(Link link) {
		links.remove(link);
		control.values().removeIf(holder -> holder == link);
		try { link.socket.close(); } catch (IOException ignored) { }
	}

	/**
	 * Takes the next whole command off the front of the stream: from its first letter to the ')'
	 * closing its first '('. Stray text before a command name (such as a '>') comes out on its own.
	 */
	private static String nextCommand(StringBuilder pending) {
		while (pending.length() > 0 && Character.isWhitespace(pending.charAt(0))) pending.deleteCharAt(0);
		int i = 0;
		while (i < pending.length() && !Character.isLetter(pending.charAt(i))) i++;
		if (i > 0) {
			if (i == pending.length()) return null;
			String stray = pending.substring(0, i).trim();
			pending.delete(0, i);
			return stray;
		}
		int depth = 0;
		boolean quoted = false;
		for (; i < pending.length(); i++) {
			char c = pending.charAt(i);
			if (c == '"') quoted = !quoted;
			else if (quoted) continue;
			else if (c == '(' || c == '[') depth++;
			else if (c == ']' && depth > 1) depth--;
			else if (c == ')' && --depth == 0) {
				String command = pending.substring(0, i + 1);
				pending.delete(0, i + 1);
				return command;
			}
		}
		return null;
	}

	/** Answers one command, then sends the events of what it changed. */
	private synchronized void handle(Link link, String text) {
		received.add(text);
		StringBuilder body = new StringBuilder();
		Map<Integer, StringBuilder> changes = new LinkedHashMap<>();
		String end;
		try {
			int open = text.indexOf('(');
			if (open < 0 || !text.endsWith(")")) throw new Refused(10, "unknown command");
			List<String> arguments = split(text.substring(open + 1, text.length() - 1), ',');
			StationObject o = arguments.isEmpty() ? null : objects.get(number(arguments.get(0)));
			if (o == null) throw new Refused(15, "unknown object");
			List<String> options = arguments.subList(1, arguments.size());
			switch (text.substring(0, open).trim()) {
				case "get": end = get(o, options, body); break;
				case "queryObjects": end = query(o, options, body); break;
				case "request": end = request(link, o, options); break;
				case "release": end = release(link, o, options); break;
				case "set": end = set(link, o, options, changes); break;
				default: throw new Refused(10, "unknown command");
			}
		} catch (Refused refused) {
			body.setLength(0);
			end = refused.getMessage();
		} catch (RuntimeException malformed) {
			body.setLength(0);
			end = "11 (bad syntax)";
		}
		link.send("<REPLY " + text + ">\n" + body + "<END " + end + ">\n");
		for (Map.Entry<Integer, StringBuilder> change : changes.entrySet()) {
			for (Link viewer : links) {
				if (viewer.views.contains(change.getKey())) {
					viewer.send("<EVENT " + change.getKey() + ">\n" + change.getValue() + "<END 0 (OK)>\n");
				}
			}
		}
	}

	private String get(StationObject o, List<String> options, StringBuilder body) throws Refused {
		for (String option : options) {
			List<String> values = values(o, name(option));
			if (values == null) throw new Refused(11, "unknown option " + name(option));
			for (String value : values) line(body, o.id, name(option), value);
		}
		return OK;
	}

	/** Objects 10 and 11 list their locos or accessories and routes, one line each; a route lists its members. */
	private String query(StationObject o, List<String> options, StringBuilder body) throws Refused {
		if (o.id >= 30000) {
			for (Map.Entry<Integer, Integer> member : o.members.entrySet()) {
				StationObject m = objects.get(member.getKey());
				row(body, member.getKey(), options,
						a -> a.equals("state") ? List.of(String.valueOf(member.getValue())) : m == null ? null : values(m, a));
			}
		} else if (o.id == 10 || o.id == 11) {
			for (StationObject item : objects.values()) {
				if (o.id == 10 ? isLoco(item.id) : item.id >= 20000) row(body, item.id, options, a -> values(item, a));
			}
		} else {
			throw new Refused(11, "not a list");
		}
		return OK;
	}

	private static void row(StringBuilder body, int id, List<String> options, Function<String, List<String>> values) {
		body.append(id);
		for (String option : options) {
			List<String> value = values.apply(name(option));
			if (value != null) body.append(' ').append(name(option)).append('[').append(value.get(0)).append(']');
		}
		body.append('\n');
	}

	/** The value(s) of one attribute, one per body line; null when the object has no such attribute. */
	private List<String> values(StationObject o, String attribute) {
		if (isLoco(o.id)) {
			switch (attribute) {
				case "speed": return List.of(String.valueOf(o.speed));
				case "speedstep": return List.of(String.valueOf(o.speedstep));
				case "func": case "funcicon": case "funcdesc": case "funcexists":
					List<String> values = new ArrayList<>();
					for (int n = 0; n < FUNCTION_SLOTS; n++) {
						int[] f = o.functions.get(n);
						if (attribute.equals("funcexists")) values.add(n + "," + (f == null ? -1 : 1));
						else if (f == null) values.add(n + ",0");
						else if (attribute.equals("func")) values.add(n + "," + f[2]);
						else values.add(n + "," + f[0] + (f[1] == 1 ? ",moment" : ""));
					}
					return values;
				default:
			}
		}
		if (o.id >= 20000 && attribute.equals("type")) return List.of(o.id >= 30000 ? "ROUTE" : "ACCESSORY");
		if (o.id >= 30000 && attribute.equals("state")) return List.of(String.valueOf(routeState(o)));
		String value = o.attributes.get(attribute);
		return value == null ? null : List.of(value);
	}

	private String request(Link link, StationObject o, List<String> options) throws Refused {
		Set<String> names = new HashSet<>();
		for (String option : options) names.add(name(option));
		if (names.equals(Set.of("view"))) return link.views.add(o.id) ? OK : "0 (OK, but no view changed)";
		if (isLoco(o.id) && (names.equals(Set.of("control")) || names.equals(Set.of("control", "force")))) {
			Link holder = control.get(o.id);
			if (holder != null && holder != link && !names.contains("force")) throw new Refused(25, "loco in use");
			control.put(o.id, link);
			return OK;
		}
		throw new Refused(11, "unknown option");
	}

	private String release(Link link, StationObject o, List<String> options) throws Refused {
		for (String option : options) {
			if (name(option).equals("view")) link.views.remove(o.id);
			else if (name(option).equals("control")) control.remove(o.id, link);
			else throw new Refused(11, "unknown option " + name(option));
		}
		return OK;
	}

	private String set(Link link, StationObject o, List<String> options, Map<Integer, StringBuilder> changes) throws Refused {
		if (o.id == 5 || o.id == 7) return program(o, options, changes);
		Map<Integer, Integer> routesBefore = new HashMap<>();
		for (StationObject route : objects.tailMap(30000).values()) routesBefore.put(route.id, routeState(route));
		for (String option : options) {
			String name = name(option), value = value(option);
			if (o.id == 1 && (name.equals("go") || name.equals("stop"))) {
				change(o, "status", name.toUpperCase(), changes);
			} else if (isLoco(o.id)) {
				setLoco(link, o, name, value, changes);
			} else if (o.id >= 20000 && name.equals("state")) {
				int state = number(value);
				if (o.id < 30000) change(o, "state", String.valueOf(state), changes);
				else if (state == 1) {
					for (Map.Entry<Integer, Integer> member : o.members.entrySet()) {
						StationObject m = objects.get(member.getKey());
						if (m != null && m.id < 30000) change(m, "state", String.valueOf(member.getValue()), changes);
					}
				}
			} else {
				throw new Refused(11, "unknown option " + name);
			}
		}
		routesBefore.forEach((id, before) -> {
			int now = routeState(objects.get(id));
			if (now != before) line(event(changes, id), id, "state", String.valueOf(now));
		});
		return OK;
	}

	/** speed (0..127) and speedstep (0..the protocol's steps) are two views of one value. */
	private void setLoco(Link link, StationObject o, String name, String value, Map<Integer, StringBuilder> changes) throws Refused {
		if (control.get(o.id) != link) throw new Refused(25, "no control");
		int steps = steps(o);
		switch (name) {
			case "speed": case "speedstep":
				boolean bySpeed = name.equals("speed");
				int v = number(value);
				if (v < 0 || v > (bySpeed ? 127 : steps)) throw new Refused(11, "value out of range");
				int speed = bySpeed ? v : (v * 127 + steps / 2) / steps;
				int speedstep = bySpeed ? (v * steps + 126) / 127 : v;
				if (speed != o.speed || speedstep != o.speedstep) {
					o.speed = speed;
					o.speedstep = speedstep;
					line(event(changes, o.id), o.id, "speed", String.valueOf(speed));
					line(event(changes, o.id), o.id, "speedstep", String.valueOf(speedstep));
				}
				break;
			case "dir":
				int dir = number(value);
				if (dir != 0 && dir != 1) throw new Refused(11, "value out of range");
				change(o, "dir", String.valueOf(dir), changes);
				break;
			case "func":
				String[] f = value == null ? new String[0] : value.split(",");
				int[] function = f.length == 2 && number(f[0]) >= 0 && number(f[0]) < FUNCTION_SLOTS
						? o.functions.computeIfAbsent(number(f[0]), n -> new int[3]) : null;
				if (function == null) throw new Refused(11, "unknown function");
				int state = number(f[1]);
				if (function[2] != state) {
					function[2] = state;
					line(event(changes, o.id), o.id, "func", number(f[0]) + "," + state);
				}
				break;
			default:
				throw new Refused(11, "unknown option " + name);
		}
	}

	/**
	 * Object 5 (programming track) and 7 (programming on the main, addr[A]): reads or writes each
	 * cv[N] / cv[N,V] named; the event lists the reference and one cv[N,V,ok] or cv[N,error] each.
	 */
	private String program(StationObject o, List<String> options, Map<Integer, StringBuilder> changes) throws Refused {
		String reference = null, mode = "";
		Map<Integer, Integer> decoder = o.id == 5 ? o.cvs : null;
		boolean addressed = false;
		List<String> cvs = new ArrayList<>();
		for (String option : options) {
			switch (name(option)) {
				case "reference": reference = value(option); break;
				case "mode": mode = String.valueOf(value(option)); break;
				case "addr": addressed = true; decoder = pomDecoders.get(number(value(option))); break;
				case "cv": cvs.add(String.valueOf(value(option))); break;
				case "current": case "indexed": break;
				default: throw new Refused(11, "unknown option " + name(option));
			}
		}
		boolean read = mode.startsWith("read");
		if (!read && !mode.startsWith("write") || mode.contains("pom") != (o.id == 7) || addressed != (o.id == 7) || cvs.isEmpty()) {
			throw new Refused(11, "bad mode, address or cv");
		}
		StringBuilder event = event(changes, o.id);
		if (reference != null) line(event, o.id, "reference", reference);
		for (String cv : cvs) {
			String[] f = cv.split(",", -1);
			int n = number(f[0]);
			String result = "error";
			if (decoder != null && decoder.containsKey(n)) {
				if (read) result = decoder.get(n) + ",ok";
				else if (f.length == 2 && f[1].trim().matches("\\d{1,3}") && Integer.parseInt(f[1].trim()) < 256) {
					decoder.put(n, Integer.parseInt(f[1].trim()));
					result = decoder.get(n) + ",ok";
				}
			}
			line(event, o.id, "cv", n + "," + result);
		}
		return OK;
	}

	/** 1 while every member of the route is in its route state. */
	private int routeState(StationObject route) {
		for (Map.Entry<Integer, Integer> member : route.members.entrySet()) {
			StationObject m = objects.get(member.getKey());
			if (m == null || !String.valueOf(member.getValue()).equals(m.attributes.get("state"))) return 0;
		}
		return route.members.isEmpty() ? 0 : 1;
	}

	/** Stores a plain attribute; a changed value becomes a line of the object's event. */
	private static void change(StationObject o, String attribute, String value, Map<Integer, StringBuilder> changes) {
		if (!value.equals(o.attributes.put(attribute, value))) line(event(changes, o.id), o.id, attribute, value);
	}

	private static StringBuilder event(Map<Integer, StringBuilder> changes, int id) {
		return changes.computeIfAbsent(id, key -> new StringBuilder());
	}

	private static void line(StringBuilder lines, int id, String attribute, String value) {
		lines.append(id).append(' ').append(attribute).append('[').append(value).append("]\n");
	}

	private static boolean isLoco(int id) { return id >= 1000 && id < 20000; }

	private static int steps(StationObject loco) {
		switch (loco.attributes.getOrDefault("protocol", "")) {
			case "DCC14": case "MM14": case "MMFKT": case "LGB14": return 14;
			case "MM27": return 27;
			case "DCC28": case "MM28": return 28;
			case "SX32": return 31;
			default: return 126;
		}
	}

	private static int number(String text) throws Refused {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException notANumber) {
			throw new Refused(11, "bad value");
		}
	}

	/** The name of an option: the text before its '[' ("mode [x]" gives "mode"). */
	private static String name(String option) {
		int open = option.indexOf('[');
		return (open < 0 ? option : option.substring(0, open)).trim();
	}

	/** The text inside an option's brackets, trimmed; null when it has none. */
	private static String value(String option) {
		int open = option.indexOf('['), close = option.lastIndexOf(']');
		return open < 0 || close < open ? null : option.substring(open + 1, close).trim();
	}

	/** Splits at each separator outside brackets and quoted strings; empty parts are left out. */
	private static List<String> split(String text, char separator) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		int depth = 0;
		boolean quoted = false;
		for (char c : (text + separator).toCharArray()) {
			if (c == '"') quoted = !quoted;
			else if (!quoted && (c == '[' || c == '(')) depth++;
			else if (!quoted && (c == ']' || c == ')')) depth--;
			else if (!quoted && depth == 0 && c == separator) {
				if (!part.toString().trim().isEmpty()) parts.add(part.toString().trim());
				part.setLength(0);
				continue;
			}
			part.append(c);
		}
		return parts;
	}

	/** The loco picture whose locodesc has this image type ("user" or "system") and number. */
	private synchronized String picture(String type, String number) {
		for (StationObject o : objects.values()) {
			String[] desc = o.attributes.getOrDefault("locodesc", "").split(",");
			String file = o.attributes.get("picture");
			if (file != null && desc.length >= 3 && desc[2].trim().equals(number) && type != null
					&& desc[1].trim().replace("IMAGE_TYPE_USER", "user").replace("IMAGE_TYPE_INT", "system").equals(type)) {
				return file;
			}
		}
		return null;
	}

	private synchronized boolean isPicture(String file) {
		return objects.values().stream().anyMatch(o -> file.equals(o.attributes.get("picture")));
	}

	/** One HTTP request per connection: the picture page or a picture file, else 404. */
	private void answerHttp(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
			String target = request.length > 1 ? request[1] : "/";
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Map<String, String> query = new HashMap<>();
			for (String pair : target.substring(path.length()).replaceFirst("^\\?", "").split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF8) : "");
			}
			String file = path.startsWith("/images/") ? URLDecoder.decode(path.substring(8), UTF8) : "";
			byte[] body = null;
			String type = "text/html; charset=utf-8";
			if (path.equals("/getimage")) {
				String picture = picture(query.get("type"), query.get("id"));
				if (picture != null) body = ("<html><body><img src=\"images/" + picture + "\"></body></html>\n").getBytes(UTF8);
			} else if (isPicture(file) && Files.isRegularFile(folder.resolve(file))) {
				body = Files.readAllBytes(folder.resolve(file));
				type = file.endsWith(".png") ? "image/png" : "application/octet-stream";
			}
			String status = body == null ? "404 Not Found" : "200 OK";
			if (body == null) body = "not found\n".getBytes(UTF8);
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException broken) {
			// a client that went away; the next request is served as usual
		}
	}
}
