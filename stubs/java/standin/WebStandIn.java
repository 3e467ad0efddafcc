// Stand-in for the remote servers the code downloads from (PubMed efetch and entrez, the SGD
// download hosts, the RSS feed host), which no test may reach. A small HTTP server on loopback,
// set as the JVM's HTTP proxy (http.proxyHost, http.proxyPort), so no address in the code
// changes. It answers from the records in its folder (stubs/web):
// - efetch (.../efetch.fcgi?...id=N,...): a PubmedArticleSet of the stored records pubmed/N.xml;
// - entrez cited articles (...IdsFromResult=N...): a "PubMed PMID: X" line for each Cites
//   reference of record N;
// - anything else: the file <host><path> (an empty path or one ending in / means index.html),
//   else 404.
// It is written on a plain socket: the JDK's HttpServer answers 404 by itself to a proxy request
// with an empty path, such as http://www.google.com.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn {
	/** An absolute request target: host, path, query. */
	private static final Pattern TARGET = Pattern.compile("https?://([^/:?]+)(?::\\d+)?([^?]*)\\??(.*)");
	private static final Pattern ID = Pattern.compile("(?:^|&)id=([\\d,]+)");
	private static final Pattern CITED_OF = Pattern.compile("IdsFromResult=(\\d+)");
	private static final Pattern CITES = Pattern.compile(
			"<CommentsCorrections RefType=\"Cites\">(.*?)</CommentsCorrections>", Pattern.DOTALL);
	private static final Pattern PMID = Pattern.compile("<PMID[^>]*>(\\d+)</PMID>");

	private final File folder;

	public WebStandIn(File folder) {
		this.folder = folder;
	}

	/** Starts serving folder on the loopback port (0: a free one), in a daemon thread. */
	public static InetSocketAddress start(int port, File folder) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		WebStandIn standIn = new WebStandIn(folder);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					standIn.serve(socket);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "web stand-in");
		thread.setDaemon(true);
		thread.start();
		return (InetSocketAddress) server.getLocalSocketAddress();
	}

	/** Serves by hand: WebStandIn PORT FOLDER */
	public static void main(String[] args) throws IOException, InterruptedException {
		InetSocketAddress address = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " as an HTTP proxy on " + address);
		Thread.currentThread().join();
	}

	/** Answers one request, then closes. */
	private void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String[] request = String.valueOf(in.readLine()).split(" "); // GET http://host/path?query HTTP/1.1
		for (String header = in.readLine(); header != null && !header.isEmpty();) header = in.readLine();
		Matcher target = TARGET.matcher(request.length > 1 ? request[1] : "");
		String body = target.matches() ? answer(target.group(1), target.group(2), target.group(3)) : null;
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	/** @return the body to send, or null for 404 */
	private String answer(String host, String path, String query) throws IOException {
		Matcher id = ID.matcher(query);
		Matcher citedOf = CITED_OF.matcher(query);
		if (path.endsWith("/efetch.fcgi") && id.find()) return efetch(id.group(1).split(","));
		if (citedOf.find()) return citedArticles(citedOf.group(1));
		File file = new File(new File(folder, host), path.isEmpty() || path.endsWith("/") ? path + "index.html" : path);
		return file.isFile() ? read(file) : null;
	}
	private String efetch(String[] ids) throws IOException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE PubmedArticleSet PUBLIC \"-//NLM//DTD PubMedArticle, 1st January 2010//EN\""
				+ " \"http://www.ncbi.nlm.nih.gov/entrez/query/DTD/pubmed_100101.dtd\">\n<PubmedArticleSet>\n");
		for (String id : ids) {
			String record = record(id);
			if (record != null) b.append(record);
		}
		return b.append("</PubmedArticleSet>\n").toString();
	}

	private String citedArticles(String id) throws IOException {
		StringBuilder b = new StringBuilder();
		String record = record(id);
		for (Matcher cites = CITES.matcher(record == null ? "" : record); cites.find();) {
			Matcher pmid = PMID.matcher(cites.group(1));
			if (pmid.find()) b.append("PubMed PMID: ").append(pmid.group(1)).append("\n");
		}
		return b.toString();
	}

	/** The stored PubmedArticle of this PMID, or null. */
	private String record(String id) throws IOException {
		File file = new File(folder, "pubmed/" + id + ".xml");
		return file.isFile() ? read(file) : null;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
