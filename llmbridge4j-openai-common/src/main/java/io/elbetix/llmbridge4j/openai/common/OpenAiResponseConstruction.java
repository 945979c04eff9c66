package io.elbetix.llmbridge4j.openai.common;

import io.elbetix.llmbridge4j.core.or.v1.model.LlmResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.InstantSource;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** Response-envelope identity, model and clock stamping. */
public final class OpenAiResponseConstruction {

  public static final String MISSING_MODEL_MESSAGE = "OpenAI success response model must not be blank";
  public static final String CHANGED_MODEL_MESSAGE = "OpenAI success response model must remain stable within a stream";

  private final InstantSource clock;
  private final Supplier<String> idSupplier;

  public OpenAiResponseConstruction(InstantSource clock, Supplier<String> idSupplier) {
    this.clock = Objects.requireNonNull(clock, "clock");
    this.idSupplier = Objects.requireNonNull(idSupplier, "idSupplier");
  }

  public static OpenAiResponseConstruction system() {
    return new OpenAiResponseConstruction(InstantSource.system(), () -> UUID.randomUUID().toString());
  }

  /** Stamp a buffered response; errors are returned untouched and a blank model is rejected. */
  public LlmResponse buffered(LlmResponse response, String idPrefix) {
    Objects.requireNonNull(response, "response");
    // Error responses pass through with no model check and no stamping.
    if (response.error() != null) {
      return response;
    }
    requireModel(response.model());
    // An upstream id and createdAt are kept. Provenance is cleared when createdAt comes from the
    // clock, because that stamp has no upstream source.
    return response.toBuilder()
        .id(present(response.id()) ? response.id() : newId(idPrefix))
        .createdAt(response.createdAt() != null ? response.createdAt() : clock.instant().getEpochSecond())
        .createdAtProvenance(response.createdAt() == null ? null : response.createdAtProvenance())
        .build();
  }

  /** Apply the resolved model only when the upstream/provider-left response had none. */
  public LlmResponse withFallbackModel(LlmResponse response, String fallbackModel) {
    Objects.requireNonNull(response, "response");
    if (response.error() != null) {
      return response;
    }
    // The fallback is validated even when the response already has a model, so a blank fallback
    // always throws.
    requireModel(fallbackModel);
    return present(response.model()) ? response : response.toBuilder().model(fallbackModel).build();
  }

  /**
   * Apply a response-only stream model fallback. A snapshot that carries a model is returned
   * unchanged; a snapshot without one falls back only when the caller has a non-blank fallback
   * model. Multi-snapshot streams use the stateful {@link #lifecycle(String)} instead.
   */
  public LlmResponse withStreamModel(LlmResponse response, @Nullable String fallbackModel) {
    Objects.requireNonNull(response, "response");
    if (response.error() != null) {
      return response;
    }
    if (present(response.model())) {
      return response;
    }
    // Throws when the snapshot has no model and the fallback is null or blank.
    requireModel(fallbackModel);
    return response.toBuilder().model(fallbackModel).build();
  }

  /** Create one stream lifecycle. */
  public Lifecycle lifecycle(String idPrefix) {
    return new Lifecycle(idPrefix);
  }

  private String newId(String prefix) {
    String suffix = Objects.requireNonNull(idSupplier.get(), "idSupplier result");
    // The prefix is joined to the supplier value with no separator.
    return Objects.requireNonNull(prefix, "idPrefix") + suffix;
  }

  /** Derive OpenAI's synthetic message item id from the response identity and output index. */
  public static String syntheticItemId(String responseIdentity, int outputIndex) {
    if (!present(responseIdentity)) {
      throw new IllegalArgumentException("responseIdentity must not be blank");
    }
    if (outputIndex < 0) {
      throw new IllegalArgumentException("outputIndex must not be negative");
    }
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(responseIdentity.getBytes(StandardCharsets.UTF_8));
      // The first 12 digest bytes give 24 hex characters. Equal identity and index always give the
      // same id, for example "msg_llmbridge_" + 24 hex + "_3".
      return "msg_llmbridge_" + HexFormat.of().formatHex(digest, 0, 12) + "_" + outputIndex;
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must support SHA-256, so this branch is not expected to run.
      throw new IllegalStateException("SHA-256 is required by the Java platform", impossible);
    }
  }

  private static void requireModel(String model) {
    if (!present(model)) {
      throw new IllegalArgumentException(MISSING_MODEL_MESSAGE);
    }
  }

  private static boolean present(String value) {
    return value != null && !value.isBlank();
  }

  /** Per-stream response model lifecycle: fallback first, then stable upstream model and one id. */
  public final class Lifecycle {
    private final String idPrefix;
    private String id;
    private String model;
    private Long createdAt;
    private String itemIdentityScope;
    private enum ModelOwnership {
      NONE,
      FALLBACK,
      UPSTREAM
    }
    private ModelOwnership ownership = ModelOwnership.NONE;
    private @Nullable String upstreamModel;

    private Lifecycle(String idPrefix) {
      this.idPrefix = Objects.requireNonNull(idPrefix, "idPrefix");
    }

    /** Stamp a snapshot, selecting a fallback or locking an upstream model on the first response. */
    public LlmResponse constructStream(LlmResponse response, @Nullable String fallbackModel) {
      Objects.requireNonNull(response, "response");
      if (response.error() != null) {
        return response;
      }
      String snapshotModel = present(response.model()) ? response.model() : null;
      // The first successful snapshot decides ownership, and the choice then holds for the whole
      // stream.
      return switch (ownership) {
        case NONE ->
            snapshotModel == null
                ? initialize(withStreamModel(response, fallbackModel), ModelOwnership.FALLBACK)
                : initialize(response, ModelOwnership.UPSTREAM);
        // The fallback stays stamped even if upstream later reports a model. The upstream models
        // must still agree with each other.
        case FALLBACK -> {
          rememberUpstreamModel(snapshotModel);
          yield stamp(response);
        }
        case UPSTREAM -> {
          // A later snapshot with no model gets the locked model. A different model throws.
          if (snapshotModel != null && !model.equals(snapshotModel)) {
            throw new IllegalArgumentException(CHANGED_MODEL_MESSAGE);
          }
          yield stamp(response);
        }
      };
    }

    private void rememberUpstreamModel(@Nullable String snapshotModel) {
      if (snapshotModel == null) {
        return;
      }
      if (upstreamModel == null) {
        upstreamModel = snapshotModel;
      } else if (!upstreamModel.equals(snapshotModel)) {
        throw new IllegalArgumentException(CHANGED_MODEL_MESSAGE);
      }
    }

    private LlmResponse initialize(LlmResponse response, ModelOwnership origin) {
      requireModel(response.model());
      // The snapshot id wins. Otherwise a scope frozen by an earlier syntheticItemId call becomes
      // the response id, so item ids and response id share one identity.
      id = present(response.id()) ? response.id() : itemIdentityScope != null ? itemIdentityScope : newId(idPrefix);
      model = response.model();
      createdAt = response.createdAt() != null ? response.createdAt() : clock.instant().getEpochSecond();
      // The scope is set only once, so item ids stay stable even if the response id differs.
      if (itemIdentityScope == null) {
        itemIdentityScope = id;
      }
      ownership = origin;
      return stamp(response);
    }

    private LlmResponse stamp(LlmResponse response) {
      // id, model and createdAt are frozen from the first snapshot, while provenance is recomputed
      // for each snapshot.
      return response.toBuilder()
          .id(id)
          .model(model)
          .createdAt(createdAt)
          .createdAtProvenance(response.createdAt() == null ? null : response.createdAtProvenance())
          .build();
    }

    /** Fail a metadata-only stream before yielding if no model ownership was selected. */
    public void requireInitialized() {
      if (ownership == ModelOwnership.NONE) {
        throw new IllegalArgumentException(MISSING_MODEL_MESSAGE);
      }
    }

    /** Derive an item id from the stream's identity scope: the response id, or a frozen synthetic id. */
    public String syntheticItemId(int outputIndex) {
      if (itemIdentityScope == null) {
        // Before initialization a new id is generated and frozen. initialize later reuses it as
        // the response id unless the snapshot brings its own.
        itemIdentityScope = ownership == ModelOwnership.NONE ? newId(idPrefix) : id;
      }
      return OpenAiResponseConstruction.syntheticItemId(itemIdentityScope, outputIndex);
    }
  }
}
