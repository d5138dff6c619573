/*
 * Builds HttpClient contexts that carry SquashTM credentials and runs GET requests against
 * SquashTM. The results come back either as a JSON body string or as a downloaded file in Base64
 * with a guessed MIME type. Callers first get a context from createHttpClientContext, which picks
 * token or login/password credentials. They then pass it, with the same config, to
 * makeRestCallToSquash or downloadImageAsBase64. Each request method opens and closes its own
 * client, so calls share only the credentials in the context.
 */
package org.bravibex.plugin.jira.Xsquash.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.bravibex.plugin.jira.Xsquash.domain.model.jira.SquashServerConfig;

public class SquashRestApiRequestUtil {
    private static final Logger log = Logger.getLogger(SquashRestApiRequestUtil.class);
    private static final String HTTP_ACCEPT_HEADER_JSON_VALUE = "application/json";
    private static final String ERROR_MESSAGE_IO = "IO exception during http request to SquashTM";

    public static HttpClientContext createHttpClientContext(URI squashURI, SquashServerConfig config) {

        // Token auth is tested first, so a config that passes both resolver checks gets token
        // credentials. A config that matches neither ends in IllegalArgumentException.
        if(AuthenticationModeResolver.isTokenAuth(config)) {
            return createHttpClientContextTokenAuth(squashURI, config);
        } else if (AuthenticationModeResolver.isBasicAuth(config)) {
            return createHttpClientContextBasicAuth(squashURI, config);
        }
        throw new IllegalArgumentException("Wrong credentials, please provide either token or login/password.");
    }

    public static HttpClientContext createHttpClientContextBasicAuth(URI squashURI, SquashServerConfig config) {
        HttpClientContext context = HttpClientContext.create();

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Credentials are scoped to the host and port of the given URI. A URI with no explicit
        // port gives -1, which AuthScope treats as any port on that host.
        credentialsProvider.setCredentials(new AuthScope(squashURI.getHost(), squashURI.getPort()),
                new UsernamePasswordCredentials(config.getLogin(), config.getPassword()));
        context.setCredentialsProvider(credentialsProvider);

        return context;
    }

    public static HttpClientContext createHttpClientContextTokenAuth(URI squashURI, SquashServerConfig config) {
        HttpClientContext context = HttpClientContext.create();

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The token is stored as the password under an empty user name. The request methods also
        // send it as a Bearer header when it is non-empty.
        credentialsProvider.setCredentials(new AuthScope(squashURI.getHost(), squashURI.getPort()),
                new UsernamePasswordCredentials("", config.getToken()));
        context.setCredentialsProvider(credentialsProvider);

        return context;
    }

    public static String makeRestCallToSquash(URI squashURI, HttpClientContext context, SquashServerConfig config) {
        HttpGet httpGet = new HttpGet(squashURI);
        httpGet.setHeader(HttpHeaders.ACCEPT, HTTP_ACCEPT_HEADER_JSON_VALUE);
        // The Bearer header depends only on the token being non-null and non-empty, not on the
        // mode the resolver chose.
        if (config.getToken() != null && !config.getToken().isEmpty()) {
            httpGet.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + config.getToken());
        }

        String jsonResponse = "";

        // A new client built from system properties is created for each call. Client and response
        // are closed when the block exits, even when the status check below throws.
        try (CloseableHttpClient httpClient = HttpClients.createSystem();
             CloseableHttpResponse response = httpClient.execute(httpGet, context)) {

            // Exception is caught after "try" keyword. The Response object and httpClient are closed.

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                // The body is read before the status check so that a 403 body reaches the caller.
                // A null entity leaves the result empty.
                jsonResponse = EntityUtils.toString(entity);
            }

            // A 403 body is handed on: the plan item lookup skips an item whose body names
            // AccessDeniedException. Any other status but 200 fails the call.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && response.getStatusLine().getStatusCode() != HttpStatus.SC_FORBIDDEN) {
                throw new RuntimeException("Issue during HTTP request. Response status code: " + response.getStatusLine().getStatusCode());
            }

        } catch (IOException e) {
            // An IO failure is logged and not rethrown. The method returns whatever body was read
            // before it, which stays empty if reading never finished.
            log.error(ERROR_MESSAGE_IO, e);
        } catch (RuntimeException e) {
            log.error(e);
            throw e;
        }
        return jsonResponse;
    }

    public static Optional<ImageData> downloadImageAsBase64(URI squashURI, SquashServerConfig config, HttpClientContext context) {
        HttpGet httpGet = new HttpGet(squashURI);
        httpGet.setHeader(HttpHeaders.ACCEPT, "application/octet-stream");

        if (config.getToken() != null && !config.getToken().isEmpty()) {
            httpGet.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + config.getToken());
        }

        try (CloseableHttpClient httpClient = HttpClients.createSystem();
             CloseableHttpResponse response = httpClient.execute(httpGet, context)) {

            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, including 403, gives an empty Optional rather than an
            // exception.
            if (statusCode != HttpStatus.SC_OK) {
                log.error(String.format("HTTP request failed with status: %d for URL: %s", statusCode, squashURI));
                return Optional.empty();
            }

            try (InputStream in = response.getEntity().getContent(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {

                // The body is copied in 4096-byte chunks until read returns -1, so the whole file
                // ends up in memory.
                byte[] buffer = new byte[4096];
                int bytesRead;

                // Read all data from the InputStream
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }

                // guessContentTypeFromStream inspects the leading bytes and needs a stream that
                // supports mark and reset, which ByteArrayInputStream provides. The response's
                // Content-Type header is not consulted.
                String mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out.toByteArray()));
                if (mimeType == null) {
                    mimeType = "application/octet-stream";  // default MIME type
                }

                // Standard Base64 with padding: a 5-byte body becomes 8 characters, since
                // ceil(5/3) * 4 = 8.
                String base64Image = Base64.getEncoder().encodeToString(out.toByteArray());
                return Optional.of(new ImageData(base64Image, mimeType));

            }
        } catch (IOException e) {
            log.error("Error fetching image", e);
            return Optional.empty();
        }
    }

    /**
     * Immutable pair of the Base64-encoded bytes and the MIME type guessed for them.
     */
    public static class ImageData {
        private final String base64;
        private final String mimeType;

        public ImageData(String base64, String mimeType) {
            this.base64 = base64;
            this.mimeType = mimeType;
        }

        public String getBase64() {
            return base64;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
