package io.elbetix.llmbridge4j.core.compression;

/**
 * Dispatch priority for a compression transform; each constant carries a
 * numeric rank.
 */
public enum CompressionPriority {
  STRUCTURAL(30),
  GENERIC(20),
  CATCH_ALL(10);

  private final int rank;

  CompressionPriority(int rank) {
    this.rank = rank;
  }

  /**
   * Compare by rank, not ordinal(): declaration order runs from the highest rank first.
   */
  public int rank() {
    return rank;
  }
}
