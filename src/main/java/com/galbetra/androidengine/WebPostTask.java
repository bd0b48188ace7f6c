/*
 * Runs one HTTP or HTTPS request on an AsyncTask worker thread and hands the outcome to
 * JavaCallbacks. doInBackground unpacks a string array, an int array and an optional byte array,
 * and opens the connection, bound to forceWiFiNetwork when that is set. It writes one of several
 * body kinds, follows redirects by hand while refusing https-to-http, then either buffers the
 * whole response or streams it chunk by chunk through progressive callbacks. Handle_First_Data and
 * Handle_Last_Data report the content type, cookies, Authorization and all headers around the
 * body. cancelHTTP, called from another thread, sets the volatile cancelled flag and disconnects
 * the active connection, and once cancelled the final HTTPResult callback is skipped.
 */
package com.galbetra.androidengine;

import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The AsyncTask uses neither a progress nor a result type, so all output leaves through static
 * JavaCallbacks methods.
 */
public class WebPostTask extends AsyncTask <Object, Void, Void> {

    /**
     * Bit values for the flags word at arg2[4]; only HTTP_FLAG_CONTENT_TYPE and
     * HTTP_FLAG_NO_RFC2616_REDIRECT are tested in this class, and the other bits are not read
     * here.
     */
    public final static int _HTTP_DUMMY				= 0;
    public final static int HTTP_FLAG_ACCEPT		= 1;
    public final static int HTTP_FLAG_AUTHORIZATION	= 2;
    public final static int HTTP_FLAG_CONTENT_TYPE	= 4;		// 'data' field contains HTTP request body
    public final static int HTTP_FLAG_PROGRESSIVE	= 8;
    public final static int HTTP_FLAG_VALIDATE_CERTIFICATE  = 16;
    public final static int _HTTP_FLAG_UNUSED		= 32;
    /**
     * When this bit is set, the connection's own redirect setting stays at its default and the
     * manual Location loop is skipped; when it is clear, redirects are followed by hand.
     */
    public final static int HTTP_FLAG_NO_RFC2616_REDIRECT   = 64;

    /**
     * Values of arg2[5], mapped to method names in the switch; POST, PATCH and PUT also enable
     * output. The body-kind selector arg2[8] is compared against HTTP_METHOD_POST (1) and
     * HTTP_METHOD_HEAD (2) as plain numbers.
     */
    public final static int HTTP_METHOD_GET         = 0;
    public final static int HTTP_METHOD_POST        = 1;
    public final static int HTTP_METHOD_HEAD        = 2;
    public final static int HTTP_METHOD_OPTIONS     = 3;
    public final static int HTTP_METHOD_DELETE      = 4;
    public final static int HTTP_METHOD_PATCH       = 5;
    public final static int HTTP_METHOD_PUT         = 6;

    private static final String TAG = "WebPostTask";

    /**
     * Set before any I/O and read by cancelHTTP on another thread and by the catch blocks to
     * disconnect; reset to null when doInBackground ends.
     */
    HttpURLConnection activeConnection = null;
    /**
     * Volatile because cancelHTTP writes it on a different thread from the read loops that poll
     * it.
     */
    volatile boolean cancelled = false;
    /**
     * Static, so it holds the status of the latest request across all instances; reset to 0 at the
     * start of each run and set to 310 when the redirect limit is passed.
     */
    public static int response_code;

    /**
     * Reports the response Content-Type to JavaCallbacks; in streaming mode this happens before
     * the first chunk, and in buffered mode after the body has been collected.
     */
    private void Handle_First_Data(HttpURLConnection c) {
        JavaCallbacks.HTTPType(c.getContentType());
    }

    /**
     * Reports response metadata after the body: each Set-Cookie value containing '=', then the
     * Authorization header (null when absent), then every header as a flat array.
     */
    private void Handle_Last_Data(HttpURLConnection c) {
        Map<String, List<String>> headerFields = c.getHeaderFields();

        for (Map.Entry<String, List<String>> i : headerFields.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(i.getKey())) {
                for (String val : i.getValue()) {
                    if (val.contains("=")) {
                        JavaCallbacks.HTTPCookie(val);
                    }
                }
            }
        }

        JavaCallbacks.HTTPAuth(c.getHeaderField("Authorization"));

        // Flattened as alternating name and value, so one header with two values gives two pairs,
        // e.g. [Set-Cookie, a=1, Set-Cookie, b=2].
        List<String> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> i : headerFields.entrySet()) {
            String key = i.getKey();

            // HttpURLConnection files the status line under a null key; skipping null and empty
            // keys keeps it out of the list.
            if ("".equals(key) || key == null) {
                continue;
            }

            for (String val : i.getValue()) {
                if ("".equals(val) || val == null) {
                    continue;
                }
                headers.add(key);
                headers.add(val);
            }
        }

        // No header callback at all when every entry was skipped.
        if (headers.size() > 0) {
            JavaCallbacks.HTTPHeaders(headers.toArray(new String[headers.size()]));
        }
    }

    /**
     * Expects arg0[0] String[], arg0[1] int[] and arg0[2] byte[] or null. arg2 holds: [0] timeout
     * in ms, [1] validation switch, [2] header count, [3] streaming mode, [4] flags, [5] method,
     * [6] upload progress switch, [7] storage root id and [8] body kind. arg1 holds the URL at 0,
     * body-kind extras from 1, then header name/value pairs, then body data.
     */
    @Override
    protected Void doInBackground(Object... arg0) {

        byte b[] = null;
        response_code = 0;
        // -3 is the general failure code, -5 a timeout and 0 success; the code also stays -3 when
        // the server supplied an error stream.
        int fail_reason = -3;

        try {
            // These are process-wide properties; each is wrapped so that a SecurityException from
            // setProperty cannot stop the request.
            System.setProperty("http.keepAlive", "false");
        } catch(Exception e) {

        }
        try {
            System.setProperty("http.strictPostRedirect","true");
        } catch(Exception e) {

        }
        // Any failure while unpacking the arguments, such as a wrong type or a short array, lands
        // in the outer catch and reports -3.
        try {
            String arg1[]	= (String[])arg0[0];
            int arg2[]		= (int[])arg0[1];
            byte bytes[]	= (byte[])arg0[2];

            int num_headers	= arg2[2];
            int chunkedMode	= arg2[3];
            int flags		= arg2[4];

            int progressiveFlag         = arg2[6];
            int storage                 = arg2[7];
            int contentType             = arg2[8];
            String url                  = arg1[0];

            // Up to six redirects are followed: countdown is checked before it is decremented, so
            // it passes at 5, 4, 3, 2, 1 and 0, and the seventh 3xx gives 310.
            int countdown = 5;
            for(boolean tryAgain = true; tryAgain; ) {
                tryAgain = false;
                // Index just past the header pairs. Example: contentType 0 with 2 headers puts the
                // headers at 1..4 and param_pos at 5; with contentType 2, arg1[1] and arg1[2] hold
                // the file and field names, the headers sit at 3..6, and param_pos is 7.
                int param_pos = num_headers * 2 + 1 + contentType;
                try {
                    URL tmpUrl = new URL(url);
                    final HttpURLConnection c;
                    if (url.toLowerCase().startsWith("https")) {
                        HttpsURLConnection h = (HttpsURLConnection) tmpUrl.openConnection();
                        c = h;
                        // Without validation asked for, certificates and host names are still checked as the platform does
                        if (arg2[1] == 0) {
                            // The TLS factory and verifier are built once and cached in static
                            // fields for all later tasks.
                            if (socketFactory == null) {
                                TrustManager[] platformTrustManagers = new TrustManager[]{
                                        new PlatformX509TrustManager()
                                };
                                SSLContext sc = SSLContext.getInstance("TLS");
                                sc.init(null, platformTrustManagers, new SecureRandom());
                                socketFactory = sc.getSocketFactory();
                            }
                            if (platformHostnameVerifier == null) {
                                platformHostnameVerifier = new HostnameVerifier() {
                                    public boolean verify(String s, SSLSession sslSession) {
                                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                                    }
                                };
                            }
                            h.setSSLSocketFactory(socketFactory);
                            h.setHostnameVerifier(platformHostnameVerifier);
                        }
                        // With a network forced, this factory replaces any set above, so every TLS
                        // socket is bound to that network; its SSLContext uses the default trust
                        // managers.
                        if (forceWiFiNetwork != null) {
                            if (forceWifiSocketFactory == null) {
                                forceWifiSocketFactory = new ForceWifiSocketFactory();
                            }
                            h.setSSLSocketFactory(forceWifiSocketFactory);
                        }
                    } else {
                        if (forceWiFiNetwork != null) {
                            // Network.openConnection routes the plain HTTP connection through the
                            // forced network.
                            c = (HttpURLConnection) forceWiFiNetwork.openConnection(tmpUrl);
                        } else {
                            c = (HttpURLConnection) tmpUrl.openConnection();
                        }
                    }
                    // Stored before any I/O so that cancelHTTP and the catch blocks can disconnect
                    // it.
                    activeConnection = c;
                    // Automatic redirects are turned off only when the flag is clear, because the
                    // loop below then follows Location itself.
                    if ((flags & HTTP_FLAG_NO_RFC2616_REDIRECT) == 0) {
                        c.setInstanceFollowRedirects(false);
                    }
                    c.setDoInput(true);
                    // Both timeouts come from arg2[0] in milliseconds; exceeding either raises
                    // SocketTimeoutException, which is reported as -5.
                    c.setReadTimeout(arg2[0]);
                    c.setConnectTimeout(arg2[0]);

                    // An unknown method value throws, and the inner catch reports -3 without
                    // retrying.
                    switch (arg2[5]) {
                        case HTTP_METHOD_POST:
                            c.setRequestMethod("POST");
                            c.setDoOutput(true);
                            break;
                        case HTTP_METHOD_HEAD:
                            c.setRequestMethod("HEAD");
                            break;
                        case HTTP_METHOD_GET:
                            c.setRequestMethod("GET");
                            break;
                        case HTTP_METHOD_OPTIONS:
                            c.setRequestMethod("OPTIONS");
                            break;
                        case HTTP_METHOD_DELETE:
                            c.setRequestMethod("DELETE");
                            break;
                        case HTTP_METHOD_PATCH:
                            c.setRequestMethod("PATCH");
                            c.setDoOutput(true);
                            break;
                        case HTTP_METHOD_PUT:
                            c.setRequestMethod("PUT");
                            c.setDoOutput(true);
                            break;
                        default:
                            throw new Exception();
                    }

                    // Headers start right after the body-kind extras; the two iter++ arguments are
                    // evaluated left to right, so each call gets the name and then the value.
                    int iter = 1 + contentType;
                    for (int i = 0; i < num_headers; i++) {
                        c.setRequestProperty(arg1[iter++], arg1[iter++]);
                    }

                    // Body kinds are tried in order: contentType 1 streams a file, then raw bytes,
                    // then a string body under HTTP_FLAG_CONTENT_TYPE, then contentType 2
                    // multipart, and otherwise form-encoded pairs.
                    if(contentType == HTTP_METHOD_POST){
                        // A chunk length of 0 lets the connection pick its default chunk size, so
                        // the file length need not be known in advance.
                        c.setChunkedStreamingMode(0);
                        InputStream fis = null;
                        // Files outside IO_ROOT_DATA are opened from the storage root path plus
                        // arg1[1]; a missing file means no body is written, not an error.
                        if (storage != JavaCallbacks.IO_ROOT_DATA) {
                            File f = new File(JavaCallbacks.getRootPath(storage) + "/" + arg1[1]);
                            if (f.exists()) {
                                fis = new FileInputStream(f);
                            }
                        } else {
                            fis = JavaCallbacks.getInputStream(arg1[1]);
                        }
                        if (fis != null) {
                            // When available() reports 0, no output stream is opened and no body
                            // is written.
                            if (fis.available() > 0) {
                                byte[] data = new byte[65536];
                                int r = 0;
                                OutputStream outputStream = c.getOutputStream();

                                // Copies in 64 KiB chunks until read returns -1; zero-length reads
                                // just loop again.
                                do {
                                    r = fis.read(data);
                                    if (r > 0) {
                                        outputStream.write(data, 0, r);
                                    }
                                } while (r >= 0);
                            }

                            fis.close();
                        }
                    }else if(bytes != null) {
                        OutputStream outputStream = c.getOutputStream();

                        outputStream.write(bytes);
                        outputStream.close();
                    }else if ((flags & HTTP_FLAG_CONTENT_TYPE) != 0) {
                        String data = null;
                        if (param_pos < arg1.length) {
                            data = arg1.length > param_pos ? arg1[param_pos] : null;
                        }
                        if (data != null) {
                            OutputStream outputStream = c.getOutputStream();
                            BufferedWriter br = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                            br.write(data);
                            br.flush();

                            br.close();
                            outputStream.close();
                        }
                    } else if(contentType == HTTP_METHOD_HEAD){
                        // Multipart form: each non-null key/value pair after the headers becomes a
                        // text part, then the file named by arg1[1] becomes a file part whose form
                        // name is arg1[2].
                        c.setChunkedStreamingMode(0);
                        String lineEnd = "\r\n";
                        String twoHyphens = "--";
                        // A random UUID inside the boundary makes a clash with the payload bytes
                        // very unlikely.
                        String boundary = "*****"
                                + UUID.randomUUID().toString() + "*****";

                        c.setRequestProperty("Content-Type",
                                "multipart/form-data;boundary=" + boundary);

                        DataOutputStream request = new DataOutputStream(
                                c.getOutputStream());

                        String boundaryMessage = twoHyphens + boundary + lineEnd;

                        // Each key sits at data_i-1 and its value at data_i; a trailing key
                        // without a value is dropped. Example: param_pos 7 and length 10 give the
                        // pair (7,8), then data_i 10 stops the loop and arg1[9] is ignored.
                        int data_i = param_pos + 1;
                        while (data_i < arg1.length) {
                            String key = arg1[data_i-1];
                            String value = arg1.length > data_i ? arg1[data_i] : null;
                            if (key != null && value != null) {
                                request.writeBytes(boundaryMessage);
                                request.writeBytes("content-disposition: form-data; name=\"" + key
                                        + "\"" + lineEnd + lineEnd + value + lineEnd);
                            }
                            data_i += 2;
                        }

                        InputStream fis = null;
                        // Total upload size used for progress: the file length, or available() for
                        // data-root streams.
                        long fis_length = 0;
                        if (storage != JavaCallbacks.IO_ROOT_DATA) {
                            File f = new File(JavaCallbacks.getRootPath(storage) + "/" + arg1[1]);
                            if (f.exists()) {
                                fis = new FileInputStream(f);
                                fis_length = f.length();
                            }
                        } else {
                            fis = JavaCallbacks.getInputStream(arg1[1]);
                            if (fis != null) fis_length = fis.available();
                        }
                        if (fis != null) {
                            if (fis.available() > 0) {
                                // Only the last path segment is sent as the filename, e.g.
                                // dir/sub/a.png becomes a.png.
                                String fileName = arg1[1];
                                if (fileName.contains(File.separator)) {
                                    fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                                }

                                request.writeBytes(boundaryMessage);
                                request.writeBytes("content-disposition: form-data; name=\"" + arg1[2]
                                        + "\";" + " filename=" + "\"" + fileName + "\"" + lineEnd);
                                request.writeBytes(lineEnd);

                                int bytesRead, step = 65536;
                                byte[] buffer = new byte[step];

                                Object[] progressArgs = null;

                                // The progress argument is the total size as a NUL-terminated
                                // decimal string, built once and passed with each chunk's byte
                                // count.
                                if (progressiveFlag != 0) {
                                    progressArgs = new Object[]{(Long.toString(fis_length) + '\0').getBytes()};
                                }

                                do {
                                    bytesRead = fis.read(buffer);
                                    if (bytesRead > 0) {
                                        request.write(buffer, 0, bytesRead);
                                        if (progressiveFlag != 0) {
                                            JavaCallbacks.HTTPRequestProgressive(bytesRead, progressArgs);
                                        }
                                    }
                                } while (bytesRead >= 0);

                                request.writeBytes(lineEnd);
                            }
                            fis.close();
                        }
                        // The closing delimiter is the boundary with two hyphens on both sides.
                        request.writeBytes(twoHyphens + boundary + twoHyphens);
                        request.close();
                    } else {
                        // Default body: non-null pairs are URL-encoded and joined with &, e.g. a/1
                        // and b/"x y" give a=1&b=x%20y; nothing is written if no pair qualifies.
                        Uri.Builder finalData = new Uri.Builder();
                        boolean has_data = false;
                        int data_i = param_pos + 1;
                        String key, value;
                        while (data_i < arg1.length) {
                            key = arg1[data_i-1];
                            value = arg1.length > data_i ? arg1[data_i] : null;
                            if (key != null && value != null) {
                                finalData.appendQueryParameter(key, value);
                                has_data = true;
                            }
                            data_i += 2;
                        }
                        if (has_data) {
                            OutputStream outputStream = c.getOutputStream();

                            BufferedWriter br = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                            br.write(finalData.build().getEncodedQuery());
                            br.flush();

                            br.close();
                            outputStream.close();
                        }
                    }

                    // A cancel during upload skips connecting and reading the response.
                    if (!cancelled) {
                        c.connect();
                        response_code = c.getResponseCode();

                        // The manual redirect runs only when automatic following was switched off
                        // above.
                        if(((flags & HTTP_FLAG_NO_RFC2616_REDIRECT) == 0) && (response_code/100) == 3){
                            String location = c.getHeaderField("Location");

                            if (location != null) {
                                if (location.startsWith("/")) {
                                    String[] domain = url.split("/");
                                    location = domain[0] + "//" + domain[2] + location;
                                } else if (url.toLowerCase().startsWith("https") && !location.toLowerCase().startsWith("https")){
                                    location = null;
                                }
                            }

                            if (location != null) {
                                // Retries by restarting the outer loop with the new URL; continue
                                // skips reading this response's body.
                                if (countdown >= 0) {
                                    c.disconnect();
                                    countdown--;
                                    url = location;
                                    tryAgain = true;
                                    continue;
                                } else {
                                    // Past the limit the status is replaced with 310, and this
                                    // response's body is read as the result.
                                    response_code = 310;
                                }
                            }
                        }

                        // When an error stream is present, its body is still read and delivered,
                        // but with fail_reason -3.
                        InputStream inputStream = c.getErrorStream();

                        if (inputStream != null) {
                            fail_reason = -3;
                        } else {
                            inputStream = c.getInputStream();
                            fail_reason = 0;
                        }

                        // Buffered mode collects the full body, then appends a 0 byte so the
                        // receiver gets a NUL-terminated buffer; an empty body leaves b null.
                        if (chunkedMode == 0) {
                            ByteArrayOutputStream outBuf = new ByteArrayOutputStream(4096);
                            int step = 65536;
                            byte data[] = new byte[step];
                            int i = 0;

                            do {
                                if (-1 == (i = inputStream.read(data))) {
                                    break;
                                }
                                // Checked after each read, so a cancel aborts through the inner
                                // catch, which disconnects.
                                if (cancelled) {
                                    throw new Exception();
                                }
                                outBuf.write(data, 0, i);
                            } while (true);

                            if (outBuf.size() > 0) {
                                outBuf.write(0);
                                b = outBuf.toByteArray();
                            }

                            outBuf.close();

                            Handle_First_Data(c);
                            Handle_Last_Data(c);
                        } else {
                            // Streaming mode passes each chunk to HTTPResultProgressive, with
                            // args[0] the shared 64 KiB buffer and args[1] the expected total as a
                            // NUL-terminated decimal string.
                            int step = 65536;
                            byte data[] = new byte[step];
                            Object args[] = new Object[2];

                            int index = 0;
                            boolean first = true;

                            args[0] = data;
                            // This is -1 when the server sends no Content-Length.
                            int contentLength = c.getContentLength();
                            args[1] = (Integer.toString(contentLength) + '\0').getBytes();

                            for(;;)
                            {
                                int i = inputStream.read(data);
                                if(i == -1)
                                {
                                    Handle_Last_Data(c);
                                    break;
                                }
                                if(cancelled)
                                {
                                    throw new Exception();
                                }
                                if(i <= 0)
                                {
                                    continue;
                                }
                                // The content type is reported on the first non-empty chunk, so an
                                // empty body never triggers it in this mode.
                                if(first)
                                {
                                    first = false;
                                    Handle_First_Data(c);
                                }
                                index += i;
                                // When the bytes read so far plus those already buffered exceed
                                // the expected total, the total is raised. Example: with an
                                // unknown length of -1, a first chunk of 1000 and 500 available
                                // give j 1500, so args[1] becomes 1500.
                                int j = index + inputStream.available();
                                if(j > contentLength)
                                {
                                    args[1] = (Integer.toString(j) + '\0').getBytes();
                                    contentLength = j;
                                }
                                JavaCallbacks.HTTPResultProgressive(args, i);
                            }
                        }
                        inputStream.close();
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    Log.v(TAG, e.toString());
                    fail_reason = -5;
                    if (activeConnection != null) activeConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, e.toString());
                    fail_reason = -3;
                    if (activeConnection != null) activeConnection.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, e.toString());
            fail_reason = -3;
        }

        // When cancelled, no result callback runs and currentWebPostTask is left unchanged.
        activeConnection = null;
        if (!cancelled) {
            JavaCallbacks.HTTPResult(fail_reason, b);
            JavaCallbacks.currentWebPostTask = null;
        }
        return null;
    }

    /**
     * Shared by all tasks; the two TLS factories and the verifier are created lazily on first
     * HTTPS use, and a non-null forceWiFiNetwork routes every new connection through that network.
     */
    static SSLSocketFactory socketFactory = null;
    static SSLSocketFactory forceWifiSocketFactory = null;
    static HostnameVerifier platformHostnameVerifier = null;
    static Network forceWiFiNetwork = null;

    /**
     * Delegates every check to the first trust manager of the default factory initialised with a
     * null KeyStore, which is the system trust store.
     */
    protected static class PlatformX509TrustManager implements X509TrustManager {
        private final X509TrustManager platform;

        public PlatformX509TrustManager() throws Exception {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            platform = (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            platform.checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            platform.checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }

    /**
     * Wraps a default TLS socket factory and binds each socket it creates to forceWiFiNetwork.
     */
    protected static class ForceWifiSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory internalSSLSocketFactory;

        public ForceWifiSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            internalSSLSocketFactory = context.getSocketFactory();
        }

        public String[] getDefaultCipherSuites() {
            return internalSSLSocketFactory.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return internalSSLSocketFactory.getSupportedCipherSuites();
        }

        public Socket createSocket() throws IOException {
            return forceWifFiOnSocket(internalSSLSocketFactory.createSocket());
        }

        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return forceWifFiOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return forceWifFiOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return forceWifFiOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return forceWifFiOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return forceWifFiOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Binding happens only while a network is forced; with forceWiFiNetwork null, the socket
         * is returned unchanged.
         */
        private Socket forceWifFiOnSocket(Socket socket) throws IOException {
            if (socket != null && WebPostTask.forceWiFiNetwork != null) {
                WebPostTask.forceWiFiNetwork.bindSocket(socket);
            }
            return socket;
        }
    }

    /**
     * Sets the flag first so the loops abort, then disconnects on a new thread so the caller does
     * not wait on network teardown; errors from disconnect are ignored. With no active connection,
     * only the flag is set.
     */
    protected void cancelHTTP() {
        cancelled = true;
        final HttpURLConnection connectionToClose = activeConnection;
        if(connectionToClose == null)
        {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    connectionToClose.disconnect();
                } catch(Exception e) {

                }
            }
        }).start();
    }
}
