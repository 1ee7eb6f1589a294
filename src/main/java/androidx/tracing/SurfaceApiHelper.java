/*
 * Static helpers that each wrap one constructor or one method call, keeping no state and adding no
 * checks, so callers reach these platform, I/O and media types through one class.
 */
package androidx.tracing;

import android.graphics.Rect;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystemException;
import java.util.List;

/**
 * Class containing the following java references:
 *
 * <ul>
 *   <li>{@link android.view.SurfaceControl.Transaction}
 *   <li>{@link android.window.SurfaceSyncGroup}
 *   <li>{@link java.nio.file.FileSystemException}
 *   <li>{@link java.io.UncheckedIOException}
 *   <li>{@link androidx.media3.ui.DefaultTimeBar#setSystemGestureExclusionRects}
 * </ul>
 */
public final class SurfaceApiHelper {

  /**
   * Each call builds a new, separate transaction that the caller owns and must apply or close
   * itself.
   */
  public static SurfaceControl.Transaction newSurfaceTransaction() {
    return new SurfaceControl.Transaction();
  }

  public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
    return new SurfaceSyncGroup(name);
  }

  /**
   * The cause must not be null, since the UncheckedIOException constructor rejects a null cause
   * with NullPointerException.
   */
  public static UncheckedIOException createUncheckedIOException(IOException ioException) {
    return new UncheckedIOException(ioException);
  }

  public static FileSystemException createFileSystemException(String errorMessage) {
    return new FileSystemException(errorMessage);
  }

  public static void noOp() {}

  /**
   * The list goes to the view unchanged, and a null view fails here with NullPointerException.
   */
  public static void setGestureExclusionRects(DefaultTimeBar view, List<Rect> systemGestureExclusionRects) {
    view.setSystemGestureExclusionRects(systemGestureExclusionRects);
  }

}
