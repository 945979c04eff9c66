package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Trim {@code curl} HTTP-response output while keeping the status
 * line and a whitelist of headers, then route the body through the right content
 * transform: {@code text/html} to {@link HtmlStripTransform}, {@code
 * application/json} to {@link JsonSchemaExtractTransform}, anything else to a
 * byte cap (4 KiB by default). The delegates' ids and fingerprints become part of
 * this transform's {@linkplain #configFingerprint() fingerprint}.
 *
 * <h2>Pinned decisions</h2>
 * <ul>
 *   <li>Detection: the first non-blank line matches {@code HTTP/<digit>...}, or
 *       any line carries a curl verbose {@code < } / {@code > <METHOD> } prefix.
 *       Otherwise {@code PassThrough("not a curl/HTTP response")}.</li>
 *   <li>Kept headers (case-insensitive): {@code Content-Type}, {@code Content-Length},
 *       {@code Transfer-Encoding}, {@code Location}. Every other header is dropped.</li>
 *   <li>For curl-verbose input, only {@code < } response lines are considered as
 *       headers, with the prefix stripped before header filtering.</li>
 *   <li>Output is the {@code "\n"}-joined status + kept header lines, one blank
 *       line, then the processed body ({@code headers + "\n\n" + body}).</li>
 *   <li>Body routing uses the lower-cased {@code Content-Type} value's prefix. The
 *       body is trimmed before processing.</li>
 *   <li>A compressed response MUST still contain a response status line; a
 *       request-only output returns {@code PassThrough}.</li>
 *   <li>Body caps: delegate results pass through unchanged; non-HTML/non-JSON
 *       bodies are capped at {@code bodyCap} bytes with a
 *       {@code "\n… (N bytes omitted)"} suffix, N being the number of UTF-8 bytes
 *       dropped.</li>
 * </ul>
 */
public final class CurlHttpResponseTransform implements CompressionTransform {

	/** Default 4 KiB cap for non-HTML/non-JSON response bodies. */
	public static final int DEFAULT_BODY_CAP = 4 * 1024;

	/** A response status line: {@code HTTP/1.1 200 OK}, etc. */
	private static final Pattern STATUS_LINE = Pattern.compile("^HTTP/\\d", Pattern.MULTILINE);

	/** Curl verbose response/request prefixes. */
	private static final Pattern CURL_RESP = Pattern.compile("^< ");
	private static final Pattern CURL_REQ = Pattern.compile("^> [A-Z]+ ");

	private final HtmlStripTransform htmlStrip;
	private final JsonSchemaExtractTransform jsonExtract;
	private final TokenEstimator estimator;
	private final int bodyCap;

	/** Uses {@link #DEFAULT_BODY_CAP} for non-HTML/non-JSON bodies. */
	public CurlHttpResponseTransform(
			HtmlStripTransform htmlStrip, JsonSchemaExtractTransform jsonExtract, TokenEstimator estimator) {
		this(htmlStrip, jsonExtract, estimator, DEFAULT_BODY_CAP);
	}

	public CurlHttpResponseTransform(
			HtmlStripTransform htmlStrip, JsonSchemaExtractTransform jsonExtract, TokenEstimator estimator, int bodyCap) {
		this.htmlStrip = Objects.requireNonNull(htmlStrip, "htmlStrip");
		this.jsonExtract = Objects.requireNonNull(jsonExtract, "jsonExtract");
		this.estimator = Objects.requireNonNull(estimator, "estimator");
		// A negative cap is clamped to 0, which replaces every capped non-empty body with only the
		// omitted-bytes suffix.
		this.bodyCap = Math.max(0, bodyCap);
	}

	@Override
	public String id() {
		return "tool-output.curl-http-response";
	}

	/** Fingerprint records the delegates' fingerprints so a delegate change invalidates. */
	@Override
	public String configFingerprint() {
		String base = "delegates:" + htmlStrip.id() + ":" + htmlStrip.configFingerprint()
				+ ";" + jsonExtract.id() + ":" + jsonExtract.configFingerprint();
		// The default cap adds nothing to the fingerprint; any other cap appends it, e.g.
		// `;bodyCap=1024`.
		return bodyCap == DEFAULT_BODY_CAP ? base : base + ";bodyCap=" + bodyCap;
	}

	@Override
	public boolean appliesTo(ToolOutputContext ctx) {
		return isHttpResponse(ctx.text());
	}

	@Override
	public CompressionOutcome compress(ToolOutputContext ctx) {
		String text = ctx.text();
		// Detection is repeated here, so compress is correct even when appliesTo was not called
		// first.
		if (!isHttpResponse(text)) {
			return CompressionOutcome.passThrough("not a curl/HTTP response");
		}
		String[] lines = TransformLines.split(text);
		// One `< ` or `> METHOD ` line anywhere makes the whole input verbose; from then on, only
		// `<` lines can supply headers.
		boolean curlVerbose = isCurlVerbose(lines);

		List<String> headerSummary = new ArrayList<>();
		String contentType = null;
		int bodyStart = -1;

		// Pass 1: walk lines, build the kept-header summary, and for plain HTTP
		// output find the blank line that separates headers from body.
		for (int i = 0; i < lines.length; i++) {
			String raw = lines[i];
			String header = curlVerbose ? stripCurlPrefix(raw) : raw;
			if (header == null) {
				continue; // not a `<` response line in curl-verbose mode
			}
			// In verbose mode the walk never stops at the blank `<` line, so every `< ` line in
			// the output is considered, including those of later responses.
			if (!curlVerbose && header.isEmpty()) {
				if (headerSummary.isEmpty()) {
					continue; // blank line before any header
				}
				bodyStart = i + 1;
				break;
			}
			if (STATUS_LINE.matcher(header).find()) {
				headerSummary.add(header);
				continue;
			}
			String ct = matchHeader(header, "content-type");
			if (ct != null) {
				// Lower-cased for routing. If the header repeats, the last value wins.
				contentType = ct.toLowerCase(Locale.ROOT);
				headerSummary.add(header);
				continue;
			}
			if (isKeptHeader(header)) {
				headerSummary.add(header);
			}
		}

		// A compressed response must carry a status line. Without one the
		// input is a request echo (request-only output) — pass through.
		if (!hasResponseStatusLine(headerSummary)) {
			return CompressionOutcome.passThrough("curl request without response");
		}

		// Pass 2: extract the body.
		String body = curlVerbose ? curlBody(lines) : (bodyStart >= 0 ? joinFrom(lines, bodyStart) : "");
		String renderedBody = routeBody(ctx, body, contentType);

		StringBuilder sb = new StringBuilder();
		sb.append(String.join("\n", headerSummary));
		// The blank separator is always written, so an empty body leaves the output ending in
		// `\n\n`.
		sb.append("\n\n");
		sb.append(renderedBody);

		String result = sb.toString();
		long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
		long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
		if (bytesOut >= bytesIn) {
			return CompressionOutcome.passThrough("no saving");
		}
		CompressionStats stats = new CompressionStats(
				bytesIn, bytesOut, estimator.estimateTokens(text), estimator.estimateTokens(result));
		return CompressionOutcome.compressed(FunctionCallOutputValue.of(result), stats, true);
	}

	/** Dispatches the body through the delegate for its content type, else caps it. */
	private String routeBody(ToolOutputContext ctx, String body, String contentType) {
		// An empty body bypasses both delegates and the cap.
		if (body.isEmpty()) {
			return body;
		}
		// Prefix matching lets parameters through, so `text/html; charset=utf-8` still routes to
		// the HTML delegate.
		if (contentType != null && contentType.startsWith("text/html")) {
			return delegate(htmlStrip, ctx, body);
		}
		if (contentType != null && contentType.startsWith("application/json")) {
			return delegate(jsonExtract, ctx, body);
		}
		return capBody(body);
	}

	/**
	 * Runs a delegate against {@code body}. A compressed outcome's text is used
	 * verbatim; any other outcome returns the original body unchanged.
	 */
	private static String delegate(CompressionTransform delegate, ToolOutputContext ctx, String body) {
		// The sub-context keeps the caller's path, call id, tool name and arguments, replacing
		// only the output with the body.
		ToolOutputContext subCtx = new ToolOutputContext(
				ctx.orPath(), ctx.callId(), ctx.toolName(), ctx.arguments(), FunctionCallOutputValue.of(body));
		CompressionOutcome outcome = delegate.compress(subCtx);
		// Any outcome other than Compressed falls back to the already-trimmed body.
		if (outcome instanceof CompressionOutcome.Compressed c) {
			return c.value().asText();
		}
		return body;
	}

	/** Returns the body unchanged up to {@link #bodyCap} bytes, else head + suffix. */
	private String capBody(String body) {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (bytes.length <= bodyCap) {
			return body;
		}
		// Find the longest code-point prefix whose UTF-8 encoding fits within the cap.
		int byteCount = 0;
		int charEnd = 0;
		while (charEnd < body.length()) {
			int cp = body.codePointAt(charEnd);
			int cpBytes = utf8ByteLength(cp);
			if (byteCount + cpBytes > bodyCap) {
				break;
			}
			byteCount += cpBytes;
			// Advances by two chars for a supplementary code point, keeping charEnd on a
			// code-point boundary.
			charEnd += Character.charCount(cp);
		}
		String head = body.substring(0, charEnd);
		int omitted = bytes.length - byteCount;
		return head + "\n… (" + omitted + " bytes omitted)";
	}

	private static int utf8ByteLength(int codePoint) {
		if (codePoint <= 0x7F) {
			return 1;
		}
		if (codePoint <= 0x7FF) {
			return 2;
		}
		if (codePoint <= 0xFFFF) {
			return 3;
		}
		return 4;
	}

	// --------------------------------------------------------------------- detection helpers

	/**
	 * A response carries a status line. A request-only curl output (request
	 * echoed, no response) has no {@code HTTP/} status line; it must pass through.
	 */
	private static boolean hasResponseStatusLine(List<String> headerSummary) {
		for (String header : headerSummary) {
			if (STATUS_LINE.matcher(header).find()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHttpResponse(String text) {
		// The status line is only looked for on the first non-blank line, so a
		// stray `HTTP/1.1 401` further down does not trigger detection.
		String[] lines = TransformLines.split(text);
		// Only the first non-blank line is checked for a status line; otherwise detection falls
		// back to the curl-verbose prefixes.
		for (String line : lines) {
			if (line.isBlank()) {
				continue;
			}
			if (STATUS_LINE.matcher(line).find()) {
				return true;
			}
			break;
		}
		return isCurlVerbose(lines);
	}

	private static boolean isCurlVerbose(String[] lines) {
		for (String line : lines) {
			if (CURL_RESP.matcher(line).find() || CURL_REQ.matcher(line).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Strips a leading curl {@code < } response prefix from a line. Returns
	 * {@code ""} for a bare {@code <} line and {@code null} for any other line
	 * (caller drops it).
	 */
	private static String stripCurlPrefix(String line) {
		if (line.startsWith("< ")) {
			return line.substring(2);
		}
		if (line.equals("<")) {
			return "";
		}
		return null;
	}

	/**
	 * Extracts the body of a curl-verbose response: the lines after the first blank
	 * {@code <} line, trimmed.
	 */
	private static String curlBody(String[] lines) {
		int start = -1;
		for (int i = 0; i < lines.length; i++) {
			String stripped = stripCurlPrefix(lines[i]);
			// Everything after the first bare `<` line becomes body, unfiltered, including later
			// `<`, `>` or `*` lines.
			if (stripped != null && stripped.isEmpty()) {
				start = i + 1;
				break;
			}
		}
		if (start < 0) {
			return "";
		}
		List<String> bodyLines = new ArrayList<>();
		for (int i = start; i < lines.length; i++) {
			bodyLines.add(lines[i]);
		}
		return String.join("\n", bodyLines).strip();
	}

	/** Joins lines {@code from..end} into a single trimmed body string. */
	private static String joinFrom(String[] lines, int from) {
		List<String> body = new ArrayList<>();
		for (int i = from; i < lines.length; i++) {
			body.add(lines[i]);
		}
		return String.join("\n", body).strip();
	}

	private static boolean isKeptHeader(String header) {
		return matchHeader(header, "content-type") != null
				|| matchHeader(header, "content-length") != null
				|| matchHeader(header, "transfer-encoding") != null
				|| matchHeader(header, "location") != null;
	}

	/**
	 * Case-insensitively matches a header named {@code name} (the trimmed text
	 * before the first colon), returning the trimmed value, or {@code null} if the
	 * line is not that header.
	 */
	private static String matchHeader(String header, String name) {
		int colon = header.indexOf(':');
		// A line with no colon, or one starting with a colon, is never a header.
		if (colon <= 0) {
			return null;
		}
		// The name is trimmed before comparing, so `Content-Type : text/html` matches.
		if (!header.substring(0, colon).trim().equalsIgnoreCase(name)) {
			return null;
		}
		return header.substring(colon + 1).trim();
	}

	@Override
	public CompressionPriority priority() {
		return CompressionPriority.STRUCTURAL;
	}
}
