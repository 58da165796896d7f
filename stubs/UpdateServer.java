// A stand-in for the distributor's update server, which can't be had here.
// It serves what NetworkAccessor asks for over HTTPS on localhost, from a catalogue folder:
//   CATALOGUE/ID/N/...          snapshot N of product ID (the highest N is the latest)
//   CATALOGUE/ID/relations.json the related products of product ID
// The licence check stays in force: every login and licence key is refused, and no token is issued.
// Run it with the JDK alone: java stubs/UpdateServer.java PORT CATALOGUE

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer
{
    public static void main(String[] inArgs) throws Exception
    {
        int port = Integer.parseInt(inArgs[0]);
        mCatalogue = Paths.get(inArgs[1]).toAbsolutePath();
        mHost = "localhost:" + port;

        Path keyStore = mCatalogue.resolve("localhost.p12");
        if (!Files.exists(keyStore))
        {
            Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
            Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "localhost",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (p.waitFor() != 0)
                throw new IOException("keytool failed");
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile()))
        {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", UpdateServer::handle);
        server.start();

        System.out.println("Trust store: -Djavax.net.ssl.trustStore=" + keyStore + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.println("Update server stand-in listening on https://" + mHost);
    }

    private static void handle(HttpExchange inExchange) throws IOException
    {
        try
        {
            String method = inExchange.getRequestMethod();
            String path = inExchange.getRequestURI().getPath();
            String[] parts = path.split("/");

            if (path.equals("/api/v2/service/auth/consumers") || path.equals("/api/v2/experimental/updates"))
            {
                // the licence check: every login and licence key is refused
                send(inExchange, 401, new byte[0]);
            }
            else if (method.equals("GET") && parts.length == 4 && parts[1].equals("products") && parts[3].equals("files"))
            {
                send(inExchange, 200, files(parts[2], inExchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
            }
            else if (method.equals("GET") && parts.length == 4 && parts[1].equals("products") && parts[3].equals("relations"))
            {
                Path relations = product(parts[2]).resolve("relations.json");
                send(inExchange, 200, Files.exists(relations)
                        ? Files.readAllBytes(relations) : "{\"Items\": []}".getBytes(StandardCharsets.UTF_8));
            }
            else if (method.equals("GET") && parts.length > 5 && parts[1].equals("products") && parts[3].equals("data"))
            {
                // /products/ID/data/N/location
                Path file = product(parts[2]).resolve(parts[4]).resolve(path.substring(
                        ("/products/" + parts[2] + "/data/" + parts[4] + "/").length())).normalize();
                if (!file.startsWith(product(parts[2])) || !Files.isRegularFile(file))
                    send(inExchange, 404, new byte[0]);
                else
                    send(inExchange, 200, gzip(Files.readAllBytes(file)));
            }
            else
            {
                send(inExchange, 404, new byte[0]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            send(inExchange, 500, new byte[0]);
        }
    }

    // the latest snapshot against snapshot N, as a JSON array of FileInfo
    private static String files(String inId, String inQuery) throws Exception
    {
        long since = 0;
        if (inQuery != null && inQuery.startsWith("since="))
            since = Long.parseLong(inQuery.substring("since=".length()));

        long latest = -1;
        try (Stream<Path> dirs = Files.list(product(inId)))
        {
            for (Path dir : (Iterable<Path>) dirs::iterator)
            {
                if (Files.isDirectory(dir) && dir.getFileName().toString().matches("\\d+"))
                    latest = Math.max(latest, Long.parseLong(dir.getFileName().toString()));
            }
        }
        if (latest < 0)
            throw new IOException("No snapshots of " + inId);

        Map<String, Path> newFiles = list(product(inId).resolve(Long.toString(latest)));
        Map<String, Path> oldFiles = since == 0 ? new TreeMap<>() : list(product(inId).resolve(Long.toString(since)));

        StringBuilder out = new StringBuilder("[");
        for (Map.Entry<String, Path> entry : newFiles.entrySet())
        {
            byte[] bytes = Files.readAllBytes(entry.getValue());
            Path old = oldFiles.get(entry.getKey());
            if (old == null)
                entry(out, inId, latest, entry.getKey(), bytes, "1");
            else if (!hash(bytes).equals(hash(Files.readAllBytes(old))))
                entry(out, inId, latest, entry.getKey(), bytes, "2");
        }
        for (Map.Entry<String, Path> entry : oldFiles.entrySet())
        {
            if (!newFiles.containsKey(entry.getKey()))
                entry(out, inId, latest, entry.getKey(), Files.readAllBytes(entry.getValue()), "3");
        }
        return out.append("]").toString();
    }

    private static void entry(StringBuilder inOut, String inId, long inSnapshot, String inLocation, byte[] inBytes, String inState) throws Exception
    {
        if (inOut.length() > 1)
            inOut.append(",");
        inOut.append("{\"location\":").append(quote(inLocation))
                .append(",\"hash\":\"").append(hash(inBytes))
                .append("\",\"size\":").append(inBytes.length)
                .append(",\"compressedSize\":").append(gzip(inBytes).length)
                .append(",\"state\":\"").append(inState).append("\"");
        if (!inState.equals("3"))
        {
            inOut.append(",\"_links\":{\"xu:data\":{\"href\":")
                    .append(quote(mHost + "/products/" + inId + "/data/" + inSnapshot + "/" + inLocation)).append("}}");
        }
        inOut.append("}");
    }

    // the files of a snapshot by their location, relative and with /
    private static Map<String, Path> list(Path inDir) throws IOException
    {
        Map<String, Path> out = new TreeMap<>();
        if (!Files.isDirectory(inDir))
            return out;
        try (Stream<Path> files = Files.walk(inDir))
        {
            files.filter(Files::isRegularFile)
                    .forEach(f -> out.put(inDir.relativize(f).toString().replace('\\', '/'), f));
        }
        return out;
    }

    private static Path product(String inId) throws IOException
    {
        Path product = mCatalogue.resolve(inId).normalize();
        if (!product.getParent().equals(mCatalogue) || !Files.isDirectory(product))
            throw new IOException("No product " + inId);
        return product;
    }

    // MD5 in lower-case hex, and "00" for an empty file, as the client computes it
    private static String hash(byte[] inBytes) throws Exception
    {
        if (inBytes.length == 0)
            return "00";
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(inBytes))
            out.append(String.format("%02x", b));
        return out.toString();
    }

    // an empty file is sent as an empty body
    private static byte[] gzip(byte[] inBytes) throws IOException
    {
        if (inBytes.length == 0)
            return inBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out))
        {
            zip.write(inBytes);
        }
        return out.toByteArray();
    }

    private static String quote(String inText)
    {
        return "\"" + inText.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange inExchange, int inStatus, byte[] inBody) throws IOException
    {
        inExchange.sendResponseHeaders(inStatus, inBody.length == 0 ? -1 : inBody.length);
        try (OutputStream out = inExchange.getResponseBody())
        {
            out.write(inBody);
        }
    }

    private static final String PASSWORD = "x-updater";
    private static Path mCatalogue;
    private static String mHost;
}
