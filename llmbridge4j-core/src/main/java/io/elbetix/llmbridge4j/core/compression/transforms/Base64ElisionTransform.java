package io.elbetix.llmbridge4j.core.compression.transforms;

import io.elbetix.llmbridge4j.core.compression.CompressionOutcome;
import io.elbetix.llmbridge4j.core.compression.CompressionPriority;
import io.elbetix.llmbridge4j.core.compression.CompressionStats;
import io.elbetix.llmbridge4j.core.compression.CompressionTransform;
import io.elbetix.llmbridge4j.core.compression.TokenEstimator;
import io.elbetix.llmbridge4j.core.compression.ToolOutputContext;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Elides base64 blobs (a bare Base64 run, a {@code data:<mime>;base64,} URI, or a PEM body) whose
 * payload is at least {@code minBase64Chars} long, replacing each with a
 * {@code [base64 <kind> ~<bytes> bytes sha256:<8 hex>]} stub. Structured containers (PEM, data URI)
 * are handled first so a bare pass over remaining text cannot double-match their inner payload.
 * Deterministic given the input.
 */
public final class Base64ElisionTransform implements CompressionTransform {

  /** Default floor below which a base64-looking run is left alone (so hashes, ids and short tokens are kept). */
  public static final int DEFAULT_MIN_BASE64_CHARS = 256;

  /** A {@code data:<mime>;base64,<payload>} URI; group 1 is the MIME type, group 2 the payload. */
  private static final Pattern DATA_URI = Pattern.compile(
    "data:([\\w.+-]+/[\\w.+-]+)?;base64,([A-Za-z0-9+/]+={0,2})"
  );

  /**
   * A PEM block: a {@code BEGIN <label>} line, a base64 body, and the matching {@code END <label>}
   * line. Group 1 is the key label (e.g. {@code CERTIFICATE}, {@code PRIVATE KEY}); group 2 the body,
   * which may span many wrapped lines.
   */
  private static final Pattern PEM = Pattern.compile(
    "-----BEGIN ([A-Z0-9 ]+)-----\\s*([A-Za-z0-9+/=\\s]+?)-----END \\1-----",
    Pattern.DOTALL
  );

  /**
   * Cheap pre-check so the body-spanning PEM {@link Matcher} is only created when the text can
   * contain a PEM block.
   */
  private static boolean hasPemMarkers(String text) {
    return text.contains("-----BEGIN ") && text.contains("-----END ");
  }

  /** A run of at least {@code minBase64Chars} base64 characters, followed by at most two {@code =}. */
  private final Pattern bareBlob;

  private final TokenEstimator estimator;
  private final int minBase64Chars;

  public Base64ElisionTransform(TokenEstimator estimator) {
    this(estimator, DEFAULT_MIN_BASE64_CHARS);
  }

  public Base64ElisionTransform(TokenEstimator estimator, int minBase64Chars) {
    this.estimator = Objects.requireNonNull(estimator, "estimator");
    // Letters alone are base64 characters, so a lower floor would let the bare pattern elide
    // ordinary words and identifiers.
    if (minBase64Chars < 16) {
      throw new IllegalArgumentException(
        "minBase64Chars must be >= 16, got " + minBase64Chars
      );
    }
    this.minBase64Chars = minBase64Chars;
    // The lookarounds stop a match from starting or ending inside a longer base64 run, so a run is
    // elided whole or not at all.
    this.bareBlob =
      Pattern.compile(
        "(?<![A-Za-z0-9+/])" + "[A-Za-z0-9+/]{" + minBase64Chars + ",}={0,2}" + "(?![A-Za-z0-9+/])"
      );
  }

  /** Never matches: stands in for the PEM matcher when the text has no PEM markers. */
  private static final Pattern NO_MATCH = Pattern.compile("(?!)");

  @Override
  public String id() {
    return "tool-output.base64-elision";
  }

  @Override
  public String configFingerprint() {
    return Integer.toString(minBase64Chars);
  }

  @Override
  public boolean appliesTo(ToolOutputContext ctx) {
    String text = ctx.text();
    // Structured containers first, then a bare blob anywhere else.
    Matcher du = DATA_URI.matcher(text);
    while (du.find()) {
      // The payload length includes any trailing '=' padding.
      if (du.group(2).length() >= minBase64Chars) {
        return true;
      }
    }
    if (hasPemMarkers(text)) {
      Matcher pem = PEM.matcher(text);
      while (pem.find()) {
        // Wrapped PEM lines are measured without their whitespace, the same way compress measures
        // the body.
        if (pem.group(2).replaceAll("\\s", "").length() >= minBase64Chars) {
          return true;
        }
      }
    }
    return bareBlob.matcher(text).find();
  }

  /** Running totals of what was elided, reported in the {@code audit} map. */
  private static final class ElisionTally {

    private int blobs;
    private long bytesElided;

    void count(String base64) {
      // This counts base64 characters as sent, not the decoded size shown in the stub.
      blobs++;
      bytesElided += base64.getBytes(StandardCharsets.UTF_8).length;
    }
  }

  @Override
  public CompressionOutcome compress(ToolOutputContext ctx) {
    String text = ctx.text();
    var tally = new ElisionTally();
    // Two passes, each writing into its own buffer: structured containers (PEM, data URI), then any
    // remaining bare runs. The bare pass only ever sees the already-stubbed text, so it cannot
    // double-match a container's inner payload.
    var afterStructured = new StringBuilder();
    replaceStructured(text, afterStructured, tally);
    var out = new StringBuilder();
    replaceBare(afterStructured.toString(), out, tally);
    String result = out.toString();
    // This is checked before the size guard, so the pass-through reason tells "nothing to elide"
    // apart from "no gain".
    if (tally.blobs == 0) {
      return CompressionOutcome.passThrough("no base64 blob over threshold");
    }
    long bytesIn = text.getBytes(StandardCharsets.UTF_8).length;
    long bytesOut = result.getBytes(StandardCharsets.UTF_8).length;
    // Near the floor a stub can be longer than the run it replaces. With minBase64Chars 16, a
    // 16-char run becomes a 46-char stub such as "[base64 binary-blob ~12 bytes sha256:xxxxxxxx]".
    if (bytesOut >= bytesIn) {
      return CompressionOutcome.passThrough("elision did not reduce size");
    }
    var stats =
      new CompressionStats(
        bytesIn,
        bytesOut,
        estimator.estimateTokens(text),
        estimator.estimateTokens(result)
      );
    Map<String, Long> audit = Map.of(
      "blobs",
      (long) tally.blobs,
      "bytes_elided",
      tally.bytesElided
    );
    return CompressionOutcome.compressed(
      FunctionCallOutputValue.of(result),
      stats,
      true,
      audit
    );
  }

  /**
   * Elides PEM bodies and {@code data:;base64,} URIs. {@link #hasPemMarkers} guards the body-spanning
   * PEM regex against instantiation on the (common) unstructured path; the data-URI scan always runs.
   */
  private void replaceStructured(String text, StringBuilder sink, ElisionTally tally) {
    // Replace PEM bodies first into an intermediate buffer; the data-URI pass then reads that
    // buffer and writes into `sink`.
    var pemReplaced = new StringBuilder();
    // NO_MATCH lets the same loop and appendTail run, and they then copy the text through
    // unchanged.
    Matcher pem = hasPemMarkers(text) ? PEM.matcher(text) : NO_MATCH.matcher(text);
    while (pem.find()) {
      // For example, "PRIVATE KEY" becomes "private-key", giving the kind "pem-private-key".
      // Locale.ROOT keeps the label independent of the default locale.
      String label = pem.group(1).trim().toLowerCase(Locale.ROOT).replace(' ', '-');
      // The size and hash cover only the body with its line breaks removed, while the stub
      // replaces the whole block including its BEGIN and END lines.
      String body = pem.group(2).replaceAll("\\s", "");
      if (body.length() >= minBase64Chars) {
        pem.appendReplacement(pemReplaced, Matcher.quoteReplacement(stub("pem-" + label, body)));
        tally.count(body);
      } else {
        // Kept matches are re-appended quoted, since appendReplacement would otherwise read '$'
        // and '\' in them as group references and escapes.
        pem.appendReplacement(pemReplaced, Matcher.quoteReplacement(pem.group(0)));
      }
    }
    pem.appendTail(pemReplaced);

    Matcher du = DATA_URI.matcher(pemReplaced.toString());
    while (du.find()) {
      String mime = du.group(1);
      String payload = du.group(2);
      if (payload.length() >= minBase64Chars) {
        du.appendReplacement(sink, Matcher.quoteReplacement(stub(dataUriKind(mime), payload)));
        tally.count(payload);
      } else {
        du.appendReplacement(sink, Matcher.quoteReplacement(du.group(0)));
      }
    }
    du.appendTail(sink);
  }

  /** Elides the remaining (unstructured) base64-looking runs, appending kept text unchanged. */
  private void replaceBare(String text, StringBuilder sink, ElisionTally tally) {
    Matcher m = bareBlob.matcher(text);
    while (m.find()) {
      m.appendReplacement(sink, Matcher.quoteReplacement(stub("binary-blob", m.group())));
      tally.count(m.group());
    }
    m.appendTail(sink);
  }

  /**
   * The stub replacing an elided payload: its kind, the approximate decoded size and the first 8 hex
   * chars of the payload's SHA-256.
   */
  private static String stub(String kind, String base64) {
    long decoded = decodedBytes(base64);
    return (
      "[base64 " + kind + " ~" + decoded + " bytes sha256:" + sha256First8(base64) + "]"
    );
  }

  /** The {@code data-uri} stub label, carrying the mime type when present and non-blank. */
  private static String dataUriKind(String mime) {
    return mime == null || mime.isBlank() ? "data-uri" : "data-uri " + mime;
  }

  /** Decoded byte length: {@code 3 * (length / 4) - padding}. */
  private static long decodedBytes(String base64) {
    int len = base64.length();
    int padding = 0;
    for (int i = len - 1; i >= 0 && base64.charAt(i) == '='; i--) {
      padding++;
    }
    // The length is floored to whole 4-char groups. A 344-char run ending "==" gives 86 * 3 - 2 =
    // 256. An unpadded 342-char run gives 85 * 3 = 255 though it holds 256 bytes, hence the "~" in
    // the stub.
    return (len / 4L) * 3L - padding;
  }

  /** First 8 hex chars of the SHA-256 of {@code content} (stable, deterministic). */
  private static String sha256First8(String content) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] digest = md.digest(content.getBytes(StandardCharsets.UTF_8));
      // Eight hex chars are the first four digest bytes. The hash is taken of the base64 text, not
      // of the decoded bytes.
      return HexFormat.of().formatHex(digest).substring(0, 8);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 unavailable", e);
    }
  }

  @Override
  public CompressionPriority priority() {
    return CompressionPriority.STRUCTURAL;
  }
}
