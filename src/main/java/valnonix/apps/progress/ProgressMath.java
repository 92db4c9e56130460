/*
 * Converts long progress values to int ranges and to percentages, returning zeros when max is not
 * positive.
 */
package valnonix.apps.progress;

public class ProgressMath {

    public static int[] scaledProgress(long progress, long max) {
        final int SCALE = 1000000;
        final int maxScaled = max > 0 ? SCALE : 0;
        final int progressScaled = max > 0
                ? (int) ((double) progress / max * SCALE)
                : 0;
        return new int[]{progressScaled, maxScaled};
    }

    public static int percent(long progress, long max) {
        // Integer division truncates, so 37 of 200 gives 18.
        return max > 0 ? (int) (100 * progress / max) : 0;
    }
}
