/*
 * Encodes an id from the bot so that it fits into a request path as one segment.
 */
package eu.mc.sync.rest.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Turns command and file request ids into single URL path segments.
 */
final class UrlIds {

    private UrlIds() {
    }

    /**
     * The id percent-encoded as UTF-8, with a space as {@code %20} rather than the form
     * encoding's {@code +}, so a slash or a question mark in an id cannot change the path.
     * For example "a b/c" gives "a%20b%2Fc".
     */
    static String encode(String id) {
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
