/*
 * Each constant answers three questions for CapabilityAdvisor: whether a request exercises the
 * dimension, which DROPPED loss event is evidence against it, and the catalog-based verdict to
 * report when no such drop exists. The four behavioral constants (REASONING, STRUCTURED_OUTPUT,
 * TOOLS, HOSTED_TOOLS) override all three methods. The four modality constants rely on the
 * defaults, which are driven by inputPartType and find drops by resolving the loss's OR pointer
 * back to a concrete content part. TOOLS and HOSTED_TOOLS share the "/tools" address and divide
 * the drops between them by the "/tools(hosted)" segment and by the kind of tool_choice.
 */
package io.elbetix.llmbridge4j.core.capability.advisory;

import io.elbetix.llmbridge4j.core.capability.ModelCapabilities;
import io.elbetix.llmbridge4j.core.capability.ReasoningShape;
import io.elbetix.llmbridge4j.core.fidelity.LossCategory;
import io.elbetix.llmbridge4j.core.fidelity.LossEvent;
import io.elbetix.llmbridge4j.core.modality.ModalityGatingEngine;
import io.elbetix.llmbridge4j.core.model.ResponseFormat;
import io.elbetix.llmbridge4j.core.model.ToolChoice;
import io.elbetix.llmbridge4j.core.model.ToolSpec;
import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;
import io.elbetix.llmbridge4j.core.or.v1.model.LlmRequest;
import io.elbetix.llmbridge4j.core.policy.HostedToolCapabilityGate;

import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Closed set of capability dimensions {@link CapabilityAdvisor} assesses per request. Each dimension
 * carries everything the assessor needs to emit its {@link CapabilityFinding}: the catalog key, the
 * canonical-OR path used as the finding's address, how to detect that the request exercises the
 * dimension, how to detect that a drop fired for it, and the model-modeled verdict to surface when
 * no drop fired.
 *
 * <p>The input-part-modality rows all use the {@link #inputPartType}-driven defaults below; only the
 * behavioral dimensions carry their own bodies.
 */
enum CapabilityDimension {
    REASONING("reasoning", "/reasoning") {
        @Override
        boolean exercisedBy(LlmRequest request) {
            // A reasoning block that is present but disabled does not exercise this dimension, so
            // it produces no finding at all.
            return request.reasoning() != null && request.reasoning().enabled();
        }

        @Override
        @Nullable LossEvent matchingDrop(List<LossEvent> losses, LlmRequest request) {
            // Prefix matching on segment boundaries: "/reasoning", "/reasoning/effort" and
            // "/reasoning(x)" all match, but "/reasoningX" does not.
            return firstDrop(losses, loss -> pointerMatches(loss.orPath(), "/reasoning"));
        }

        @Override
        ModeledVerdict modeledVerdict(ModelCapabilities capabilities, LlmRequest request) {
            // Only the NONE shape counts as unsupported; every other shape is reported SUPPORTED.
            // Both results leave uncertaintyKind null, as CapabilityFinding requires for
            // non-UNKNOWN verdicts.
            return capabilities.reasoningShape() == ReasoningShape.NONE
                ? new ModeledVerdict(CapabilityVerdict.UNSUPPORTED, null, REASON_REASONING_SHAPE_NONE)
                : new ModeledVerdict(CapabilityVerdict.SUPPORTED, null, REASON_CATALOG_MODELED);
        }
    },
    STRUCTURED_OUTPUT("structured_output", "/text/format") {
        @Override
        boolean exercisedBy(LlmRequest request) {
            // An explicit plain-text format is treated the same as no format and does not exercise
            // structured output.
            return request.text() != null && request.text().format() != null && !(request.text().format() instanceof ResponseFormat.Text);
        }

        @Override
        @Nullable LossEvent matchingDrop(List<LossEvent> losses, LlmRequest request) {
            // Unlike reasoning, this requires an exact match, so a drop at "/text/format/schema"
            // would not be claimed here.
            return firstDrop(losses, loss -> "/text/format".equals(loss.orPath()));
        }

        @Override
        ModeledVerdict modeledVerdict(ModelCapabilities capabilities, LlmRequest request) {
            // There is no catalog field for this dimension, so when no drop fired the result is
            // UNKNOWN with UNMODELED_DIMENSION.
            return UNMODELED;
        }
    },
    TOOLS("tools", "/tools") {
        @Override
        boolean exercisedBy(LlmRequest request) {
            boolean hasFunctionTools = request.tools() != null && request.tools().stream().anyMatch(CapabilityDimension::isFunctionTool);
            // A Required, Named or AllowedTools choice exercises this dimension even when the tool
            // list holds only hosted tools or is null.
            return hasFunctionTools || forcesFunctionTool(request.toolChoice());
        }

        @Override
        @Nullable LossEvent matchingDrop(List<LossEvent> losses, LlmRequest request) {
            // The request is passed through because a tool_choice drop is attributed according to
            // the request's choice kind.
            return firstDrop(losses, loss -> isFunctionToolDrop(loss.orPath(), request));
        }

        @Override
        ModeledVerdict modeledVerdict(ModelCapabilities capabilities, LlmRequest request) {
            return UNMODELED;
        }
    },
    HOSTED_TOOLS("hosted_tools", "/tools") {
        @Override
        boolean exercisedBy(LlmRequest request) {
            return HostedToolCapabilityGate.invokesHostedTool(request);
        }

        @Override
        @Nullable LossEvent matchingDrop(List<LossEvent> losses, LlmRequest request) {
            return firstDrop(losses, loss -> isHostedToolDrop(loss.orPath(), request));
        }

        @Override
        ModeledVerdict modeledVerdict(ModelCapabilities capabilities, LlmRequest request) {
            // A single unmodeled hosted tool makes the whole dimension UNKNOWN, and the
            // supported-kind list is never consulted.
            if (HostedToolCapabilityGate.invokesUnmodeledHostedTool(request)) {
                return UNMODELED;
            }
            // One missing kind is enough: if two kinds are invoked and only one is in
            // supportedHostedTools, the verdict is UNSUPPORTED.
            boolean unsupported = HostedToolCapabilityGate.invokedKinds(request)
                .stream()
                .anyMatch(kind -> !capabilities.supportedHostedTools().contains(kind));
            return unsupported
                ? new ModeledVerdict(CapabilityVerdict.UNSUPPORTED, null, "hosted_tool_unsupported_by_model")
                : new ModeledVerdict(CapabilityVerdict.SUPPORTED, null, REASON_CATALOG_MODELED);
        }
    },
    /**
     * Modality rows pass their content-part class and inherit the default exercisedBy,
     * matchingDrop and modeledVerdict.
     */
    VISION("vision", "/input", ContentPart.InputImage.class),
    AUDIO_INPUT("audio_input", "/input", ContentPart.InputAudio.class),
    FILE_INPUT("file_input", "/input", ContentPart.InputFile.class),
    VIDEO_INPUT("video_input", "/input", ContentPart.InputVideo.class);

    static final String REASON_CATALOG_MODELED = "catalog_modeled";
    static final String REASON_UNMODELED_DIMENSION = "unmodeled_dimension";
    static final String REASON_REASONING_SHAPE_NONE = "model_reasoning_shape_none";

    /**
     * Shared result for dimensions without catalog data. It pairs UNKNOWN with a non-null
     * uncertainty kind, so it passes the CapabilityFinding check.
     */
    private static final ModeledVerdict UNMODELED = new ModeledVerdict(
        CapabilityVerdict.UNKNOWN,
        CapabilityUncertaintyKind.UNMODELED_DIMENSION,
        REASON_UNMODELED_DIMENSION
    );

    private final String key;
    private final String orPath;
    /** Input-part marker for the four modality rows (VISION/AUDIO/FILE/VIDEO); {@code null} for behavioral rows. */
    private final @Nullable Class<? extends ContentPart> inputPartType;

    /**
     * This constructor leaves inputPartType null. The default methods dereference that field, so
     * every row built with it overrides them.
     */
    CapabilityDimension(String key, String orPath) {
        this(key, orPath, null);
    }

    CapabilityDimension(String key, String orPath, @Nullable Class<? extends ContentPart> inputPartType) {
        this.key = key;
        this.orPath = orPath;
        this.inputPartType = inputPartType;
    }

    String key() {
        return key;
    }

    String orPath() {
        return orPath;
    }

    @Nullable Class<? extends ContentPart> inputPartType() {
        return inputPartType;
    }

    boolean exercisedBy(LlmRequest request) {
        // The dimension is exercised as soon as any content part of any input item is an instance
        // of this row's part class.
        return hasInputPart(request, inputPartType);
    }

    @Nullable LossEvent matchingDrop(List<LossEvent> losses, LlmRequest request) {
        Class<? extends ContentPart> partType = inputPartType;
        // A drop is claimed only if its pointer resolves to a part of this row's type. For
        // example, "/input/2/content/0" pointing at an image matches VISION but not AUDIO_INPUT.
        return firstDrop(losses, loss -> {
            ContentPart part = resolveInputPart(request, loss.orPath());
            // The type pattern also rejects the null that resolveInputPart returns for pointers it
            // cannot resolve.
            return part instanceof ContentPart p && partType.isInstance(p);
        });
    }

    ModeledVerdict modeledVerdict(ModelCapabilities capabilities, LlmRequest request) {
        return UNMODELED;
    }

    /**
     * Carries the non-drop verdict outcome the body of {@code modeledVerdict} produces.
     * {@link #uncertaintyKind} must be non-null iff {@code verdict == UNKNOWN} — the same invariant
     * the {@link CapabilityFinding} constructor enforces.
     */
    record ModeledVerdict(CapabilityVerdict verdict, @Nullable CapabilityUncertaintyKind uncertaintyKind, String reasonCode) {}

    /**
     * Losses are scanned in list order, so the earliest matching drop is the one reported. Events
     * of any other category are ignored.
     */
    private static @Nullable LossEvent firstDrop(List<LossEvent> losses, Predicate<LossEvent> matches) {
        for (LossEvent loss : losses) {
            if (loss.category() == LossCategory.DROPPED && matches.test(loss)) {
                return loss;
            }
        }
        return null;
    }

    /**
     * Because "(" is accepted as a boundary, the knob "/tools" also matches "/tools(hosted)". The
     * function-tool check relies on testing the hosted path first for this reason.
     */
    private static boolean pointerMatches(@Nullable String lossOrPath, String knob) {
        return (
            lossOrPath != null &&
            (lossOrPath.equals(knob) || lossOrPath.startsWith(knob + "/") || lossOrPath.startsWith(knob + "("))
        );
    }

    private static boolean forcesFunctionTool(@Nullable ToolChoice toolChoice) {
        // Any other choice, including null, does not by itself force a function tool.
        return toolChoice instanceof ToolChoice.Required || toolChoice instanceof ToolChoice.Named || toolChoice instanceof ToolChoice.AllowedTools;
    }

    private static boolean isFunctionTool(@Nullable ToolSpec tool) {
        return tool != null && tool.hostedKind() == null;
    }

    private static boolean isHostedToolDrop(@Nullable String lossOrPath, LlmRequest request) {
        if (pointerMatches(lossOrPath, "/tools(hosted)")) {
            return true;
        }
        // A tool_choice drop belongs to hosted tools only when the choice is Hosted.
        // isFunctionToolDrop applies the complementary test, so the same drop is never claimed by
        // both.
        if (request.toolChoice() instanceof ToolChoice.Hosted) {
            return pointerMatches(lossOrPath, "/tool_choice");
        }
        return false;
    }

    private static boolean isFunctionToolDrop(@Nullable String lossOrPath, LlmRequest request) {
        // Never claim hosted-tool drops as function-tool gates.
        if (pointerMatches(lossOrPath, "/tools(hosted)")) {
            return false;
        }
        // This check must stay below the hosted check, because "/tools(hosted)" would also pass
        // pointerMatches for "/tools".
        if (pointerMatches(lossOrPath, "/tools")) {
            return true;
        }
        if (pointerMatches(lossOrPath, "/tool_choice")) {
            return !(request.toolChoice() instanceof ToolChoice.Hosted);
        }
        return false;
    }

    private static boolean hasInputPart(LlmRequest request, Class<? extends ContentPart> partType) {
        for (Item it : request.input()) {
            for (ContentPart p : ModalityGatingEngine.contentPartsOf(it)) {
                if (partType.isInstance(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parse an {@code /input/{itemIdx}/(content|output)/{partIdx}/...} pointer and return the
     * {@link ContentPart} it addresses, or {@code null} for other shapes (caller treats that as no drop).
     */
    private static @Nullable ContentPart resolveInputPart(LlmRequest request, @Nullable String lossOrPath) {
        if (lossOrPath == null) {
            return null;
        }
        // For example, "/input/3/content/1/data" splits into ["", "input", "3", "content", "1",
        // "data"], giving length 6, item 3 and part 1.
        String[] seg = lossOrPath.split("/");
        // ["", "input", itemIdx, part (content|output), partIdx, ...]
        if (seg.length < 5 || !"input".equals(seg[1]) || !("content".equals(seg[3]) || "output".equals(seg[3]))) {
            return null;
        }
        // Non-numeric tokens return null here, which makes the pointer unresolvable instead of
        // failing.
        Integer itemIdx = parseIndex(seg[2]);
        Integer partIdx = parseIndex(seg[4]);
        if (itemIdx == null || partIdx == null) {
            return null;
        }
        List<Item> input = request.input();
        // The indices are checked against the actual request, so a pointer to an item or part that
        // does not exist is not counted as a drop.
        if (itemIdx >= input.size() || itemIdx < 0) {
            return null;
        }
        List<ContentPart> parts = ModalityGatingEngine.contentPartsOf(input.get(itemIdx));
        return (partIdx >= parts.size() || partIdx < 0) ? null : parts.get(partIdx);
    }

    /** Strict non-negative int parse — returns null for empty/non-digit/signed/decimal input. */
    private static @Nullable Integer parseIndex(String token) {
        if (token.isEmpty()) {
            return null;
        }
        for (int i = 0; i < token.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only ASCII '0'–'9'.
            if (!Character.isDigit(token.charAt(i))) {
                return null;
            }
        }
        // A digit string above Integer.MAX_VALUE makes Integer.valueOf throw NumberFormatException
        // instead of returning null.
        return Integer.valueOf(token);
    }
}
