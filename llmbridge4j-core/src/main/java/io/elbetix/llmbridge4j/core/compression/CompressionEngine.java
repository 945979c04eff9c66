package io.elbetix.llmbridge4j.core.compression;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.elbetix.llmbridge4j.core.fidelity.BridgeFidelityEnvelope;
import io.elbetix.llmbridge4j.core.fidelity.CanonicalArtifact;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.fidelity.LossKind;
import io.elbetix.llmbridge4j.core.fidelity.PathDomain;
import io.elbetix.llmbridge4j.core.fidelity.Phase;
import io.elbetix.llmbridge4j.core.fidelity.ProviderSnapshot;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputItem;
import io.elbetix.llmbridge4j.core.or.v1.model.FunctionCallOutputValue;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.or.v1.spi.ProviderAdapter;
import io.elbetix.llmbridge4j.core.policy.CompressionPolicy;
import io.elbetix.llmbridge4j.core.policy.CompressionPolicyException;
import io.elbetix.llmbridge4j.core.telemetry.BridgeScope;
import io.elbetix.llmbridge4j.core.telemetry.BridgeSpan;
import io.elbetix.llmbridge4j.core.telemetry.BridgeTelemetry;
import io.elbetix.llmbridge4j.core.telemetry.ErrorKind;
import io.elbetix.llmbridge4j.core.transform.TransformDescriptor;
import io.elbetix.llmbridge4j.core.transform.TransformFamily;
import io.elbetix.llmbridge4j.core.transform.TransformRegistry;
import io.elbetix.llmbridge4j.core.util.ReservedMetadataKeys;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver that applies registered compression transforms to an incoming OR
 * {@link LlmRequest}. The engine performs a single pass over the
 * {@code FunctionCallOutputItem} entries of the request input.
 *
 * <p>Selection precedence:
 * <ol>
 *   <li>Per-request override via {@code metadata["bridge:compressions"]} (array of
 *       transform ids or a profile name string).</li>
 *   <li>Builder {@link CompressionConfig#facetSelection()} – structured
 *       selection evaluated against the registered compression transforms.</li>
 *   <li>Builder-default {@link CompressionConfig#profile()} – when non-null,
 *       resolved via the registry.</li>
 *   <li>Builder-default {@link CompressionConfig#transforms()} – explicit ids.</li>
 *   <li>Empty selection – no compression; fast-pass return if no reserved metadata is present.</li>
 * </ol>
 *
 * <p>Graceful degradation: a transform that throws or exceeds its budget is logged and
 * skipped, and the original output flows on. A malformed {@code bridge:compressions}
 * value is rejected with an {@link IllegalArgumentException}, and
 * {@link CompressionPolicyException} is thrown under
 * {@link CompressionPolicy#STRICT_NO_COMPRESSION} when any compression applied.
 */
public final class CompressionEngine {

	private static final Logger log = LoggerFactory.getLogger(CompressionEngine.class);

	/**
	 * Default cap when the transform doesn't declare its own
	 * {@link io.elbetix.llmbridge4j.core.transform.TransformDescriptor#maxInputBytes()}.
	 */
	private static final long DEFAULT_PER_TRANSFORM_MAX_INPUT_BYTES = 1_048_576L;

	/** Transform accepted only when output is meaningfully smaller. */
	private static final double MEANINGFUL_SHRINK_RATIO = 0.95;

	/** Planner generation, hashed into the prompt-cache fingerprint. */
	static final String DISPATCH_PLANNER_VERSION = "v2";

	/** Reason reported for a transform skipped because the input exceeds its cap. */
	private static final String REASON_INPUT_EXCEEDS_TRANSFORM_CAP = "INPUT_EXCEEDS_TRANSFORM_CAP";

	private static final String SNAPSHOT_PROVIDER_ID = "llmbridge-compression";

	private static final String SNAPSHOT_API_VERSION = "compression-v1";

	private final TransformRegistry registry;
	private final CompressionConfig builderDefault;
	private final CompressionPolicy policy;
	private final BridgeTelemetry telemetry;
	private final ObjectMapper mapper;
	private final LongSupplier nanoClock;

	/** Declared {@code TransformDescriptor#maxInputBytes} per transform id (absent → default cap). */
	private final Map<String, Long> declaredTransformCaps;

	/** Declared loss tier per transform id (the tournament's tier tie-break). */
	private final Map<String, LossTier> declaredTiers;

	/**
	 * @param registry          transform registry (read-only here).
	 * @param builderDefault    resolved immutable compression defaults.
	 * @param policy            compression policy.
	 * @param telemetry         telemetry facade.
	 * @param mapper            JSON mapper (used to build loss-event details).
	 * @param nanoClock         monotonic clock in nanoseconds.
	 */
	public CompressionEngine(
			TransformRegistry registry,
			CompressionConfig builderDefault,
			CompressionPolicy policy,
			BridgeTelemetry telemetry,
			ObjectMapper mapper,
			LongSupplier nanoClock) {
		this.registry = Objects.requireNonNull(registry, "registry");
		this.builderDefault = Objects.requireNonNull(builderDefault, "builderDefault");
		this.policy = Objects.requireNonNull(policy, "policy");
		this.telemetry = Objects.requireNonNull(telemetry, "telemetry");
		this.mapper = Objects.requireNonNull(mapper, "mapper");
		this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");

		// Cache per-transform caps + declared tiers of the compression transforms registered now.
		Map<String, Long> caps = new LinkedHashMap<>();
		Map<String, LossTier> tiers = new LinkedHashMap<>();
		// Only descriptors with a declared maxInputBytes get a cap entry, but every compression
		// descriptor gets a tier.
		for (TransformDescriptor d : registry.byFamily(TransformFamily.COMPRESSION)) {
			if (d.maxInputBytes() != null) {
				caps.put(d.id(), d.maxInputBytes().longValue());
			}
			tiers.put(d.id(), CompressionFacets.of(d).tier());
		}
		// Caps and tiers are snapshotted here. A transform registered after construction gets the
		// default cap and DATA_REDUCTIVE ordering. Map.copyOf throws on a null id or tier.
		this.declaredTransformCaps = Map.copyOf(caps);
		this.declaredTiers = Map.copyOf(tiers);
	}

	// ------------------------------------------------------------------
	// Entry point
	// ------------------------------------------------------------------

	/**
	 * Single-pass dispatch of the selected compression transforms over the incoming
	 * OR {@link LlmRequest}.
	 *
	 * <p>Fast-path returns the input artifact unchanged when no transforms are
	 * selected AND the request metadata doesn't carry any reserved key.
	 */
	public CanonicalArtifact<LlmRequest> compress(CanonicalArtifact<LlmRequest> artifact, ProviderAdapter targetAdapter) {
		Objects.requireNonNull(artifact, "artifact");
		Objects.requireNonNull(targetAdapter, "targetAdapter");

		LlmRequest request = artifact.orPayload();
		Map<String, JsonNode> metadata = request.metadata();

		// Selection and the reserved-key check run before the span starts, so a malformed
		// bridge:compressions value throws without being recorded on any span.
		List<CompressionTransform> selected = resolveSelection(metadata);
		boolean metadataHasReserved = ReservedMetadataKeys.containsAny(metadata);

		if (selected.isEmpty()) {
			if (!metadataHasReserved) {
				return artifact; // fast-pass: no selection, no reserved keys to strip
			}
			// Nothing to compress but the reserved keys must never reach the wire.
			return artifact.withPayload(request.update(b -> b.metadata(ReservedMetadataKeys.strip(metadata))));
		}

		BridgeSpan span = telemetry.enabled()
				? telemetry.start("llmbridge.request.compress", Map.of())
				: BridgeSpan.NOOP;
		// try-with-resources closes this scope before the catch and finally blocks run. The error
		// is recorded and the span ended after the span is no longer current.
		try (BridgeScope _s = telemetry.makeCurrent(span)) {
			return runPass(artifact, request, metadata, metadataHasReserved, selected, targetAdapter, span);
		} catch (Throwable ex) {
			if (telemetry.enabled()) {
				String kind = ErrorKind.categorize(ex);
				telemetry.attr(span, "llmbridge.error.kind", kind);
				telemetry.error(span, ex, kind);
			}
			// The exception is rethrown unchanged, including CompressionPolicyException from the
			// pass.
			throw ex;
		} finally {
			if (telemetry.enabled()) {
				telemetry.end(span);
			}
		}
	}

	// ------------------------------------------------------------------
	// Pass — single-pass dispatch
	// ------------------------------------------------------------------

	private CanonicalArtifact<LlmRequest> runPass(
			CanonicalArtifact<LlmRequest> artifact,
			LlmRequest request,
			@Nullable Map<String, JsonNode> metadata,
			boolean metadataHasReserved,
			List<CompressionTransform> selected,
			ProviderAdapter targetAdapter,
			BridgeSpan span) {

		String providerId = targetAdapter.providerId();

		// Index function_call items by call_id once per request so lookups in the hot loop are O(1).
		List<Item> input = request.input();
		Map<String, FunctionCallItem> callsById = new LinkedHashMap<>();
		for (Item item : input) {
			if (item instanceof FunctionCallItem fc && fc.callId() != null) {
				// The first function_call with a given call_id wins. Later duplicates are never
				// used for tool name or arguments.
				callsById.putIfAbsent(fc.callId(), fc);
			}
		}

		// Intra-request sha256 dedup state, populated on first encounter of each output.
		boolean dedupSelected = findById(selected, "tool-output.intra-request-dedup") != null;
		Map<String, String> dedupFirstByHash = new LinkedHashMap<>();

		List<Item> newInput = new ArrayList<>(input.size());
		List<LossEvent> compressionLosses = new ArrayList<>();
		Map<String, JsonNode> retainedOriginals = new LinkedHashMap<>();

		// Cooperative per-request budget. Once exceeded, the rest of the request passes through
		// unmodified (already-applied outputs stay compressed).
		long requestStartNanos = nanoClock.getAsLong();
		boolean requestBudgetExceeded = false;

		// Per-request aggregates (span summary) — populated only when a transform actually applies.
		List<String> appliedTransformIds = new ArrayList<>();
		long totalBytesIn = 0L;
		long totalBytesOut = 0L;
		long totalApproxTokenDelta = 0L;
		boolean altered = false;

		for (int i = 0; i < input.size(); i++) {
			Item item = input.get(i);
			// Only text outputs are candidates. Any other output value, and every other item type,
			// is copied through at its original position.
			if (!(item instanceof FunctionCallOutputItem out) || !(out.outputValue() instanceof FunctionCallOutputValue.Text text)) {
				newInput.add(item);
				continue;
			}
			String value = text.value();
			if (value == null || value.isEmpty()) {
				newInput.add(item);
				continue;
			}

			// newInput gets exactly one item per iteration, so this index stays valid as a path
			// into the rewritten input as well.
			String orPath = "/input/" + i + "/output";
			byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
			// The raw length drives the request size cap and the dedup stub comparison, even when
			// ANSI normalization later shrinks the text.
			long rawByteLength = utf8.length;

			// Input size cap: oversized outputs pass through untouched.
			if (rawByteLength > builderDefault.maxOutputBytes()) {
				log.debug("compression skipped for {}: input_over_size_cap", orPath);
				emitBudgetEvent(span, "engine", "input_over_size_cap");
				newInput.add(item);
				continue;
			}

			// ANSI normalization folded into the output path (no separate pass/transform).
			// The normalized form becomes the working value the duplicate/minify/tournament stages operate
			// on and the item actually sent if nothing else applies (a normalization-only win still alters).
			String normalized = AnsiNormalizer.normalize(value);
			FunctionCallOutputValue working = text;
			long workingByteLength = rawByteLength;
			boolean ansiNormalized = normalized != value; // identity: the normalizer returns the same instance when nothing changed
			if (ansiNormalized) {
				working = FunctionCallOutputValue.of(normalized);
				workingByteLength = normalized.getBytes(StandardCharsets.UTF_8).length;
				if (telemetry.enabled()) {
					telemetry.event(span, "llmbridge.compression.ansi_normalized",
							Map.of("or_path", orPath));
				}
			}

			// Fail-fast binary detection (NUL char or control-char ratio) — before any transform can run.
			if (isBinary(normalized)) {
				log.debug("compression skipped for {}: input_binary", orPath);
				emitBudgetEvent(span, "engine", "input_binary");
				newInput.add(item);
				continue;
			}

			// A missing call_id or an unmatched one leaves toolName and arguments null in the
			// context handed to transforms.
			FunctionCallItem call = out.callId() != null ? callsById.get(out.callId()) : null;
			String toolName = call != null ? call.name() : null;
			String arguments = call != null ? call.arguments() : null;

			List<Application> applications = new ArrayList<>(2);

			// --- 1. Intra-request dedup (hash check before any transform).
			boolean deduped = false;
			if (dedupSelected) {
				// The hash is over the raw UTF-8 bytes, not the ANSI-normalized text. Two outputs
				// that differ only in escape sequences therefore never dedup. Only outputs that
				// passed the size and binary checks are ever recorded as first occurrences.
				String hash = sha256Hex(utf8);
				String firstPath = dedupFirstByHash.get(hash);
				if (firstPath != null) {
					// The stub is built from the first 8 of the 64 hex chars, but matching uses
					// the full digest. For "/input/3/output" the stub is 56 bytes, so a duplicate
					// of 56 bytes or fewer is never stubbed.
					String stub = "[duplicate of output at " + firstPath + " sha256:" + hash.substring(0, 8) + "]";
					long stubBytes = stub.getBytes(StandardCharsets.UTF_8).length;
					// A stub that would not be smaller leaves the duplicate unstubbed, and it
					// falls through to minify and the tournament like any other output.
					if (stubBytes < rawByteLength) {
						TokenEstimator estimator = builderDefault.tokenEstimator();
						CompressionStats stats = new CompressionStats(
								rawByteLength,
								stubBytes,
								estimator.estimateTokens(value),
								estimator.estimateTokens(stub));
						working = FunctionCallOutputValue.of(stub);
						applications.add(Application.dedup("tool-output.intra-request-dedup", stats));
						deduped = true;
					}
				} else {
					dedupFirstByHash.put(hash, orPath);
				}
			}

			if (!deduped) {
				// --- 2. Deterministic JSON minify, run ahead of the tournament as a sequenced preprocessor.
				//         A throwing or over-budget detect skips minify and the original output flows on.
				CompressionTransform minify = findById(selected, "tool-output.json-minify");
				// Minify is checked against its own cap using the normalized working length. Being
				// skipped here does not stop the tournament from running.
				if (minify != null && !requestBudgetExceeded && !exceedsTransformCap(minify.id(), workingByteLength, orPath, span)) {
					ToolOutputContext ctx = new ToolOutputContext(orPath, out.callId(), toolName, arguments, working);
					if (safeAppliesTo(minify, ctx, span)) {
						TransformResult mr = invoke(minify, ctx, span, requestStartNanos);
						// A REQUEST over-budget from minify makes the candidate loop below break
						// on its first check, so no tournament runs for this or any later output.
						if (mr.overBudget() == OverBudget.REQUEST) {
							requestBudgetExceeded = true; // skip the rest (incl. the tournament)
						} else if (mr.compressed() != null) {
							working = mr.compressed().value(); // becomes the working text for the tournament below
							workingByteLength = working.asText().getBytes(StandardCharsets.UTF_8).length;
							applications.add(Application.of(minify.id(), mr.compressed(), mr.durationNanos()));
						}
					}
				}

				// --- 3. Collect every admissible transform (error-safe + budget-aware).
				// A failing transform is skipped, never wins over the original output.
				ToolOutputContext ctx = new ToolOutputContext(orPath, out.callId(), toolName, arguments, working);
				// The tournament context holds the post-minify text, so every candidate sees the
				// same input regardless of the order they run in.
				List<CompressionTransform> candidates = new ArrayList<>();
				for (CompressionTransform transform : selected) {
					// The request budget is rechecked before each selected transform's cap and
					// detection. Once exceeded, it stays set for every later output in this
					// request.
					if (requestBudgetExceeded || requestBudgetBlown(requestStartNanos, span)) {
						requestBudgetExceeded = true;
						break; // skip the rest of the pipeline; already-applied outputs stay compressed
					}
					if (transform.id().equals("tool-output.json-minify")) continue;       // ran as the sequenced preprocessor above
					if (transform.id().equals("tool-output.intra-request-dedup")) continue; // handled by the cross-output hash dedup above, not per-output
					if (exceedsTransformCap(transform.id(), workingByteLength, orPath, span)) {
						continue; // this transform's cap is too low for this input
					}
					if (!safeAppliesTo(transform, ctx, span)) {
						continue; // failed detection is a SKIP, not a win over the original
					}
					candidates.add(transform);
				}

				// --- 4. Tournament: run candidates in order until one strongly shrinks the value.
				candidates.sort(tournamentOrder(selected));
				// A transform that meaningfully shrinks the value ("strong") wins over earlier ones that barely
				// shrink it ("weak"). The first strong winner in tournament order is applied; if none compresses
				// strongly, the first weak shrink is kept.
				boolean lossyApplied = false;
				// Only the first weak shrink is kept. A later weak result never replaces it, even
				// if it is smaller.
				Application weakWinner = null;
				FunctionCallOutputValue weakValue = null;
				for (CompressionTransform transform : candidates) {
					if (requestBudgetExceeded) {
						break; // budget hit mid-pipeline: stop dispatching
					}
					TransformResult tr = invoke(transform, ctx, span, requestStartNanos);
					if (tr.overBudget() == OverBudget.REQUEST) {
						requestBudgetExceeded = true; // this run busted the request budget (its output is discarded)
						break;
					}
					if (tr.overBudget() == OverBudget.TRANSFORM || tr.compressed() == null) {
						continue; // discarded (budget) or a non-saving pass-through: try the next candidate
					}
					long outBytes = tr.compressed().value().asText().getBytes(StandardCharsets.UTF_8).length;
					// The threshold is truncated to a long. For 1000 working bytes it is 950, so
					// 950 bytes out counts as strong and 951 as weak. It is measured against the
					// working length after minify, not the raw length.
					if (outBytes > (long) (workingByteLength * MEANINGFUL_SHRINK_RATIO)) {
						if (weakWinner == null) {
							weakWinner = Application.of(transform.id(), tr.compressed(), tr.durationNanos()); // first weak shrink
							weakValue = tr.compressed().value();
						}
						continue; // barely shrank (<5%): it does NOT occlude a later strong candidate
					}
					// After a strong win, working holds the winner's output and no later candidate
					// runs on it; results are not chained.
					working = tr.compressed().value(); // the strong winner's output is what gets sent
					workingByteLength = outBytes;
					applications.add(Application.of(transform.id(), tr.compressed(), tr.durationNanos()));
					lossyApplied = true; // first STRONG winner (tournament-ordered) wins
					break;
				}
				if (!lossyApplied && weakWinner != null) {
					working = weakValue; // no strong winner → the weak shrink wins
					workingByteLength = weakValue.asText().getBytes(StandardCharsets.UTF_8).length;
					applications.add(weakWinner);
				}
			}

			// Nothing applied: ship the ANSI-normalized form only if it actually changed the value, else untouched.
			if (applications.isEmpty()) {
				// An ANSI-only change still counts as altered and rewrites the cache key, but it
				// produces no loss event and retains no original.
				if (ansiNormalized) {
					altered = true;
					newInput.add(new FunctionCallOutputItem(out.id(), out.callId(), working, out.status(), out.providerMetadata()));
				} else {
					newInput.add(item);
				}
				continue;
			}

			altered = true;
			newInput.add(new FunctionCallOutputItem(
					out.id(),
					out.callId(),
					working,
					out.status(),
					out.providerMetadata()));

			if (builderDefault.retainOriginals()) {
				// The original retained is the raw value before normalization, keyed by the same
				// path as the loss event.
				retainedOriginals.put(orPath, new TextNode(value));
			}

			// Per application: one loss event, plus a telemetry event and counters.
			for (Application app : applications) {
				appliedTransformIds.add(app.id());
				compressionLosses.add(new LossEvent(
						providerId,
						providerId,
						orPath,
						LossCategory.COMPRESSED,
						"compression:" + app.id(),
						null,
						countsAndAudit(app.stats(), app.auditCounts()),
						builderDefault.retainOriginals(),
						null,
						PathDomain.CANONICAL,
						Phase.POLICY,
						null,
						LossKind.INTENTIONAL_REDUCTION));
				if (telemetry.enabled()) {
					long tokenDelta = app.stats().approxTokensIn() - app.stats().approxTokensOut();
					double durationMs = app.durationNanos() / 1_000_000.0;
					Map<String, Object> eventAttrs = new LinkedHashMap<>();
					eventAttrs.put("transform_id", app.id());
					eventAttrs.put("bytes_in", app.stats().bytesIn());
					eventAttrs.put("bytes_out", app.stats().bytesOut());
					eventAttrs.put("approx_token_delta", tokenDelta);
					eventAttrs.put("duration_ms", durationMs);
					Map<String, Long> audit = app.auditCounts();
					if (audit != null) {
						for (var e : audit.entrySet()) {
							eventAttrs.put("llmbridge.audit." + e.getKey(), e.getValue());
						}
					}
					telemetry.event(span, "llmbridge.compression.applied", eventAttrs);
					// Under STRICT_NO_COMPRESSION the applied event is still emitted, but counters
					// are not, because the pass throws before returning.
					if (policy != CompressionPolicy.STRICT_NO_COMPRESSION) {
						telemetry.metrics().recordCompression(providerId, app.id(), app.stats().bytesIn(), app.stats().bytesOut(), tokenDelta);
						telemetry.metrics().recordLoss(providerId, LossCategory.COMPRESSED.name(), LossKind.INTENTIONAL_REDUCTION.name(), app.auditCounts());
					}
				}
			}

			// Cumulative span aggregates: from the FIRST to the LAST application only (intermediate
			// deltas would over-state the result).
			CompressionStats firstStats = applications.get(0).stats();
			// For minify 1000→800 followed by a tournament win 800→300, the totals add 1000 in and
			// 300 out, not 1800 and 1100.
			CompressionStats lastStats = applications.get(applications.size() - 1).stats();
			totalBytesIn += firstStats.bytesIn();
			totalBytesOut += lastStats.bytesOut();
			totalApproxTokenDelta += firstStats.approxTokensIn() - lastStats.approxTokensOut();

			// Net per-output result (first→last), recorded once per output.
			if (telemetry.enabled() && policy != CompressionPolicy.STRICT_NO_COMPRESSION) {
				telemetry.metrics().recordCompressionNet(providerId, firstStats.bytesIn(), lastStats.bytesOut(),
					firstStats.approxTokensIn(), lastStats.approxTokensOut());
			}
		}

		// STRICT_NO_COMPRESSION throws on ANY accumulated compression-loss event.
		if (policy == CompressionPolicy.STRICT_NO_COMPRESSION && !compressionLosses.isEmpty()) {
			// This is thrown only after every output is processed, so the exception carries all
			// loss events for the request.
			throw new CompressionPolicyException(compressionLosses);
		}

		if (telemetry.enabled() && !appliedTransformIds.isEmpty()) {
			telemetry.attr(span, "llmbridge.target_provider", providerId);
			telemetry.attr(span, "llmbridge.compression.transforms", List.copyOf(appliedTransformIds));
			telemetry.attr(span, "llmbridge.compression.bytes_in", totalBytesIn);
			telemetry.attr(span, "llmbridge.compression.bytes_out", totalBytesOut);
			telemetry.attr(span, "llmbridge.compression.approx_token_delta", totalApproxTokenDelta);
			telemetry.attr(span, "llmbridge.compression.applied_count", (long) appliedTransformIds.size());
		}

		// Input and metadata are only replaced when they actually change.
		final boolean payloadAltered = altered;
		final Map<String, JsonNode> strippedMetadata = metadataHasReserved
				? ReservedMetadataKeys.strip(metadata)
				: metadata;
		// Fingerprint only when compression actually changed the input; otherwise the original
		// cache key is preserved and the cost skipped.
		final String fingerprint = payloadAltered ? fingerprint(selected) : null;

		// Apply the mutation through the builder — produces a fresh LlmRequest without mutating
		// the input.
		LlmRequest newRequest = request.update(b -> {
			if (payloadAltered) {
				b.mapInput(prev -> newInput);
			}
			if (metadataHasReserved) {
				b.metadata(strippedMetadata);
			}
			// Example: key "abc" becomes "abc:llmbridge-compression:" followed by 16 hex chars. A
			// null key stays null. An unaltered request keeps its key.
			if (payloadAltered && request.promptCacheKey() != null) {
				b.promptCacheKey(request.promptCacheKey() + ":llmbridge-compression:" + fingerprint);
			}
			return b;
		});

		CanonicalArtifact<LlmRequest> result = artifact.withPayload(newRequest);

		// Chain compression-loss events + provider snapshot (when originals are retained AND
		// there is at least one retained item).
		if (!compressionLosses.isEmpty()) {
			result = result.mapFidelity(env -> {
				BridgeFidelityEnvelope updated = env;
				for (LossEvent le : compressionLosses) {
					updated = updated.addLossEvent(le);
				}
				// retainedOriginals is non-empty only if at least one output had an application.
				// Without that, no snapshot is attached even with retention on.
				if (builderDefault.retainOriginals() && !retainedOriginals.isEmpty()) {
					ProviderSnapshot snap = new ProviderSnapshot(
							SNAPSHOT_PROVIDER_ID,
							SNAPSHOT_API_VERSION,
							null,
							null,
							retainedOriginals);
					updated = updated.withProviderSnapshot(SNAPSHOT_PROVIDER_ID, snap);
				}
				return updated;
			});
		}
		return result;
	}

	// ------------------------------------------------------------------
	// Selection resolution — per-request override → builder facet selection →
	// builder default profile → builder default ids → empty.
	// ------------------------------------------------------------------

	private List<CompressionTransform> resolveSelection(@Nullable Map<String, JsonNode> metadata) {
		// An explicit empty array yields an empty list rather than null. That disables compression
		// for this request instead of falling back to builder defaults.
		List<String> selection = perRequestSelection(metadata);
		if (selection == null) {
			selection = builderSelection();
		}
		if (selection == null || selection.isEmpty()) {
			return List.of();
		}
		return registry.resolveSelection(selection);
	}

	private @Nullable List<String> perRequestSelection(@Nullable Map<String, JsonNode> metadata) {
		if (metadata == null) {
			return null;
		}
		JsonNode node = metadata.get("bridge:compressions");
		if (node == null || node.isNull()) {
			return null;
		}
		// A string becomes a one-element selection, and the registry resolves it as a profile name
		// or id.
		if (node.isTextual()) {
			return List.of(node.asText());
		}
		if (node.isArray()) {
			List<String> ids = new ArrayList<>(node.size());
			for (int i = 0; i < node.size(); i++) {
				JsonNode el = node.get(i);
				// A JSON null element arrives as a NullNode, not Java null, so it fails this check
				// too.
				if (!el.isTextual()) {
					throw new IllegalArgumentException(
							"bridge:compressions"
									+ " array elements must be transform-id strings; element "
									+ i
									+ " is "
									+ el.getNodeType());
				}
				ids.add(el.asText());
			}
			return ids;
		}
		throw new IllegalArgumentException(
				"bridge:compressions"
						+ " must be a JSON string (profile name) or array of ids; got "
						+ node.getNodeType());
	}

	private @Nullable List<String> builderSelection() {
		// A facet selection wins even if it resolves to nothing. The profile and explicit ids are
		// then never consulted.
		if (builderDefault.facetSelection() != null) {
			return builderDefault.facetSelection()
					.resolveAgainst(registry.byFamily(TransformFamily.COMPRESSION));
		}
		if (builderDefault.profile() != null) {
			return List.of(builderDefault.profile());
		}
		if (builderDefault.transforms() != null) {
			return builderDefault.transforms();
		}
		return null;
	}

	// ------------------------------------------------------------------
	// Cap + tournament helpers.
	// ------------------------------------------------------------------

	/** Per-transform cap: declared {@code TransformDescriptor#maxInputBytes} ∧ the request cap. */
	private long effectiveCap(String transformId) {
		// An undeclared cap falls back to 1 MiB and is then clamped by the request cap. With
		// maxOutputBytes of 4 MiB and no declared cap, this gives 1_048_576.
		long declared = declaredTransformCaps.getOrDefault(transformId, DEFAULT_PER_TRANSFORM_MAX_INPUT_BYTES);
		return Math.min(builderDefault.maxOutputBytes(), declared);
	}

	/** Tournament ordering: priority desc → declared tier asc → position in the selection. */
	private java.util.Comparator<CompressionTransform> tournamentOrder(List<CompressionTransform> selected) {
		// Keyed by instance, not equals. putIfAbsent keeps the first position if the same instance
		// appears twice. Candidates always come from selected, so the MAX_VALUE fallback is only a
		// guard.
		Map<CompressionTransform, Integer> catalogIndex = new IdentityHashMap<>();
		for (int i = 0; i < selected.size(); i++) {
			catalogIndex.putIfAbsent(selected.get(i), i);
		}
		// reversed() applies only to the priority comparator because it is called before
		// thenComparing, so higher rank comes first while tier and position stay ascending. Ids
		// missing from declaredTiers sort as DATA_REDUCTIVE.
		return java.util.Comparator.<CompressionTransform>comparingInt(
						t -> t.priority().rank())
				.reversed()
				.thenComparingInt(
						t -> declaredTiers
								.getOrDefault(t.id(), LossTier.DATA_REDUCTIVE)
								.ordinal())
				.thenComparingInt(
						t -> catalogIndex.getOrDefault(t, Integer.MAX_VALUE));
	}

	/** {@code true} (skip + log/event) iff the working bytes exceed the transform's effective cap. */
	private boolean exceedsTransformCap(String transformId, long workingByteLength, String orPath, BridgeSpan span) {
		// An input exactly at the cap is still accepted.
		if (workingByteLength <= effectiveCap(transformId)) {
			return false;
		}
		log.debug("compression transform '{}' skipped for {}: {}", transformId, orPath, REASON_INPUT_EXCEEDS_TRANSFORM_CAP);
		emitBudgetEvent(span, transformId, REASON_INPUT_EXCEEDS_TRANSFORM_CAP);
		return true;
	}

	/**
	 * Best-effort {@code appliesTo}: an exception is caught (the transform is skipped, the original
	 * output flows on), and a detection that exceeds the per-transform budget is deemed unsafe too.
	 */
	private boolean safeAppliesTo(CompressionTransform transform, ToolOutputContext ctx, BridgeSpan span) {
		long start = nanoClock.getAsLong();
		boolean applies;
		try {
			applies = transform.appliesTo(ctx);
		} catch (RuntimeException ex) {
			log.debug("compression transform '{}' detect threw; skipping transform", transform.id(), ex);
			emitBudgetEvent(span, transform.id(), "detect_exception");
			return false;
		}
		// Integer division truncates, so with a 1 ms budget a detection of 1.9 ms passes and 2.0
		// ms fails. A detection that returned true but ran too long is treated as not applying.
		long elapsedMs = (nanoClock.getAsLong() - start) / 1_000_000L;
		if (elapsedMs > builderDefault.perTransformBudgetMillis()) {
			emitBudgetEvent(span, transform.id(), "detect_budget_exceeded");
			return false;
		}
		return applies;
	}

	/**
	 * Invokes a transform under the per-transform + per-request budget checks. On
	 * exception: logs at DEBUG + emits the budget event + returns a pass-through. If
	 * elapsed exceeds the per-transform budget: emits the event + returns an over-budget
	 * result (the output is discarded). When a compressed output is returned, the engine
	 * also re-verifies {@code bytesOut < bytesIn} as a defence-in-depth gate against
	 * contract-breaking implementations — non-saving outputs are dropped.
	 */
	private TransformResult invoke(
			CompressionTransform transform,
			ToolOutputContext ctx,
			BridgeSpan span,
			long requestStartNanos) {
		// The request budget is checked before the call, not after it. A transform that starts
		// just under the budget may run past it, and that is caught only at the next check.
		long elapsedRequestMs = (nanoClock.getAsLong() - requestStartNanos) / 1_000_000L;
		if (elapsedRequestMs > builderDefault.perRequestBudgetMillis()) {
			emitBudgetEvent(span, transform.id(), "per_request_budget_exceeded");
			return TransformResult.overBudget(OverBudget.REQUEST);
		}

		long start = nanoClock.getAsLong();
		CompressionOutcome outcome;
		try {
			outcome = transform.compress(ctx);
		} catch (RuntimeException ex) {
			log.debug("compression transform '{}' threw; keeping original output", transform.id(), ex);
			emitBudgetEvent(span, transform.id(), "transform_exception");
			return TransformResult.passThrough();
		}
		long elapsedNanos = nanoClock.getAsLong() - start;
		long elapsedMs = elapsedNanos / 1_000_000L;
		if (elapsedMs > builderDefault.perTransformBudgetMillis()) {
			emitBudgetEvent(span, transform.id(), "per_transform_budget_exceeded");
			// The over-budget result is discarded (fall back to the pre-transform text).
			return TransformResult.overBudget(OverBudget.TRANSFORM);
		}

		// A compressed value is only accepted when it reduces byte length. A transform
		// violating this is treated as a silent pass-through + telemetry event.
		if (outcome instanceof CompressionOutcome.Compressed c) {
			// This gate trusts the stats reported by the transform; the returned text is not
			// re-measured here.
			if (c.stats().bytesOut() >= c.stats().bytesIn()) {
				emitBudgetEvent(span, transform.id(), "non_saving_discarded");
				return TransformResult.passThrough();
			}
			return TransformResult.of(c, elapsedNanos);
		}
		return TransformResult.passThrough();
	}

	private void emitBudgetEvent(BridgeSpan span, String transformId, String reason) {
		if (telemetry.enabled()) {
			telemetry.event(span, "llmbridge.compression.degraded", Map.of("transform_id", transformId, "reason", reason));
		}
	}

	/**
	 * Cooperative per-request budget check, evaluated before each candidate detection. Returns
	 * {@code true} iff the request has exceeded {@link CompressionConfig#perRequestBudgetMillis()} —
	 * also emitting the {@code llmbridge.compression.degraded} event.
	 */
	private boolean requestBudgetBlown(long requestStartNanos, BridgeSpan span) {
		long elapsedMs = (nanoClock.getAsLong() - requestStartNanos) / 1_000_000L;
		if (elapsedMs > builderDefault.perRequestBudgetMillis()) {
			emitBudgetEvent(span, "engine", "per_request_budget_exceeded");
			return true;
		}
		return false;
	}

	/**
	 * TRANSFORM discards one result and lets other candidates run. REQUEST stops all further
	 * dispatch for the request.
	 */
	private enum OverBudget {
		NONE,
		TRANSFORM,
		REQUEST
	}

	/** Internal result of invoking one compression transform. */
	private record TransformResult(
			CompressionOutcome.@Nullable Compressed compressed, OverBudget overBudget, long durationNanos) {

		static TransformResult of(CompressionOutcome.Compressed c, long durationNanos) {
			return new TransformResult(c, OverBudget.NONE, durationNanos);
		}

		/**
		 * Zero duration and no result. Callers treat this like a candidate that did not shrink.
		 */
		static TransformResult passThrough() {
			return new TransformResult(null, OverBudget.NONE, 0L);
		}

		static TransformResult overBudget(OverBudget kind) {
			return new TransformResult(null, kind, 0L);
		}
	}

	/**
	 * One winning transform application. {@code auditCounts} are the transform's own detail counts;
	 * {@code durationNanos} is the transform's {@code compress} duration; {@code dedup} is the
	 * intra-request hash dedup (no transform, never produces audit counters).
	 */
	private record Application(String id, CompressionStats stats, long durationNanos, @Nullable Map<String, Long> auditCounts) {

		/**
		 * durationNanos covers compress only, not the appliesTo detection.
		 */
		static Application of(String id, CompressionOutcome.Compressed compressed, long durationNanos) {
			return new Application(id, compressed.stats(), durationNanos, compressed.auditCounts());
		}

		static Application dedup(String id, CompressionStats stats) {
			return new Application(id, stats, 0L, null);
		}
	}

	private static @Nullable CompressionTransform findById(List<CompressionTransform> transforms, String id) {
		for (CompressionTransform t : transforms) {
			if (t.id().equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** Fail-fast binary detection: any NUL char, or control-char ratio > 1%, means binary (compression skipped). */
	private static boolean isBinary(String value) {
		int controls = 0;
		int len = value.length();
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			if (c == '\0') return true;
			if (c < 32 && c != '\t' && c != '\n' && c != '\r' && c != '\f') controls++;
		}
		// "More than 1%" is strict: for 200 chars, 3 controls is binary and 2 is not. Tab, LF, CR
		// and FF are exempt, and DEL is not counted. The long multiply cannot overflow.
		return len > 0 && controls * 100L > len;
	}

	private JsonNode countsAndAudit(CompressionStats stats, @Nullable Map<String, Long> auditCounts) {
		ObjectNode node = mapper.createObjectNode();
		node.put("bytes_in", stats.bytesIn());
		node.put("bytes_out", stats.bytesOut());
		node.put("approx_tokens_in", stats.approxTokensIn());
		node.put("approx_tokens_out", stats.approxTokensOut());
		if (auditCounts != null && !auditCounts.isEmpty()) {
			ObjectNode audit = node.putObject("audit");
			for (var e : auditCounts.entrySet()) {
				audit.put(e.getKey(), e.getValue());
			}
		}
		return node;
	}

	/**
	 * Stable fingerprint over the selected transforms + their options. Only called when
	 * compression mutates the input so the prompt-cache key can be aligned with
	 * post-compression bytes; on non-mutating turns the original cache key survives intact.
	 *
	 * <p>Deterministic across runs: includes, per transform, the id, the canonical JSON of
	 * the builder-default option subtree, the runtime class name, and the transform's own
	 * {@code configFingerprint()}. Joined as {@code id|opts|class|cfg} segments, SHA-256'd and
	 * truncated to 16 hex chars; canonical JSON (sorted keys) keeps the result stable even if
	 * an upstream serializer reorders map fields. The planner generation tag
	 * ({@link #DISPATCH_PLANNER_VERSION}) is folded in first.
	 */
	private String fingerprint(List<CompressionTransform> selected) {
		StringBuilder sb = new StringBuilder();
		// Changing DISPATCH_PLANNER_VERSION changes every fingerprint, and so every rewritten
		// prompt-cache key.
		sb.append("planner=").append(DISPATCH_PLANNER_VERSION).append(';');
		Map<String, JsonNode> options = builderDefault.transformOptions();
		// Selection order is part of the hash, so the same transforms in a different order give a
		// different key. A missing option subtree leaves the field between its pipes empty.
		for (CompressionTransform t : selected) {
			String id = t.id();
			sb.append(id).append('|');
			JsonNode opt = options.get(id);
			if (opt != null) {
				sb.append(canonicalJson(opt));
			}
			sb.append('|');
			sb.append(t.getClass().getName());
			sb.append('|');
			sb.append(t.configFingerprint());
			sb.append(';');
		}
		return sha256Hex(sb.toString());
	}

	/**
	 * Deterministic JSON serialization — object keys sorted lexicographically so
	 * the output is canonical independent of upstream mapper configuration. Array
	 * order is kept and scalar leaves pass through unchanged.
	 */
	private static String canonicalJson(JsonNode node) {
		StringBuilder sb = new StringBuilder();
		writeCanonical(node, sb);
		return sb.toString();
	}

	private static void writeCanonical(JsonNode node, StringBuilder sb) {
		if (node.isObject()) {
			sb.append('{');
			List<String> names = new ArrayList<>();
			node.fieldNames().forEachRemaining(names::add);
			Collections.sort(names);
			boolean first = true;
			for (String name : names) {
				if (!first) sb.append(',');
				first = false;
				// This yields the quoted, escaped JSON form of the key.
				sb.append(TextNode.valueOf(name).toString()).append(':');
				writeCanonical(node.get(name), sb);
			}
			sb.append('}');
		} else if (node.isArray()) {
			sb.append('[');
			boolean first = true;
			for (JsonNode el : node) {
				if (!first) sb.append(',');
				first = false;
				writeCanonical(el, sb);
			}
			sb.append(']');
		} else {
			sb.append(node.toString());
		}
	}

	private static String sha256Hex(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
			// The cache-key fingerprint keeps the first 16 hex chars, which is 64 bits of the
			// digest.
			return HexFormat.of().formatHex(digest).substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}

	/** Full 64-char lowercase-hex SHA-256 of arbitrary bytes (dedup value-identity). */
	private static String sha256Hex(byte[] bytes) {
		try {
			// Unlike the string overload this keeps all 64 hex chars, so dedup matches on the full
			// digest.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}
}
