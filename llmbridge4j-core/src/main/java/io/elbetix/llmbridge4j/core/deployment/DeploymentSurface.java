package io.elbetix.llmbridge4j.core.deployment;

/**
 * The transport/binding a wire-format body targets.
 *
 * <p>A surface identifies <i>how</i> the wire-format body is transported and
 * bound to an endpoint; the {@code EgressTarget}'s {@code wireFormatId}
 * identifies <i>what</i> the body looks like.
 *
 * <ul>
 *   <li>{@link #DIRECT} &mdash; wire-format body sent to its native endpoint.</li>
 *   <li>{@link #RELAY} &mdash; generic pass-through to a wire-format endpoint
 *       hosted by the host.</li>
 *   <li>{@link #BEDROCK_INVOKE_MODEL} &mdash; Anthropic body wrapped in
 *       the Bedrock {@code InvokeModel} envelope.</li>
 *   <li>{@link #VERTEX_RAW_PREDICT} &mdash; Anthropic body wrapped in
 *       the Vertex {@code rawPredict} envelope.</li>
 *   <li>{@link #VERTEX_GENERATE_CONTENT} &mdash; Gemini body at Vertex's
 *       {@code generateContent} endpoint.</li>
 *   <li>{@link #AZURE_OPENAI_CLASSIC} &mdash; OpenAI wire body at an Azure
 *       deployment endpoint.</li>
 *   <li>{@link #AZURE_OPENAI_V1} &mdash; the same OpenAI wire body at Azure's
 *       v1 endpoint.</li>
 *   <li>{@link #AZURE_ANTHROPIC} &mdash; Anthropic body at the Azure-hosted
 *       Anthropic endpoint.</li>
 *   <li>{@link #OPENAI_COMPATIBLE} &mdash; OpenAI body at a third-party
 *       OpenAI-compatible endpoint.</li>
 * </ul>
 */
public enum DeploymentSurface {

    /**
     * The only surface that needs no declared EmissionCapability; declaring it is rejected.
     */
    DIRECT,
    /**
     * The only surface whose capabilities may list carriage granularities.
     */
    RELAY,
    /**
     * In the legacy support table, paired only with the "anthropic" wire format.
     */
    BEDROCK_INVOKE_MODEL,
    /**
     * Anthropic body wrapped in a Vertex {@code rawPredict} envelope.
     */
    VERTEX_RAW_PREDICT,
    /** Gemini body at Vertex's {@code generateContent} endpoint. */
    VERTEX_GENERATE_CONTENT,
    /** OpenAI wire body at an Azure deployment endpoint. */
    AZURE_OPENAI_CLASSIC,
    /** OpenAI wire body at the Azure v1 endpoint. */
    AZURE_OPENAI_V1,
    /** Anthropic body at the Azure-hosted Anthropic endpoint. */
    AZURE_ANTHROPIC,
    /**
     * OpenAI body at a third-party OpenAI-compatible endpoint (Mistral,
     * Groq, local vLLM gateways, &hellip;).
     */
    OPENAI_COMPATIBLE,
}
