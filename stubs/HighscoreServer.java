import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server (the host that ProvisionX-Highscore-Url names), which
 * this project can't have: a plain JDK HTTP server on this machine. It keeps the scores it receives
 * per game code and answers each submission with its rank among them (1 = best).
 * Request: GET /score?game=CODE&portal=CODE&name=NAME&score=N, answer: the rank as text.
 * Start: java -cp target/classes HighscoreServer [port], port 8099 by default.
 */
public class HighscoreServer implements HttpHandler
{
	private final Hashtable scores = new Hashtable(); // game code -> Vector of Long

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/score", new HighscoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		start(port);
		System.out.println("high-score server on http://localhost:" + port + "/score");
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Hashtable query = new Hashtable();
		String raw = exchange.getRequestURI().getRawQuery();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				query.put(pairs[i].substring(0, eq), java.net.URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		String game = (String) query.get("game");
		String answer;
		int status = 200;
		try
		{
			long score = Long.parseLong((String) query.get("score"));
			if (game == null || query.get("name") == null)
				throw new IllegalArgumentException();
			synchronized (scores)
			{
				Vector list = (Vector) scores.get(game);
				if (list == null)
					scores.put(game, list = new Vector());
				int rank = 1;
				for (int i = 0; i < list.size(); i++)
					if (((Long) list.elementAt(i)).longValue() > score)
						rank++;
				list.addElement(new Long(score));
				answer = "" + rank;
			}
		}
		catch (RuntimeException e)
		{
			status = 400;
			answer = "bad request";
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
