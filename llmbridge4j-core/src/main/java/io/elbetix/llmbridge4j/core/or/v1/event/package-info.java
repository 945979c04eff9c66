@NullMarked
package io.elbetix.llmbridge4j.core.or.v1.event;

import org.jspecify.annotations.NullMarked;
