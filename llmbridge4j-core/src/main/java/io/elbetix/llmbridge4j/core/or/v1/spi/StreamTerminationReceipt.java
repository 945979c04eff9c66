package io.elbetix.llmbridge4j.core.or.v1.spi;

import java.util.Objects;

/**
 * Terminal, transport and protocol facts observed on one inbound native→canonical stream:
 *
 * <ul>
 *   <li>{@code providerTerminal} — what the provider's stream said about its own completion;
 *       {@link ProviderTerminal#NONE} when no terminal marker was seen.
 *   <li>{@code transportTermination} — how the transport terminated.
 *   <li>{@code protocolStatus} — outcome of the ingress stream state machine.
 * </ul>
 */
public record StreamTerminationReceipt(
    StreamTerminationReceipt.ProviderTerminal providerTerminal,
    StreamTerminationReceipt.TransportTermination transportTermination,
    StreamTerminationReceipt.ProtocolStatus protocolStatus) {

  /**
   * All three facts are required. Use ProviderTerminal.NONE when no marker was seen, not null.
   */
  public StreamTerminationReceipt {
    Objects.requireNonNull(providerTerminal, "providerTerminal");
    Objects.requireNonNull(transportTermination, "transportTermination");
    Objects.requireNonNull(protocolStatus, "protocolStatus");
  }

  /** What the provider's stream said about its own completion. */
  public enum ProviderTerminal {
    /** No terminal marker observed. */
    NONE,
    /** Stream ended with a clean completion marker. */
    COMPLETED,
    /** Stream ended incomplete. */
    INCOMPLETE,
    /** Stream ended as a failed generation. */
    FAILED,
    /** Stream ended by a provider-side cancellation marker. */
    CANCELLED,
    /** Stream ended on a provider-side error in-stream. */
    ERROR,
  }

  /** How the transport itself terminated. */
  public enum TransportTermination {
    /** Clean transport completion. */
    COMPLETED,
    /** Transport failed with an error. */
    ERRORED,
    /** Transport was cancelled. */
    CANCELLED,
  }

  /** Outcome of the ingress stream state machine. */
  public enum ProtocolStatus {
    /**
     * Severity comes from the explicit table in severity(), not from declaration order, so
     * reordering constants does not change ranking.
     */
    VALID,
    MALFORMED,
    EVENT_AFTER_TERMINAL,
    MULTIPLE_TERMINALS;

    /** Returns the more severe of the two statuses, preferring {@code a} on a tie. */
    public static ProtocolStatus mostSpecific(ProtocolStatus a, ProtocolStatus b) {
      // Each status has its own severity, so a tie means a == b. For example,
      // mostSpecific(MALFORMED, EVENT_AFTER_TERMINAL) gives EVENT_AFTER_TERMINAL. Folding from
      // VALID keeps the worst status seen.
      return severity(a) >= severity(b) ? a : b;
    }

    private static int severity(ProtocolStatus s) {
      // The switch is exhaustive, so adding a constant without a severity case fails to compile.
      return switch (s) {
        case VALID -> 0;
        case MALFORMED -> 1;
        case EVENT_AFTER_TERMINAL -> 2;
        case MULTIPLE_TERMINALS -> 3;
      };
    }
  }
}
