/*
 * Holds two values, each of its own type, fixed at construction. Equality and hash code combine
 * both values and allow nulls, so a pair can serve as a map or set key.
 */
package com.bbn.roger.storage;

import java.util.Objects;

/**
 * Two values held together.
 */
public class Pair<L, R> {

  private final L left;
  private final R right;

  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }

  @Override
  public boolean equals(Object obj) {
    // Any Pair can match, whatever its type arguments, because only the two values are compared.
    if (!(obj instanceof Pair)) {
      return false;
    }
    Pair<?, ?> that = (Pair<?, ?>) obj;
    return Objects.equals(left, that.left) && Objects.equals(right, that.right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right);
  }

  @Override
  public String toString() {
    return "(" + left + ", " + right + ")";
  }
}
