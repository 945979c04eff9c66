package io.elbetix.llmbridge4j.gemini.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Brace-counting JSON chunk parser.
 *
 * <p>After each {@code accept(chunk)} call, complete top-level JSON objects parse out and are
 * returned. Partial braces remain buffered for the next call. An optional {@code data:} SSE
 * prefix on a line is stripped before brace counting.
 */
public final class GeminiChunkParser {

  private final ObjectMapper mapper;
  private final StringBuilder buffer = new StringBuilder();
  /**
   * Depth, string and escape state live across accept calls, so an object or string split between
   * fragments resumes where it stopped.
   */
  private int braceDepth;
  private boolean inString;
  private boolean escape;
  private int objectStart = -1;
  private Runnable malformedObserver = () -> {};

  public GeminiChunkParser(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  /**
   * Optional hook fired once per JSON object whose slice cannot be parsed. Defaults to a
   * no-op.
   */
  public void onMalformed(Runnable observer) {
    this.malformedObserver = observer;
  }

  public List<JsonNode> accept(String fragment) {
    List<JsonNode> out = new ArrayList<>();
    if (fragment == null || fragment.isEmpty()) {
      return out;
    }
    String cleaned = stripSsePrefix(fragment);
    for (int i = 0; i < cleaned.length(); i++) {
      char c = cleaned.charAt(i);
      if (inString) {
        buffer.append(c);
        // The character after a backslash never ends the string, so an escaped quote does not
        // close it.
        if (escape) {
          escape = false;
        } else if (c == '\\') {
          escape = true;
        } else if (c == '"') {
          inString = false;
        }
        continue;
      }
      if (c == '"') {
        inString = true;
        buffer.append(c);
        continue;
      }
      if (c == '{') {
        // objectStart marks where the current top-level object begins. Anything buffered before it
        // is discarded when the object closes.
        if (braceDepth == 0) {
          objectStart = buffer.length();
        }
        braceDepth++;
        buffer.append(c);
        continue;
      }
      if (c == '}') {
        braceDepth--;
        buffer.append(c);
        if (braceDepth == 0 && objectStart >= 0) {
          String json = buffer.substring(objectStart);
          Optional<JsonNode> parsed = tryParse(json);
          parsed.ifPresent(out::add);
          // The buffer is reset whether or not the slice parsed, so one malformed object never
          // blocks the objects after it.
          buffer.setLength(0);
          objectStart = -1;
        }
        continue;
      }
      // Text between top-level objects is dropped. For example, "[{..},{..}]" yields two objects,
      // and the brackets and comma are ignored.
      if (braceDepth > 0) {
        buffer.append(c);
      }
    }
    return out;
  }

  private static String stripSsePrefix(String fragment) {
    // Lines that begin with `data:` get the prefix stripped so the brace counter sees the
    // raw JSON.
    StringBuilder sb = new StringBuilder(fragment.length());
    // The -1 limit keeps trailing empty segments, so a trailing newline survives once the extra
    // separator is removed below.
    for (String line : fragment.split("\n", -1)) {
      String trimmed = line.stripLeading();
      if (trimmed.startsWith("data:")) {
        sb.append(trimmed.substring("data:".length()));
      } else {
        sb.append(line);
      }
      sb.append('\n');
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  private Optional<JsonNode> tryParse(String json) {
    try {
      return Optional.of(mapper.readTree(json));
    } catch (Exception e) {
      // Unparseable object slice: reported to the observer and skipped.
      malformedObserver.run();
      return Optional.empty();
    }
  }
}
