/*
 * Declares an empty final class whose only member is a package-private no-argument constructor.
 */
package com.renravel.wearbili;

public final class CommentAdapter {
  CommentAdapter() {
  }
}
