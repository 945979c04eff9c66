package io.elbetix.llmbridge4j.core.jackson;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.elbetix.llmbridge4j.core.internal.jackson.ItemTypeResolver;
import io.elbetix.llmbridge4j.core.or.v1.model.Item;

/**
 * Jackson module that registers the {@link ItemTypeResolver} deserializer for {@link Item}.
 */
public final class LlmBridge4jModule extends SimpleModule {

    /**
     * SimpleModule is Serializable, so a fixed serial id is declared.
     */
    private static final long serialVersionUID = 1L;

    public LlmBridge4jModule() {
        // The version is reported as unknown to Jackson.
        super("LlmBridge4jModule", Version.unknownVersion());
        // Register the Item-type resolver on the abstract Item base.
        addDeserializer(Item.class, new ItemTypeResolver());
    }
}
