/*
 * Collects mail sent by the server under test through a minimal SMTP dialogue on a free loopback
 * port. A daemon thread serves one connection at a time and answers each command with a fixed
 * reply. It stores each message after DATA and wakes threads blocked in Await.
 */
package com.dalbetec.otserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A local SMTP sink on a loopback port for the tests: it accepts every mail and keeps it as text. */
public final class SmtpSink implements Runnable {
	public static final class Mail {
		public String fFrom;
		public List<String> fTo = new ArrayList<String>();
		public String fData = "";
	}

	public final List<Mail> fMails = new ArrayList<Mail>();
	final ServerSocket fSocket;

	public SmtpSink() throws Exception {
		fSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "SmtpSink");
		// Daemon, so the endless accept loop does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public int Port() {
		return fSocket.getLocalPort();
	}

	/** Waits up to ms for at least count mails; returns a copy of what came. */
	public List<Mail> Await(int count, long ms) throws InterruptedException {
		long until = System.currentTimeMillis() + ms;
		synchronized (fMails) {
			// The 200 ms wait rechecks the deadline even without a notify. Fewer than count mails
			// may come back, so callers must check the size.
			while (fMails.size() < count && System.currentTimeMillis() < until)
				fMails.wait(200);
			return new ArrayList<Mail>(fMails);
		}
	}

	public void run() {
		while (!fSocket.isClosed()) {
			// Errors on a connection are swallowed and the next one is accepted, until the socket
			// is closed.
			try (Socket s = fSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				out.print("220 sink\r\n");
				out.flush();
				Mail mail = new Mail();
				for (String line; (line = in.readLine()) != null;) {
					// Upper case only for matching commands; addresses are cut from the original
					// line and keep their case.
					String cmd = line.toUpperCase();
					if (cmd.startsWith("EHLO") || cmd.startsWith("HELO"))
						out.print("250 sink\r\n");
					else if (cmd.startsWith("MAIL FROM:")) {
						// A fresh Mail per MAIL FROM keeps several messages on one connection
						// apart.
						mail = new Mail();
						mail.fFrom = line.substring(10).trim();
						out.print("250 ok\r\n");
					} else if (cmd.startsWith("RCPT TO:")) {
						mail.fTo.add(line.substring(8).trim());
						out.print("250 ok\r\n");
					} else if (cmd.startsWith("DATA")) {
						out.print("354 go\r\n");
						out.flush();
						StringBuilder data = new StringBuilder();
						// Lines up to the lone "." terminator are kept, each ended with '\n'.
						for (String d; (d = in.readLine()) != null && !d.equals(".");)
							data.append(d).append('\n');
						mail.fData = data.toString();
						synchronized (fMails) {
							fMails.add(mail);
							fMails.notifyAll();
						}
						out.print("250 ok\r\n");
					} else if (cmd.startsWith("QUIT")) {
						out.print("221 bye\r\n");
						out.flush();
						break;
					} else
						out.print("250 ok\r\n");
					out.flush();
				}
			} catch (Exception e) {
			}
		}
	}
}
