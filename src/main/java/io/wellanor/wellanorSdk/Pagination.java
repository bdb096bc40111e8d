package io.wellanor.wellanorSdk;

import com.squareup.okhttp.HttpUrl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Response;

/**
 * Page numbers a list response links to in its Link header, for example
 * {@code <https://host/v1/channels?page=3&page_size=50>; rel="next"}. Each is the "page" query
 * parameter of the link with that rel, or 0 when the response has no such link.
 */
public final class Pagination {
    private static final Pattern LINK = Pattern.compile("<([^>]*)>\\s*;[^,]*?rel=\"?([^\",;\\s]+)\"?");

    final int firstPage;
    final int previousPage;
    final int nextPage;
    final int lastPage;

    Pagination(Response<?> response) {
        this(response.headers().get("Link"));
    }

    Pagination(String linkHeader) {
        int first = 0, previous = 0, next = 0, last = 0;
        if (linkHeader != null) {
            Matcher matcher = LINK.matcher(linkHeader);
            while (matcher.find()) {
                int page = pageOf(matcher.group(1));
                switch (matcher.group(2)) {
                    case "first": first = page; break;
                    case "prev": previous = page; break;
                    case "next": next = page; break;
                    case "last": last = page; break;
                    default: break;
                }
            }
        }
        this.firstPage = first;
        this.previousPage = previous;
        this.nextPage = next;
        this.lastPage = last;
    }

    private static int pageOf(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        String page = parsed != null ? parsed.queryParameter("page") : null;
        try {
            return page != null ? Integer.parseInt(page) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
