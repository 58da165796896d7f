/*
 * Talks to an update server over HTTPS: it gets an access token with Basic credentials, reads
 * product info, file lists and related products as JSON through Gson, and downloads files to disk.
 * Each public method wraps a private *Process method in a loop that retries only on
 * SocketTimeoutException, raises the timeout each time, and stops after three attempts. The token
 * from the auth call is kept in mToken and sent as the Authorization header by the later JSON
 * requests. getProductInfo authorizes first, so it must run before getFileList or
 * getRelatedProduct. Every connection comes from newConnection, which sets TLS, host checking,
 * caching and the identifying headers.
 */
package com.pritania.NetworkApi;

import com.google.gson.Gson;
import com.pritania.App.Config;
import com.pritania.Business.INetworkAccessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.FileUtils;

public class NetworkAccessor implements INetworkAccessor {

    //==============================================================================================
    //                                   authorization
    //==============================================================================================

    private void authorizationProcess(final String login, final String key, final int timeOut) throws Exception {
        // Here timeOut governs both the read and the connect timeout, while the other requests use
        // the fixed mConnectionTimeOut for connecting.
        final String urlStr = Config.INSTANCE.getHost() + "/api/v2/service/auth/consumers";
        mLog.log(Level.INFO, "Trying authorization by url: " + urlStr);

        final HttpURLConnection connection = newConnection(new URL(urlStr));
        connection.setRequestMethod("POST");
        connection.setReadTimeout(timeOut);
        connection.setConnectTimeout(timeOut);
        connection.setDoInput(true);
        connection.setDoOutput(false);

        // Basic scheme: "login:key" is encoded as UTF-8 and then as Base64, so login "a" with key
        // "b" gives "a:b", which becomes "YTpi".
        final String encoding = Base64.getEncoder().encodeToString((login + ":" + key).getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("Authorization", "Basic " + encoding);

        final int statusCode = connection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            // The whole body becomes the token, with line breaks dropped by toString, and later
            // requests send it verbatim as the Authorization header value.
            mToken = toString(connection.getInputStream());
            connection.disconnect();
            mLog.log(Level.INFO, "Authorization - successful");
        } else {
            connection.disconnect();
            // A 429 carries the Retry-After header and a 301 carries the Location header into the
            // exception, so callers can wait or follow the redirect. Any other code carries only
            // the status.
            if (statusCode == 429) {
                throw new HTTPExceptionEx(statusCode, connection.getHeaderField("Retry-After"));
            } else if (statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
                throw new HTTPExceptionEx(statusCode, connection.getHeaderField("Location"));
            }
            throw new HTTPExceptionEx(statusCode);
        }
    }

    /**
     * Makes three attempts, with timeouts of 2000, 4000 and 8000 ms, and rethrows the third
     * timeout. HTTPExceptionEx and any other exception from authorizationProcess propagate at once
     * without a retry.
     */
    private void authorization(final String login, final String key) throws Exception {
        int curTry = 0;
        int timeOut = 2000;
        final int maxTries = 3;

        while (true) {
            try {
                authorizationProcess(login, key, timeOut);
                break;
            } catch (SocketTimeoutException e) {
                timeOut *= 2;
                // The logged timeout is already the doubled value for the next try, and curTry is
                // the zero-based number of the try that just failed.
                mLog.log(Level.INFO, "Authorization timeout " + timeOut + " number " + curTry + " of " + maxTries);
                if (curTry + 1 < maxTries) {
                    ++curTry;
                } else {
                    throw e;
                }
            }
        }
    }

    //==============================================================================================
    //                                   getProductInfo
    //==============================================================================================

    private ProductInfo getProductInfoProcess(final String login
            , final String key
            , final int timeOut) throws Exception {

        // Authorizes on every call, which refreshes mToken. A timeout that survives
        // authorization's own three tries surfaces here and is retried by getProductInfo, so up to
        // nine auth attempts can happen.
        authorization(login, key);

        final String urlStr = Config.INSTANCE.getHost() + "/api/v2/experimental/updates";
        mLog.log(Level.INFO, "Trying to get product information by url: " + urlStr);

        final HttpURLConnection connection = newConnection(new URL(urlStr));
        connection.setRequestMethod("GET");
        connection.setReadTimeout(timeOut);
        connection.setConnectTimeout(mConnectionTimeOut);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setRequestProperty("Authorization", mToken);

        final int statusCode = connection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            final Products out = mGson.fromJson(toString(connection.getInputStream()), Products.class);
            connection.disconnect();
            mLog.log(Level.INFO, "Get product information - successful");
            // An absent or empty product array yields a default ProductInfo instead of null.
            // Otherwise only the first entry is returned and the rest are ignored.
            if (out.mProductsInfo == null || out.mProductsInfo.length == 0) {
                return new ProductInfo();
            } else {
                return out.mProductsInfo[0];
            }
        } else {
            connection.disconnect();
            if (statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
                throw new HTTPExceptionEx(statusCode, connection.getHeaderField("Location"));
            }
            throw new HTTPExceptionEx(statusCode);
        }
    }

    /**
     * Uses read timeouts of 3000, 6000 and 12000 ms. After the third timeout it returns null
     * instead of throwing, so callers must handle null. Other exceptions propagate.
     */
    @Override
    public ProductInfo getProductInfo(final String login, final String key) throws Exception {
        int curTry = 0;
        int timeOut = 3000;
        final int maxTries = 3;

        while (true) {
            try {
                return getProductInfoProcess(login, key, timeOut);
            } catch (SocketTimeoutException e) {
                timeOut *= 2;
                mLog.log(Level.INFO, "ProductInfo timeout " + timeOut + " number " + curTry + " of " + maxTries);
                if (curTry + 1 < maxTries) {
                    ++curTry;
                } else {
                    return null;
                }
            }
        }
    }

    //==============================================================================================
    //                                   getFileList
    //==============================================================================================

    private ArrayList<FileInfo> getFileListProcess(final URL in, final int timeOut) throws Exception {
        mLog.log(Level.INFO, "Trying to get product files by url: " + in);

        final HttpURLConnection connection = newConnection(in);
        connection.setRequestMethod("GET");
        connection.setReadTimeout(timeOut);
        connection.setConnectTimeout(mConnectionTimeOut);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        // Sends the token from the most recent authorization; this request never authorizes on its
        // own.
        connection.setRequestProperty("Authorization", mToken);

        final int statusCode = connection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            final FileInfo[] out = mGson.fromJson(toString(connection.getInputStream()), FileInfo[].class);
            connection.disconnect();
            mLog.log(Level.INFO, "Get product files - successful");
            // Gson's array is copied into a new ArrayList so the caller gets a list it can resize.
            return new ArrayList<>(Arrays.asList(out));
        } else {
            connection.disconnect();
            if (statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
                throw new HTTPExceptionEx(statusCode, connection.getHeaderField("Location"));
            }
            throw new HTTPExceptionEx(statusCode);
        }
    }

    /**
     * Follows the same schedule as getProductInfo: 3000, 6000 and 12000 ms read timeouts, then
     * null.
     */
    @Override
    public ArrayList<FileInfo> getFileList(final URL in) throws Exception {
        int curTry = 0;
        int timeOut = 3000;
        final int maxTries = 3;

        while (true) {
            try {
                return getFileListProcess(in, timeOut);
            } catch (SocketTimeoutException e) {
                timeOut *= 2;
                mLog.log(Level.INFO, "FileList timeout " + timeOut + " number " + curTry + " of " + maxTries);
                if (curTry + 1 < maxTries) {
                    ++curTry;
                } else {
                    return null;
                }
            }
        }
    }

    //==============================================================================================
    //                                   downloadFile
    //==============================================================================================

    private void downloadFileProcess(final URL in, final Path out, final int readTimeOut) throws Exception {
        // Sets no method, Authorization header or status check, so this is a plain GET. An error
        // status surfaces as an IOException from getInputStream, and that exception is not
        // retried.
        final HttpURLConnection connection = newConnection(in);
        connection.setReadTimeout(readTimeOut);
        connection.setConnectTimeout(mConnectionTimeOut);
        FileUtils.copyInputStreamToFile(connection.getInputStream(), new File(out.toString()));
    }

    /**
     * The read timeout grows linearly instead of doubling: 600000, 1200000, then 1800000 ms, which
     * is 10, 20 and 30 minutes. The connect timeout stays at mConnectionTimeOut. A third timeout
     * is rethrown, unlike the JSON getters, which return null.
     */
    @Override
    public void downloadFile(final URL in, final Path out) throws Exception {
        int curTry = 0;
        int timeOutFactor = 600000;
        int readTimeOut = timeOutFactor;
        final int maxTries = 3;

        while (true) {
            try {
                downloadFileProcess(in, out, readTimeOut);
                break;
            } catch (SocketTimeoutException e) {
                readTimeOut += timeOutFactor;
                mLog.log(Level.INFO, "DownloadFile timeout " + readTimeOut + " number " + curTry + " of " + maxTries);
                if (curTry + 1 < maxTries) {
                    ++curTry;
                } else {
                    throw e;
                }
            }
        }
    }

    //==============================================================================================
    //                                   getRelatedProduct
    //==============================================================================================

    private RelProductList getRelatedProductProcess(URL in, int timeOut) throws Exception {
        mLog.log(Level.INFO, "Trying to get related products by url: " + in);

        HttpURLConnection connection = newConnection(in);
        connection.setRequestMethod("GET");
        connection.setReadTimeout(timeOut);
        connection.setConnectTimeout(mConnectionTimeOut);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setRequestProperty("Authorization", mToken);

        final int statusCode = connection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            RelProductList out = mGson.fromJson(toString(connection.getInputStream()), RelProductList.class);
            connection.disconnect();
            mLog.log(Level.INFO, "Get related products - successful");
            // A missing list is replaced by an empty ArrayList, so callers can iterate without a
            // null check.
            if (out.mRelProducts == null) {
                out.mRelProducts = new ArrayList<>();
            }
            return out;
        } else {
            connection.disconnect();
            if (statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
                throw new HTTPExceptionEx(statusCode, connection.getHeaderField("Location"));
            }
            throw new HTTPExceptionEx(statusCode);
        }
    }

    /**
     * Follows the same schedule: 3000, 6000 and 12000 ms read timeouts, then null after the third
     * timeout.
     */
    @Override
    public RelProductList getRelatedProduct(final URL in) throws Exception {
        int curTry = 0;
        int timeOut = 3000;
        final int maxTries = 3;

        while (true) {
            try {
                return getRelatedProductProcess(in, timeOut);
            } catch (SocketTimeoutException e) {
                timeOut *= 2;
                mLog.log(Level.INFO, "RelatedProduct timeout " + timeOut + " number " + curTry + " of " + maxTries);
                if (curTry + 1 < maxTries) {
                    ++curTry;
                } else {
                    return null;
                }
            }
        }
    }

    //==============================================================================================
    //                                     ::STATIC::
    //==============================================================================================

    private String mToken;
    /**
     * Connect timeout in milliseconds for every request except authorization. The field is static,
     * so all instances share it.
     */
    private static int mConnectionTimeOut = 10000;
    private static Gson mGson = new Gson();
    private static Logger mLog = Logger.getLogger(NetworkAccessor.class.getPackage().getName());

    /**
     * Works only with https URLs, because a plain http connection is not an HttpsURLConnection and
     * the cast throws ClassCastException. Each call builds a fresh SSLContext and verifier.
     */
    private static HttpURLConnection newConnection(final URL in) throws Exception {
        // HttpsURLConnection consults this verifier only when the URL host fails its default match
        // against the certificate. It then passes the connection only if the requested host and at
        // least one DNS name in the leaf certificate both satisfy isOwnHost.
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(final String hostName, final SSLSession session) {
                // a certificate of another host is accepted only when both hosts are the distributor's own
                try {
                    final Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
                    if (isOwnHost(hostName) && names != null) {
                        for (final List<?> name : names) {
                            // Each subject-alternative-name entry is a two-element list of [type,
                            // value], and type 2 is a DNS name, so IP and other entry types are
                            // skipped.
                            if (name.get(0).equals(2) && isOwnHost(name.get(1).toString())) {
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // a certificate that can't be read is refused
                }
                return false;
            }
        };
        // Default trust managers validate the server certificate chain
        final SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, null, new SecureRandom());

        final HttpURLConnection connection = (HttpURLConnection) in.openConnection();
        ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
        ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);

        if (Config.INSTANCE.isCacheDisabled()) {
            // setDefaultUseCaches also changes the default for URLConnections created later, while
            // setUseCaches covers this already-opened connection.
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
        }

        // Every request identifies the client through these three headers, with values taken from
        // Config.
        connection.setRequestProperty(QueryInfo.USER_AGENT, Config.getHttpUserAgent());
        connection.setRequestProperty(QueryInfo.PRITANIA_OS, Config.getHttpPritaNiaOs());
        connection.setRequestProperty(QueryInfo.PRITANIA_JAVA, Config.getHttpPritaNiaJava());

        return connection;
    }

    /**
     * Matches the two listed domains exactly, or any name ending in a dot plus one of them. So
     * "files.<domain>" passes, while "x<domain>" without the dot does not.
     */
    private static boolean isOwnHost(final String name) {
        return (name.equals("distributor.example")
                || name.equals("maker.example")
                || name.endsWith(".distributor.example")
                || name.endsWith(".maker.example"));
    }

    /**
     * readLine strips line terminators, so lines are joined with no separator; JSON still parses,
     * and the token loses any trailing newline. Closing the reader also closes the stream.
     */
    private static String toString(final InputStream inStream) throws IOException {
        final BufferedReader in = new BufferedReader(
                new InputStreamReader(inStream));
        final StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }
}
