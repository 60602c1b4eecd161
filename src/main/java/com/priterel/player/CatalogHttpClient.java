/*
 * Fetches a URL with one GET and returns its body as UTF-8 text, throwing an IOException when the
 * status is not 2xx or the body grows past a byte cap.
 */
package com.priterel.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET for catalogs and guides. Failures throw: a status outside 2xx as exactly
 * "HTTP " plus the code, which MainActivity.fetchCatalog turns into "Origem retornou HTTP nnn".
 */
public final class CatalogHttpClient {
    private CatalogHttpClient() { }

    /**
     * timeoutMs bounds connecting and each single read, not the whole transfer, and maxBytes is an
     * inclusive cap on the raw body.
     */
    public static String read(String url, int timeoutMs, int maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new IOException("HTTP " + status);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream()) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // The check runs before writing, so a body of exactly maxBytes passes: with a
                    // cap of 10, reads of 8 then 3 bytes fail at 11.
                    if (body.size() + read > maxBytes) throw new IOException("Body over " + maxBytes + " bytes");
                    body.write(buffer, 0, read);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on success and after every throw above.
            connection.disconnect();
        }
    }
}
