package io.elbetix.llmbridge4j.core.envelope;

import io.elbetix.llmbridge4j.core.or.v1.spi.StreamTerminationReceipt;

import org.jspecify.annotations.Nullable;

/**
 * Why a stream has termination authority.
 *
 * <p>{@link #PROVIDER} — a provider terminal has been received.
 * {@link #SYNTHETIC} — a logical terminal synthesized without a received provider
 * terminal. {@link #NONE} — no termination authority has been resolved.</p>
 */
public enum TerminalAuthority {

  /** A provider terminal has been received. */
  PROVIDER,
  /** Logical terminal synthesized without a received provider terminal. */
  SYNTHETIC,
  /** No inbound termination authority has been resolved. */
  NONE;

  /**
   * Maps a receipt to an authority: {@link #PROVIDER} when the receipt records a provider
   * terminal, otherwise {@link #NONE} (including a missing receipt).
   */
  public static TerminalAuthority from(@Nullable StreamTerminationReceipt receipt) {
    if (receipt == null) {
      return NONE;
    }
    // Only PROVIDER or NONE come from a receipt; SYNTHETIC is never returned here. Protocol status
    // is ignored, so an invalid receipt with a provider terminal still maps to PROVIDER.
    return receipt.providerTerminal() != StreamTerminationReceipt.ProviderTerminal.NONE
        ? PROVIDER
        : NONE;
  }

  /**
   * Whether the received source stream may complete successfully: a provider terminal was
   * received and the protocol status is valid.
   */
  public static boolean complete(@Nullable StreamTerminationReceipt receipt) {
    // Stricter than from(): a provider terminal alone is not enough. A null receipt gives false.
    return receipt != null
        && receipt.providerTerminal() != StreamTerminationReceipt.ProviderTerminal.NONE
        && receipt.protocolStatus() == StreamTerminationReceipt.ProtocolStatus.VALID;
  }
}
