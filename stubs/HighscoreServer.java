import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server, for playing and testing on this machine. It answers
 * the line Game.submitHighscore posts ("name,score,force,token,401") with the reply
 * Game.parseServerReply reads ("status;count;name;score;..."), from a table of the best seven
 * scores kept while the process runs. Start: java stubs/HighscoreServer.java PORT
 */
public class HighscoreServer
{
    private static final int TABLE_SIZE = 7;

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    public static void main(String[] args) throws IOException
    {
        final HighscoreServer table = new HighscoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> table.handle(exchange));
        server.start();
        System.out.println("high-score stand-in on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int length;
        while ((length = in.read(buffer)) > 0)
            body.write(buffer, 0, length);

        byte[] reply = answer(new String(body.toByteArray(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** The name may hold commas, so the four numbers are taken from the end of the line. */
    synchronized String answer(String line)
    {
        String text = line.trim();
        int comma = text.length();
        for (int i = 0; i < 4 && comma >= 0; i++)
            comma = text.lastIndexOf(',', comma - 1);
        if (comma < 0)
            return "-1;0;";
        String name = text.substring(0, comma);
        String[] fields = text.substring(comma + 1).split(",", -1);
        String force = fields[1];
        int score;
        try
        {
            score = Integer.parseInt(fields[0]);
            Long.parseLong(fields[2]);
        }
        catch (NumberFormatException e)
        {
            return "-1;0;";
        }
        if (!fields[3].equals("401"))
            return "-1;0;";

        if (force.equals("0"))
            return "-5;" + table();
        if (!force.equals("1"))
            return "-1;0;";

        int rank = 0;
        while (rank < scores.size() && scores.get(rank) >= score)
            rank++;
        if (rank >= TABLE_SIZE)
            return "0;" + table();
        names.add(rank, name);
        scores.add(rank, score);
        if (scores.size() > TABLE_SIZE)
        {
            names.remove(TABLE_SIZE);
            scores.remove(TABLE_SIZE);
        }
        return (rank + 1) + ";" + table();
    }

    private String table()
    {
        StringBuilder reply = new StringBuilder().append(scores.size()).append(';');
        for (int i = 0; i < scores.size(); i++)
            reply.append(names.get(i)).append(';').append(scores.get(i)).append(';');
        return reply.toString();
    }
}
