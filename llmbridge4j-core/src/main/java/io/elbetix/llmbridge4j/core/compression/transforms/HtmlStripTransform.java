package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips HTML tags and decodes entities, keeping the readable text content.
 *
 * <p>The text must look like HTML (see {@link #HTML_SIGNAL}). Comments and {@code <script>}/{@code <style>}
 * elements are dropped, other tags are removed (block tags become line breaks), the {@code <title>} is
 * emitted as a heading and {@code <a href>} URLs are kept next to their link text.
 *
 * <p>Pass-through (never an error) if the input isn't HTML, the strip throws, or the stripped text is
 * not smaller.
 */
public final class HtmlStripTransform implements CompressionTransform {

    /** An HTML signal: a doctype or one of a few document-level opening tags. */
    private static final Pattern HTML_SIGNAL = Pattern.compile(
            "<(?:!doctype\\s+html|html|head|body|div|title)(?:[\\s>/]|$)",
            Pattern.CASE_INSENSITIVE
    );

    private final TokenEstimator estimator;

    public HtmlStripTransform(TokenEstimator estimator) {
        // Fails at construction rather than on the first compress call.
        this.estimator = Objects.requireNonNull(estimator, "estimator");
    }

    @Override
    public String id() {
        return "tool-output.html-strip";
    }

    @Override
    public boolean appliesTo(ToolOutputContext ctx) {
        return isHtml(ctx.text());
    }

    @Override
    public CompressionOutcome compress(ToolOutputContext ctx) {
        String text = ctx.text();
        // compress repeats the appliesTo check, so a direct call on non-HTML text passes through
        // instead of being stripped.
        if (!isHtml(text)) {
            return CompressionOutcome.passThrough("not html");
        }
        String result;
        try {
            result = strip(text);
        } catch (RuntimeException e) {
            return CompressionOutcome.passThrough("html strip failed: " + e.getClass().getSimpleName());
        }
        // Sizes are compared in UTF-8 bytes, not chars. An equal size counts as no saving.
        long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
        long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
        if (bytesOut >= bytesIn) {
            return CompressionOutcome.passThrough("no saving");
        }
        CompressionStats stats = new CompressionStats(
                bytesIn,
                bytesOut,
                estimator.estimateTokens(text),
                estimator.estimateTokens(result)
        );
        return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
    }

    private static boolean isHtml(String text) {
        // find() is unanchored, so one matching tag anywhere is enough. The trailing group stops
        // "<divider" or "<header" from counting as "<div" or "<head".
        return HTML_SIGNAL.matcher(text).find();
    }

    // ---- stripping ----------------------------------------------------------------------------------

    /** Walk the HTML once, emitting readable text and dropping tag markup + script/style blocks. */
    private static String strip(String html) {
        // The title is collected apart from the body so it is always emitted first as a heading,
        // wherever it sits in the document.
        StringBuilder title = new StringBuilder();
        StringBuilder body = new StringBuilder();
        int n = html.length();
        int i = 0;
        while (i < n) {
            char c = html.charAt(i);
            if (c != '<') {
                body.append(c);
                i++;
                continue;
            }
            // markup
            if (html.startsWith("<!--", i)) {
                // An unterminated comment swallows the rest of the input.
                int end = html.indexOf("-->", i + 4);
                i = end < 0 ? n : end + 3;
                continue;
            }
            // The first '>' ends the tag, including a '>' inside a quoted attribute value.
            int tagEnd = html.indexOf('>', i);
            if (tagEnd < 0) {
                // stray '<' with no closer — keep the rest as text
                body.append(html, i, n);
                break;
            }
            String tagBody = html.substring(i + 1, tagEnd); // attributes + name, no angle brackets
            String tagName = tagName(tagBody);
            String lower = tagName.toLowerCase(Locale.ROOT);
            if (lower.equals("script") || lower.equals("style")) {
                // Also matches a closing "</script>", because tagName drops the slash. With no
                // later closing tag, everything after it is dropped.
                int close = indexOfCloseTag(html, tagEnd + 1, lower);
                i = close < 0 ? n : close + 1; // skip past the closing tag's '>'
                continue;
            }
            if (lower.equals("title")) {
                int close = indexOfCloseTag(html, tagEnd + 1, "title");
                // The inner text ends at the '<' that opens the closing tag, found by searching
                // back from its '>'.
                String inner = close < 0 ? html.substring(tagEnd + 1, n) : html.substring(tagEnd + 1, html.lastIndexOf('<', close));
                title.append(stripInnerTags(inner));
                // Several <title> elements are concatenated into one heading.
                i = close < 0 ? n : indexAfterCloseTag(html, tagEnd + 1, "title");
                continue;
            }
            // The slash test keeps a stray "</a>" out of this branch.
            if (lower.equals("a") && !tagBody.startsWith("/")) {
                // keep "text (url)"
                String href = extractHref(tagBody);
                int close = indexOfCloseTag(html, tagEnd + 1, "a");
                if (close >= 0) {
                    // The link text runs to the first "</a>" after the opening tag.
                    String inner = html.substring(tagEnd + 1, html.lastIndexOf('<', close));
                    String linkText = stripInnerTags(inner).trim();
                    if (href != null && !href.isBlank()) {
                        body.append(linkText.isEmpty() ? href : linkText + " (" + href + ")");
                    } else {
                        body.append(linkText);
                    }
                    i = indexAfterCloseTag(html, tagEnd + 1, "a");
                    continue;
                }
                // unclosed <a> — fall through to generic tag drop
            }
            // Both opening and closing block tags add a break. For example, "<p>a</p><p>b</p>"
            // gives "\na\n\nb\n" before whitespace collapsing.
            if (isBlockTag(lower)) {
                body.append('\n');
            }
            i = tagEnd + 1; // drop the tag itself
        }

        // Entities are decoded after tags are removed, so "&lt;b&gt;" ends up as the literal text
        // "<b>", not as a tag.
        String decodedTitle = collapseInline(decodeEntities(title.toString())).trim();
        String decodedBody = collapseWhitespace(decodeEntities(body.toString()));
        StringBuilder out = new StringBuilder();
        if (!decodedTitle.isEmpty()) {
            out.append("# ").append(decodedTitle).append('\n');
        }
        out.append(decodedBody);
        return out.toString();
    }

    /** Drop tags from an inner-text run (used for {@code <title>} and {@code <a>} text). */
    private static String stripInnerTags(String inner) {
        if (inner.indexOf('<') < 0) {
            return inner;
        }
        StringBuilder sb = new StringBuilder(inner.length());
        int i = 0;
        int n = inner.length();
        while (i < n) {
            char c = inner.charAt(i);
            if (c != '<') {
                sb.append(c);
                i++;
                continue;
            }
            int end = inner.indexOf('>', i);
            // Unlike strip, an unterminated '<' here drops the rest of the inner text.
            if (end < 0) {
                break;
            }
            String tagName = tagName(inner.substring(i + 1, end));
            String lower = tagName.toLowerCase(Locale.ROOT);
            if (lower.equals("script") || lower.equals("style")) {
                // With no closing tag this returns the input length, which ends the loop.
                i = indexAfterCloseTag(inner, end + 1, lower); // skip the whole element body
                continue;
            }
            i = end + 1;
        }
        return sb.toString();
    }

    /** Tag name of {@code <name attr...>} / {@code </name>}, without angle brackets. */
    private static String tagName(String tagBody) {
        // For example, "/div" gives "div", "br/" gives "br", and "!DOCTYPE html" gives "", because
        // '!' is not a name char.
        int start = 0;
        if (start < tagBody.length() && tagBody.charAt(start) == '/') {
            start++;
        }
        int end = start;
        while (end < tagBody.length() && isNameChar(tagBody.charAt(end))) {
            end++;
        }
        return tagBody.substring(start, end);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == ':';
    }

    /** Index of the {@code >} that closes the next {@code </name … >} after `from`, or -1. */
    private static int indexOfCloseTag(String html, int from, String name) {
        int idx = indexOfOpenAngleClose(html, from, name);
        if (idx < 0) {
            return -1;
        }
        // Returns the first '>' after the '<', so the returned index always belongs to that
        // closing tag.
        return html.indexOf('>', idx);
    }

    /** Index just after the closing tag's {@code >}, or the whole length if not found. */
    private static int indexAfterCloseTag(String html, int from, String name) {
        int gt = indexOfCloseTag(html, from, name);
        return gt < 0 ? html.length() : gt + 1;
    }

    /** Index of the {@code <} opening the next {@code </name …} tag after `from`. */
    private static int indexOfOpenAngleClose(String html, int from, String name) {
        int n = html.length();
        for (int i = from; i < n; ) {
            int lt = html.indexOf('<', i);
            // A '<' as the last char cannot begin a closing tag.
            if (lt < 0 || lt + 1 >= n) {
                return -1;
            }
            if (html.charAt(lt + 1) == '/') {
                // One extra char is taken after the name so prefixes don't match. For name "a",
                // "</abbr>" yields "ab", not "a". The comparison ignores case.
                String candidate = tagName(html.substring(lt + 1, Math.min(n, lt + 2 + name.length() + 1)));
                if (candidate.equalsIgnoreCase(name)) {
                    return lt;
                }
            }
            i = lt + 1;
        }
        return -1;
    }

    private static String extractHref(String tagBody) {
        Matcher m = HREF.matcher(tagBody);
        if (m.find()) {
            String quoted = m.group(1);
            // Group 1 is the double-quoted value and group 2 the single-quoted one. Unquoted
            // values never match.
            return quoted != null ? quoted : m.group(2);
        }
        return null;
    }

    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);

    /** Tags that should introduce a line break so prose stays readable. */
    private static boolean isBlockTag(String lower) {
        return switch (lower) {
            case "p", "div", "br", "li", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "section", "article", "header", "footer", "nav", "table", "blockquote", "pre" -> true;
            default -> false;
        };
    }

    // ---- text post-processing -----------------------------------------------------------------------

    /** Decode the common HTML entities (named + numeric) to their characters. */
    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c != '&') {
                sb.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i);
            // At most 9 chars may sit between '&' and ';', which is enough for "&#x10FFFF;".
            // Longer or unterminated runs keep the '&' as text.
            if (semi < 0 || semi - i > 10) {
                sb.append(c);
                i++;
                continue;
            }
            String entity = s.substring(i + 1, semi);
            String decoded = decodeOne(entity);
            if (decoded != null) {
                sb.append(decoded);
                i = semi + 1;
            } else {
                // An unknown entity keeps its '&' and scanning resumes at the next char, so the
                // rest of it stays literal.
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static String decodeOne(String entity) {
        // Named entities are matched case-sensitively, so "&AMP;" is left as is.
        return switch (entity) {
            case "amp" -> "&";
            case "lt" -> "<";
            case "gt" -> ">";
            case "quot" -> "\"";
            case "apos" -> "'";
            case "nbsp" -> " ";
            default -> {
                if (entity.equals("#39")) {
                    yield "'";
                }
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    yield codePoint(entity.substring(2), 16);
                }
                if (entity.startsWith("#")) {
                    yield codePoint(entity.substring(1), 10);
                }
                yield null;
            }
        };
    }

    private static String codePoint(String digits, int radix) {
        if (digits.isEmpty()) {
            return null;
        }
        try {
            int cp = Integer.parseInt(digits, radix);
            // Rejects zero, negative values such as "&#-5;", and anything above the Unicode range.
            // Digits that overflow int fail in parseInt and give null.
            if (cp <= 0 || cp > 0x10FFFF) {
                return null;
            }
            return new String(Character.toChars(cp));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Collapse all whitespace runs to a single space (for the title). */
    private static String collapseInline(String s) {
        // Unlike collapseWhitespace, this also folds newlines into a single space.
        return s.replaceAll("\\s+", " ");
    }

    /** Collapse non-newline whitespace runs to one space and limit consecutive blank lines to one. */
    private static String collapseWhitespace(String s) {
        // The limit of -1 keeps trailing empty strings, so trailing blank lines are seen.
        String[] lines = s.split("\n", -1);
        StringBuilder sb = new StringBuilder(s.length());
        // Starting as true drops leading blank lines. Empty input gives "".
        boolean prevBlank = true;
        for (String line : lines) {
            String collapsed = line.replaceAll("[ \\t\\f\\x0B]+", " ").strip();
            boolean blank = collapsed.isEmpty();
            if (blank && prevBlank) {
                continue;
            }
            sb.append(collapsed).append('\n');
            prevBlank = blank;
        }
        // Every kept line gets a '\n'. This trims a trailing blank line so the output ends with
        // exactly one newline.
        while (sb.length() >= 2 && sb.charAt(sb.length() - 1) == '\n' && sb.charAt(sb.length() - 2) == '\n') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public CompressionPriority priority() {
        return CompressionPriority.STRUCTURAL;
    }
}
