/*
 * Adapts the bridge telemetry seam onto an OpenTelemetry tracer and, when given, a meter. Each
 * started span is wrapped in an OtelBridgeSpan record, and every later call (event, attr, error,
 * end, makeCurrent) unwraps it through otelSpan, which rejects handles from any other sink. Span
 * attribute maps and scalar attr values go through the same runtime-type switch, so an Integer or
 * Float becomes an OTel long or double either way. The inner metrics recorder reads the outer
 * nullable counters, which the constructor sets as a single group: all built from the meter or all
 * null.
 */
package io.elbetix.llmbridge4j.core.telemetry;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The OpenTelemetry {@link BridgeTelemetry} adapter.
 * Span emission maps {@code op} → span name and {@code attrs} → span attributes.
 * {@link #metrics()} records the {@code llmbridge.*} counters when a {@link Meter}
 * is wired; without one every counter is skipped.
 *
 * <p>{@link #enabled()} is always {@code true}.
 *
 * <p>{@link #start} parents the new span on whatever context is current on the calling thread.
 * An optional {@link BridgeTelemetryEnricher} is notified on start, event, error and end.
 */
public final class OtelBridgeTelemetry implements BridgeTelemetry {

  /**
   * Label keys shared by the counters, built once so each record call only pairs them with values.
   */
  private static final AttributeKey<String> PROVIDER = AttributeKey.stringKey("llmbridge.provider");
  private static final AttributeKey<String> TRANSFORM = AttributeKey.stringKey("llmbridge.transform");
  private static final AttributeKey<String> SOURCE = AttributeKey.stringKey("llmbridge.source_provider");
  private static final AttributeKey<String> TARGET = AttributeKey.stringKey("llmbridge.target_provider");
  private static final AttributeKey<String> CATEGORY = AttributeKey.stringKey("llmbridge.loss.category");
  private static final AttributeKey<String> KIND = AttributeKey.stringKey("llmbridge.loss.kind");
  private static final AttributeKey<String> MODALITY = AttributeKey.stringKey("llmbridge.modality");
  private static final AttributeKey<String> ACTION = AttributeKey.stringKey("llmbridge.action");
  private static final AttributeKey<String> DIRECTION = AttributeKey.stringKey("llmbridge.direction");

  private final Tracer tracer;
  /**
   * Either all twelve counters are null or all are built, so each metrics method null-checks one
   * of them and then uses the rest of its group freely.
   */
  private final @Nullable LongCounter compressionBytesIn;
  private final @Nullable LongCounter compressionBytesOut;
  private final @Nullable LongCounter compressionBytesSaved;
  private final @Nullable LongCounter compressionTokensSaved;
  private final @Nullable LongCounter compressionApplied;
  private final @Nullable LongCounter compressionNetInputBytes;
  private final @Nullable LongCounter compressionNetOutputBytes;
  private final @Nullable LongCounter compressionNetInputTokens;
  private final @Nullable LongCounter compressionNetOutputTokens;
  private final @Nullable LongCounter formatTransforms;
  private final @Nullable LongCounter lossEvents;
  private final @Nullable LongCounter gatingEvents;
  /**
   * Null means no callbacks; each call site checks it before notifying.
   */
  private final @Nullable BridgeTelemetryEnricher enricher;
  /**
   * An inner (non-static) instance, so it reads this object's counter fields when a record method
   * runs, not when it is created; field initialisers run before the constructor body assigns those
   * counters.
   */
  private final BridgeMetrics metrics = new OtelBridgeMetrics();

  /**
   * Tracing only: with no meter every metrics call is skipped, and no enricher is notified.
   */
  public OtelBridgeTelemetry(Tracer tracer) {
    this(tracer, null, null);
  }

  /**
   * Tracing plus enricher callbacks, still with no meter, so counters stay off.
   */
  public OtelBridgeTelemetry(Tracer tracer, @Nullable BridgeTelemetryEnricher enricher) {
    this(tracer, null, enricher);
  }

  /**
   * Meter and enricher are independent; either may be null.
   */
  public OtelBridgeTelemetry(Tracer tracer, @Nullable Meter meter, @Nullable BridgeTelemetryEnricher enricher) {
    this.tracer = tracer;
    this.enricher = enricher;

    // Metric instruments are built only when a meter is wired; null ⇒ every counter is skipped.
    if (meter == null) {
      // The chained assignment gives every final counter a value on this branch, as Java requires
      // a final field to be assigned on each path.
      this.compressionBytesIn =
        this.compressionBytesOut =
          this.compressionBytesSaved =
            this.compressionTokensSaved =
              this.compressionApplied =
                this.compressionNetInputBytes =
                  this.compressionNetOutputBytes =
                    this.compressionNetInputTokens =
                      this.compressionNetOutputTokens = this.formatTransforms = this.lossEvents = this.gatingEvents =
                        null;
    } else {
      // "By" is the UCUM unit for bytes; the brace forms used below, like "{token}", are annotated
      // unitless counts.
      this.compressionBytesIn = meter.counterBuilder("llmbridge.compression.bytes_in").setUnit("By").build();
      this.compressionBytesOut = meter.counterBuilder("llmbridge.compression.bytes_out").setUnit("By").build();
      this.compressionBytesSaved =
        meter.counterBuilder("llmbridge.compression.bytes_saved").setUnit("By").build();
      // Token counts here and in the net counters are the chars/4 estimate supplied by callers, so
      // the description says they are not billing tokens.
      this.compressionTokensSaved =
        meter
          .counterBuilder("llmbridge.compression.approx_tokens_saved")
          .setUnit("{token}")
          .setDescription(
            "Approximate (chars/4) prompt tokens saved by compression — an estimate, not billing tokens"
          )
          .build();
      this.compressionApplied =
        meter.counterBuilder("llmbridge.compression.applied").setUnit("{transform}").build();
      this.compressionNetInputBytes =
        meter.counterBuilder("llmbridge.compression.net_input_bytes").setUnit("By").build();
      this.compressionNetOutputBytes =
        meter.counterBuilder("llmbridge.compression.net_output_bytes").setUnit("By").build();
      this.compressionNetInputTokens =
        meter
          .counterBuilder("llmbridge.compression.net_input_tokens")
          .setUnit("{token}")
          .setDescription(
            "Approximate (chars/4) input tokens before compression — an estimate, not billing tokens"
          )
          .build();
      this.compressionNetOutputTokens =
        meter
          .counterBuilder("llmbridge.compression.net_output_tokens")
          .setUnit("{token}")
          .setDescription(
            "Approximate (chars/4) output tokens after compression — an estimate, not billing tokens"
          )
          .build();
      // One increment per event; the labels set on each add separate the series.
      this.formatTransforms = meter.counterBuilder("llmbridge.format_transform.requests").setUnit("{request}").build();
      this.lossEvents = meter.counterBuilder("llmbridge.fidelity.loss_events").setUnit("{event}").build();
      this.gatingEvents = meter.counterBuilder("llmbridge.gating.events").setUnit("{event}").build();
    }
  }

  @Override
  public boolean enabled() {
    // True even with no meter, so a caller that checks enabled() before building spans still
    // builds them here.
    return true;
  }

  @Override
  public BridgeSpan start(String op, Map<String, Object> attrs) {
    // Parenting on the thread's current context is what lets a span started on an async thread
    // nest correctly, but only if a captured snapshot or makeCurrent scope is open there.
    SpanBuilder spanBuilder = tracer.spanBuilder(op).setParent(Context.current());
    // attrs must not be null, since toAttributes calls isEmpty on it; entries with null values are
    // dropped.
    spanBuilder.setAllAttributes(toAttributes(attrs));
    Span span = spanBuilder.startSpan();
    BridgeSpan bridgeSpan = new OtelBridgeSpan(span);
    // The enricher sees the span already started, plus the caller's raw map rather than the
    // converted attributes.
    if (enricher != null) {
      enricher.onStart(bridgeSpan, op, attrs);
    }
    return bridgeSpan;
  }

  @Override
  public void event(BridgeSpan span, String name, Map<String, Object> attrs) {
    // Event attributes go through the same conversion as start, so null values are dropped here
    // too.
    otelSpan(span).addEvent(name, toAttributes(attrs));
    if (enricher != null) {
      enricher.onEvent(span, name, attrs);
    }
  }

  @Override
  public void attr(BridgeSpan span, String key, Object value) {
    // A null value sets nothing, leaving any earlier value for this key in place.
    if (value == null) {
      return;
    }
    Span otel = otelSpan(span);
    // Boxed numbers and booleans resolve to the long/double/boolean setAttribute overloads.
    if (value instanceof String s) {
      otel.setAttribute(key, s);
    } else if (value instanceof Long l) {
      otel.setAttribute(key, l);
    } else if (value instanceof Integer i) {
      otel.setAttribute(key, i);
    } else if (value instanceof Boolean b) {
      otel.setAttribute(key, b);
    } else if (value instanceof Double d) {
      otel.setAttribute(key, d);
    } else if (value instanceof Float f) {
      otel.setAttribute(key, f);
    } else {
      // Any other type is stored as its toString text; a List holding 1 and 2, for example,
      // becomes the string "[1, 2]".
      otel.setAttribute(key, String.valueOf(value));
    }
  }

  @Override
  public void attr(BridgeSpan span, String key, List<String> values) {
    // A null list sets nothing here, whereas the interface default would set "", and an empty list
    // sets an empty string array.
    if (values == null) {
      return;
    }
    // A real multi-valued span attribute rather than the default's ","-join into one scalar.
    otelSpan(span).setAttribute(AttributeKey.stringArrayKey(key), List.copyOf(values));
  }

  @Override
  public void error(BridgeSpan span, Throwable error, String errorKind) {
    Span otel = otelSpan(span);
    // errorKind becomes the status description, which is why the interface asks for a bounded
    // label such as ErrorKind.categorize returns.
    otel.setStatus(StatusCode.ERROR, errorKind);
    otel.recordException(error);
    if (enricher != null) {
      // The enricher receives the throwable but not the errorKind label.
      enricher.onError(span, error);
    }
  }

  @Override
  public void end(BridgeSpan span) {
    // The enricher runs before end because OpenTelemetry ignores attribute changes on an ended
    // span.
    if (enricher != null) {
      enricher.onEnd(span);
    }
    otelSpan(span).end();
  }

  @Override
  public BridgeMetrics metrics() {
    // The same recorder instance on every call, sharing this object's counters.
    return metrics;
  }

  @Override
  public BridgeContextSnapshot captureContext() {
    // Snapshot the current context once, on the calling thread; makeCurrent later installs that
    // captured instance on whichever thread runs the snapshot.
    Context captured = Context.current();
    // Each makeCurrent call installs the same captured context again, so one snapshot can serve
    // several tasks; each returned scope should be closed on the thread that opened it to restore
    // that thread's prior context.
    return () -> {
      Scope scope = captured.makeCurrent();
      // Scope.close throws no checked exception, so the method reference fits BridgeScope
      // directly.
      return scope::close;
    };
  }

  @Override
  public BridgeScope makeCurrent(BridgeSpan span) {
    // Installs a context holding this span on the calling thread; spans started before the scope
    // closes parent on it.
    Scope scope = otelSpan(span).makeCurrent();
    return scope::close;
  }

  /** Unwrap the opaque handle back to the OTel span this adapter created. */
  private static Span otelSpan(BridgeSpan span) {
    // A BridgeSpan.NOOP from the no-op sink, for example, fails here, so handles cannot be mixed
    // between sinks.
    if (span instanceof OtelBridgeSpan otel) {
      return otel.span();
    }
    // Only spans created by this adapter are valid.
    throw new IllegalArgumentException("BridgeSpan was not created by OtelBridgeTelemetry: " + span.getClass().getName());
  }

  /** Convert the attribute map to OTel attributes, typing values by runtime type. */
  private static Attributes toAttributes(Map<String, Object> attrs) {
    // Skips building when there is nothing to convert.
    if (attrs.isEmpty()) {
      return Attributes.empty();
    }
    AttributesBuilder builder = Attributes.builder();
    for (Map.Entry<String, Object> entry : attrs.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      // Same type order as attr; e.g. an Integer 3 becomes long 3 and a Float 1.5f becomes double
      // 1.5.
      if (value instanceof String s) {
        builder.put(AttributeKey.stringKey(key), s);
      } else if (value instanceof Long l) {
        builder.put(AttributeKey.longKey(key), l);
      } else if (value instanceof Integer i) {
        builder.put(AttributeKey.longKey(key), i.longValue());
      } else if (value instanceof Boolean bool) {
        builder.put(AttributeKey.booleanKey(key), bool);
      } else if (value instanceof Double d) {
        builder.put(AttributeKey.doubleKey(key), d);
      } else if (value instanceof Float f) {
        builder.put(AttributeKey.doubleKey(key), f.doubleValue());
      } else if (value != null) {
        builder.put(AttributeKey.stringKey(key), String.valueOf(value));
      }
    }
    return builder.build();
  }

  /** Opaque handle wrapping the real OTel span. */
  record OtelBridgeSpan(Span span) implements BridgeSpan {}

  /**
   * The {@code llmbridge.*} counter instruments. Every method guards on its instrument
   * being non-null (a meter was wired).
   */
  private final class OtelBridgeMetrics implements BridgeMetrics {

    /**
     * compressionApplied stands in for the whole counter group, since all twelve are null
     * together.
     */
    @Override
    public void recordCompression(String provider, String transform, long bytesIn, long bytesOut, long approxTokensSaved) {
      if (compressionApplied == null) return;
      Attributes attrs = Attributes.of(PROVIDER, provider, TRANSFORM, transform);
      compressionBytesIn.add(bytesIn, attrs);
      compressionBytesOut.add(bytesOut, attrs);
      // A counter only counts up, so a body that grew (bytesIn 1000, bytesOut 1200) adds 0 saved
      // bytes rather than −200.
      compressionBytesSaved.add(Math.max(0, bytesIn - bytesOut), attrs);
      // A negative token estimate is clamped to 0 for the same reason.
      compressionTokensSaved.add(Math.max(0, approxTokensSaved), attrs);
      compressionApplied.add(1, attrs);
    }

    @Override
    public void recordCompressionNet(String provider, long inputBytes, long outputBytes, long inputTokens, long outputTokens) {
      // One null check covers the whole counter group, as in recordCompression.
      if (compressionNetInputBytes == null) return;
      // Net counters carry only the provider label, since they describe a whole operation rather
      // than a single transform.
      Attributes attrs = Attributes.of(PROVIDER, provider);
      compressionNetInputBytes.add(inputBytes, attrs);
      compressionNetOutputBytes.add(outputBytes, attrs);
      compressionNetInputTokens.add(inputTokens, attrs);
      compressionNetOutputTokens.add(outputTokens, attrs);
    }

    @Override
    public void recordFormatTransform(String sourceProvider, String targetProvider) {
      if (formatTransforms == null) return;
      // One count per conversion, labelled with both providers so each direction is its own
      // series.
      formatTransforms.add(1, Attributes.of(SOURCE, sourceProvider, TARGET, targetProvider));
    }

    @Override
    public void recordLoss(
      String provider,
      String category,
      @Nullable String kind,
      @Nullable Map<String, Long> auditCounts
    ) {
      if (lossEvents == null) return;
      // With no kind the loss is counted under a series that has only provider and category
      // labels, separate from any kind-labelled series.
      if (kind == null) {
        lossEvents.add(1, Attributes.of(PROVIDER, provider, CATEGORY, category));
      } else {
        lossEvents.add(1, Attributes.of(PROVIDER, provider, CATEGORY, category, KIND, kind));
      }
    }

    @Override
    public void recordModalityGated(String provider, String modality, String action, String direction) {
      if (gatingEvents == null) return;
      // One count per gating, labelled by provider, modality, action and direction.
      gatingEvents.add(1, Attributes.of(PROVIDER, provider, MODALITY, modality, ACTION, action, DIRECTION, direction));
    }
  }
}
