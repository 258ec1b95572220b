// Stand-in for the book store's server, which can't be had: a small HTTP server on this machine
// that computes every answer from the catalog data file beside it (stubs/server/catalog.tsv).
// Run: java stubs/server/store/StoreServer.java [port] [catalog]
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StoreServer {
	public static final int PORT = 8765;

	static class Book {
		String id, name, author, theme, format, intro;
		List<String> tags;
		int rank;
		boolean downloadable;

		/** The book's file: its title, author and intro under a first chapter heading. */
		byte[] file() {
			return (name + "\n作者：" + author + "\n\n第一章\n" + intro + "\n").getBytes(StandardCharsets.UTF_8);
		}
	}

	private final List<String[]> themes = new ArrayList<>();
	private final List<Book> books = new ArrayList<>();
	private String[] intro;

	StoreServer(String catalog) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalog), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("intro")) {
				intro = Arrays.copyOfRange(f, 1, 3);
			} else if (f[0].equals("theme")) {
				themes.add(Arrays.copyOfRange(f, 1, 3));
			} else if (f[0].equals("book")) {
				Book b = new Book();
				b.id = f[1]; b.name = f[2]; b.author = f[3]; b.theme = f[4];
				b.tags = Arrays.asList(f[5].split(","));
				b.rank = Integer.parseInt(f[6]);
				b.format = f[7];
				b.downloadable = f[8].equals("yes");
				b.intro = f[9];
				books.add(b);
			}
		}
	}

	/** Starts a server on the port unless one already answers there. */
	public static void start(int port, String catalog) throws IOException {
		StoreServer store = new StoreServer(catalog);
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", store::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? args[1] : "stubs/server/catalog.tsv");
		System.out.println("store stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
	}

	private static String json(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	private static String bookJson(Book b) {
		return "{\"id\":" + json(b.id) + ",\"name\":" + json(b.name) + ",\"author\":" + json(b.author)
				+ ",\"thumb\":" + json("cover/" + b.id + ".png") + "}";
	}

	/** One page of the list, and whether more follow. */
	private static <T> String page(List<T> all, Map<String, String> q, Function<T, String> toJson) {
		int page = Integer.parseInt(q.getOrDefault("page", "1")), size = Integer.parseInt(q.getOrDefault("size", "12"));
		int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
		return "{\"more\":" + (to < all.size()) + ",\"items\":["
				+ all.subList(from, to).stream().map(toJson).collect(Collectors.joining(",")) + "]}";
	}

	private List<Book> books(Predicate<Book> filter) {
		return books.stream().filter(filter).collect(Collectors.toList());
	}

	private Book book(String id) {
		return books.stream().filter(b -> b.id.equals(id)).findFirst().orElse(null);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		byte[] body = answer(path, q);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	private byte[] answer(String path, Map<String, String> q) throws IOException {
		// The book asked for: by id, or named by a file or cover path such as file/3.txt.
		String named = path.replaceFirst("^(file|cover)/(\\w+)\\.\\w+$", "$2");
		Book asked = book(named.equals(path) ? q.get("id") : named);
		String text;
		if (path.equals("intro")) {
			text = "[" + json(intro[0]) + "," + json(intro[1]) + "]";
		} else if (path.equals("themes")) {
			text = page(themes, q, t -> "{\"id\":" + json(t[0]) + ",\"name\":" + json(t[1]) + "}");
		} else if (path.equals("theme")) {
			text = page(books(b -> b.theme.equals(q.get("id"))), q, StoreServer::bookJson);
		} else if (path.equals("hot")) {
			List<Book> hot = new ArrayList<>(books);
			hot.sort(Comparator.comparingInt(b -> b.rank));
			text = page(hot, q, StoreServer::bookJson);
		} else if (path.equals("tags")) {
			LinkedHashSet<String> tags = new LinkedHashSet<>();
			books.forEach(b -> tags.addAll(b.tags));
			text = page(new ArrayList<>(tags), q, t -> "{\"name\":" + json(t) + "}");
		} else if (path.equals("tag")) {
			text = page(books(b -> b.tags.contains(q.get("name"))), q, StoreServer::bookJson);
		} else if (path.equals("search")) {
			text = page(books(b -> b.name.contains(q.get("name")) && b.format.equals(q.get("format"))), q, StoreServer::bookJson);
		} else if (path.equals("book") && asked != null) {
			String links = !asked.downloadable ? "" : "{\"url\":" + json("file/" + asked.id + "." + asked.format) + ",\"size\":"
					+ json(String.format("%.1fK", asked.file().length / 1024.0)) + "}";
			text = bookJson(asked).replaceFirst("}$", ",\"intro\":" + json(asked.intro) + ",\"links\":[" + links + "]}");
		} else if (path.equals("rec") && asked != null) {
			List<Book> others = books(o -> o != asked);
			others.sort(Comparator.comparing((Book o) -> !o.theme.equals(asked.theme)).thenComparingInt(o -> o.rank));
			text = "[" + others.stream().limit(Integer.parseInt(q.get("count"))).map(StoreServer::bookJson)
					.collect(Collectors.joining(",")) + "]";
		} else if (path.startsWith("file/") && asked != null && asked.downloadable) {
			return asked.file();
		} else if (path.startsWith("cover/") && asked != null) {
			return cover(asked);
		} else {
			return null;
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** A plain cover: a 60 by 80 block in a colour of its own for each book. */
	private static byte[] cover(Book b) throws IOException {
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Integer.parseInt(b.id) * 0.13f, 0.6f, 0.8f);
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 60; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
