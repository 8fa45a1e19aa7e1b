/*
 * Abstract base over k_2 that owns fixed-size scratch arrays for counts, patterns, distances and
 * averages. The getters hand these out by reference, so subclasses fill and reuse them in place
 * between calls. The static helpers nudge counts toward their averages, screen a count set by
 * ratio and spread, and pick the first stored pattern that k_2.e scores below a threshold.
 */
package app.decoder;

import barcode.ean.k_2;

import u4.i_2;

public abstract class PatternCounter extends k_2 {
    private final int[] counts = new int[4];
    private final int[] patterns = new int[8];
    private final float[] distances = new float[4];
    private final float[] averages = new float[4];
    /**
     * evenCounts and oddCounts each get half of patterns.length, 4 here. patterns must stay
     * declared above them, since a forward reference in an initializer does not compile.
     */
    private final int[] evenCounts = new int[patterns.length / 2];
    private final int[] oddCounts = new int[patterns.length / 2];

    protected PatternCounter() {}

    // Decrements the count whose average is the smallest.
    protected static void decrementMin(int[] counts, float[] averages) {
        // Ties keep the lowest index because the test is strict; averages {0.5, 0.2, 0.2, 0.9}
        // decrement counts[1]. averages must be at least as long as counts.
        int idx = 0;
        float smallest = averages[0];
        for (int i = 1; i < counts.length; i++) {
            float average = averages[i];
            if (average < smallest) {
                idx = i;
                smallest = average;
            }
        }
        counts[idx]--;
    }

    // Increments the count whose average is the largest.
    protected static void incrementMax(int[] counts, float[] averages) {
        int idx = 0;
        float largest = averages[0];
        for (int i = 1; i < counts.length; i++) {
            float average = averages[i];
            if (average > largest) {
                idx = i;
                largest = average;
            }
        }
        counts[idx]++;
    }

    // Accepts the counts when the first two take the expected share of the total
    // and no count is ten times the smallest or more.
    protected static boolean isValidRatio(int[] counts) {
        // Example: counts {5,5,1,1} give 10/12 ≈ 0.833, inside the band, and max 5 < 10×1, so the
        // result is true; {3,3,3,3} give 0.5 and fail. All zeros give 0/0 = NaN, which fails both
        // bounds.
        int firstTwoSum = counts[0] + counts[1];
        float ratio = ((float) firstTwoSum) / (firstTwoSum + counts[2] + counts[3]);
        if (ratio >= 0.7916667f && ratio <= 0.89285713f) {
            int maxCount = Integer.MIN_VALUE;
            int minCount = Integer.MAX_VALUE;
            for (int count : counts) {
                if (count > maxCount) {
                    maxCount = count;
                }
                if (count < minCount) {
                    minCount = count;
                }
            }
            return maxCount < 10 * minCount;
        }
        return false;
    }

    // Returns the index of the first pattern that matches the counts closely enough.
    protected static int findBestPattern(int[] counts, int[][] patterns) throws i_2 {
        // An empty patterns array goes straight to the throw.
        for (int index = 0; index < patterns.length; index++) {
            if (k_2.e(counts, patterns[index], 0.45f) < 0.2f) {
                return index;
            }
        }
        throw i_2.a();
    }

    protected final int[] getPatterns() {
        return this.patterns;
    }

    protected final int[] getCounts() {
        return this.counts;
    }

    protected final int[] getOddCounts() {
        return this.oddCounts;
    }

    protected final float[] getAverages() {
        return this.averages;
    }

    protected final int[] getEvenCounts() {
        return this.evenCounts;
    }

    protected final float[] getDistances() {
        return this.distances;
    }
}
