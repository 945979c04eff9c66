@NullMarked
package io.elbetix.llmbridge4j.core.or.v1.model;

import org.jspecify.annotations.NullMarked;
