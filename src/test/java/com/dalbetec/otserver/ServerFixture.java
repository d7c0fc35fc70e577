package com.dalbetec.otserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import com.dalbetec.otserver.threads.OTPIdler;

/**
 * Starts the server once per test JVM, as the README does: a fresh copy of serverroot/ in the
 * working folder (surefire runs the tests in target/testroot), free ports written into the
 * settings, then OTPServer.main("-root", DIR).
 */
public final class ServerFixture {
	public static File fRoot;
	public static int fHttpPort, fListenPort, fBBListenPort;

	public static synchronized void Start() throws Exception {
		// One start per JVM: later calls return at once, and synchronized keeps two test classes
		// from both starting it.
		if (fRoot != null)
			return;
		File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
		Path source = new File(System.getProperty("basedir", "."), "serverroot").toPath();
		// Everything already in the working folder is deleted, deepest paths first, so each folder
		// is empty by the time it is deleted.
		try (Stream<Path> old = Files.list(root.toPath())) {
			for (Path p : (Iterable<Path>) old::iterator)
				try (Stream<Path> walk = Files.walk(p)) {
					walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
		}
		try (Stream<Path> walk = Files.walk(source)) {
			// Files.walk visits a folder before its contents, so each folder exists before its
			// files are copied in.
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path to = root.toPath().resolve(source.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		fHttpPort = FreePort();
		fListenPort = FreePort();
		fBBListenPort = FreePort();
		File props = new File(root, "config/http-server.props");
		String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1);
		// Only the port line of the Jigsaw settings changes; the rest is kept.
		Files.write(props.toPath(), text.replaceAll("org.w3c.jigsaw.port=\\d+", "org.w3c.jigsaw.port=" + fHttpPort).getBytes(StandardCharsets.ISO_8859_1));
		Properties settings = new Properties();
		settings.put("listenport", String.valueOf(fListenPort));
		settings.put("bblistenport", String.valueOf(fBBListenPort));
		// The settings file holds only the two listen ports.
		try (OutputStream out = new FileOutputStream(new File(root, "WWW/Dalbetec/OTPSettings"))) {
			settings.store(out, null);
		}
		// Today's backup file already there: the idle thread's first automatic backup waits for its
		// next interval instead of making the server busy while the tests start.
		new File(root, "OTBackups").mkdirs();
		Files.write(new File(root, "OTBackups/OTDATA" + new SimpleDateFormat("EEE", Locale.US).format(new Date()) + ".xml").toPath(), new byte[0]);
		fRoot = root;
		OTPServer.main(new String[] { "-root", root.getPath() });
		// Startup gets up to two minutes. Errors while the server is not yet answering are
		// ignored, and it is polled again every 250 ms.
		long until = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < until) {
			try {
								// startup ends by starting the idle thread
				boolean bIdling = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof OTPIdler);
				if (bIdling && !OTPServer.GetServer().IsBusy()
						&& Get("/Dalbetec/OTPStatus").startsWith("200"))
					return;
			} catch (Exception e) {
			}
			Thread.sleep(250);
		}
		throw new IllegalStateException("server did not start");
	}

	static int FreePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** GET of a path on the started server; the body as text. */
	public static String Get(String path) throws Exception {
		return Request("GET", path, null);
	}

	/** POST of a url-encoded form ("a=1&b=2") on the started server; the body as text. */
	public static String Post(String path, String form) throws Exception {
		return Request("POST", path, form);
	}

	static String Request(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + fHttpPort + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so the caller sees the redirect status itself.
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(10000);
		c.setReadTimeout(60000);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.ISO_8859_1));
		}
		// Error responses are read from the error stream, which can be null.
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				body.write(b, 0, n);
			in.close();
		}
		// The status code comes first on its own line, so callers can check startsWith("200").
		return c.getResponseCode() + "\n" + body.toString("ISO-8859-1");
	}
}
