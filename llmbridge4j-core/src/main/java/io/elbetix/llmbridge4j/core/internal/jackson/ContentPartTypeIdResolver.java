/*
 * Maps the type discriminator of ContentPart JSON to a concrete Java class for Jackson's custom
 * polymorphic handling. When writing, the id is taken from the value's own type(). When reading,
 * typeFromId first looks the id up in a fixed table of exact strings, then falls back to the
 * provider variant if the id contains a colon, and rejects anything else.
 */
package io.elbetix.llmbridge4j.core.internal.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;

import io.elbetix.llmbridge4j.core.or.v1.model.ContentPart;

import java.util.Map;

/**
 * {@link TypeIdResolverBase} for {@link ContentPart}'s {@code type} discriminator.
 *
 * <p>Dispatches the 12 known variants by their literal type, and routes any other type
 * containing a {@code provider:subtype} separator to
 * {@link ContentPart.ProviderContentPart}.
 */
public final class ContentPartTypeIdResolver extends TypeIdResolverBase {

    /**
     * Exact ids only, with no trimming or case folding, so "Text" or " text" misses this table.
     */
    private static final Map<String, Class<? extends ContentPart>> KNOWN_TYPES = Map.ofEntries(
        Map.entry("input_text", ContentPart.InputText.class),
        Map.entry("output_text", ContentPart.OutputText.class),
        Map.entry("text", ContentPart.Text.class),
        Map.entry("summary_text", ContentPart.SummaryText.class),
        Map.entry("reasoning_text", ContentPart.ReasoningText.class),
        Map.entry("refusal", ContentPart.Refusal.class),
        Map.entry("input_image", ContentPart.InputImage.class),
        Map.entry("input_audio", ContentPart.InputAudio.class),
        Map.entry("input_file", ContentPart.InputFile.class),
        Map.entry("input_video", ContentPart.InputVideo.class),
        Map.entry("output_audio", ContentPart.OutputAudio.class),
        Map.entry("output_image", ContentPart.OutputImage.class)
    );

    @Override
    public String idFromValue(Object value) {
        // The cast is unchecked, so passing a value that is not a ContentPart fails with
        // ClassCastException.
        return ((ContentPart) value).type();
    }

    @Override
    public String idFromValueAndType(Object value, Class<?> suggestedType) {
        // The suggested type is ignored, so the id always comes from the value itself.
        return idFromValue(value);
    }

    @Override
    public JavaType typeFromId(DatabindContext context, String id) {
        // The table lookup wins first; an id such as "vendor:thinking" misses it and reaches the
        // colon check. A null id throws NullPointerException here, because an immutable
        // Map.ofEntries map rejects null keys.
        Class<? extends ContentPart> cls = KNOWN_TYPES.get(id);
        if (cls != null) {
            return context.constructType(cls);
        }
        // A colon anywhere, even a leading one as in ":x", selects the provider variant; the id is
        // not split here.
        if (id.indexOf(':') >= 0) {
            return context.constructType(ContentPart.ProviderContentPart.class);
        }
        throw new IllegalArgumentException("Unknown ContentPart type: " + id);
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        // CUSTOM tells Jackson that ids come from this resolver rather than from class names.
        return JsonTypeInfo.Id.CUSTOM;
    }
}
