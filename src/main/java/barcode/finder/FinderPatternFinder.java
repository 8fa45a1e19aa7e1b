package barcode.finder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import u4.e_2;
import u4.i_2;
import u4.o_2;
import u4.p_2;

/**
 * <p>This class attempts to find finder patterns in a QR Code. Finder patterns are the square
 * markers at three corners of a QR Code.</p>
 *
 * <p>This class is not thread-safe. Each thread must allocate its own object.
 *设置寻找 FinderPattern(定位图案) 且管理搜索结果图案状态，并包含可能的中心。
 *
 */
public class FinderPatternFinder {

  private boolean multiple;
  private final a5.b_2 image;
  /**
   * Grows as centres are found. selectBestPatterns reorders and truncates it.
   */
  private final List<FinderPattern> possibleCenters;
  private final int[] crossCheckStateCount;
  private final p_2 resultPointCallback;

  public FinderPatternFinder(a5.b_2 image, p_2 resultPointCallback) {
    this.image = image;
    this.possibleCenters = new ArrayList<>();
    this.crossCheckStateCount = new int[5];
    this.resultPointCallback = resultPointCallback;
  }

  /**
   * Returns the centre of the 1-1-3-1-1 runs, where end is the index just past the last run.
   * Example: counts 1,1,3,1,1 ending at 10 give 10 - 1 - 1 - 1.5 = 6.5.
   */
  private static float centerFromEnd(int[] stateCount, int end) {
    return (end - stateCount[4] - stateCount[3]) - stateCount[2] / 2.0f;
  }

  /**
   * Cross-checks a candidate center along the diagonal running up-left and down-right.
   *
   * @param i row of the candidate center
   * @param j column of the candidate center
   * @return true if the proportions along the diagonal are within the relaxed finder pattern limits
   */
  private boolean crossCheckDiagonal(int i, int j) {
    // No maxCount cap applies on the diagonal, so only the relaxed ratio test limits the run
    // lengths.
    int[] stateCount = getCrossCheckStateCount();

    // Start counting up, left from center finding black center mass
    int k = 0;
    // The bounds tests keep both coordinates at zero or above.
    while (i >= k && j >= k && image.e(j - k, i - k)) {
      stateCount[2]++;
      k++;
    }
    if (stateCount[2] == 0) {
      return false;
    }

    // Continue up, left finding white space
    while (i >= k && j >= k && !image.e(j - k, i - k)) {
      stateCount[1]++;
      k++;
    }
    if (stateCount[1] == 0) {
      return false;
    }

    // Continue up, left finding black border
    while (i >= k && j >= k && image.e(j - k, i - k)) {
      stateCount[0]++;
      k++;
    }
    if (stateCount[0] == 0) {
      return false;
    }

    int maxI = image.i();
    int maxJ = image.l();

    // Now also count down, right from center
    k = 1;
    while (i + k < maxI && j + k < maxJ && image.e(j + k, i + k)) {
      stateCount[2]++;
      k++;
    }

    while (i + k < maxI && j + k < maxJ && !image.e(j + k, i + k)) {
      stateCount[3]++;
      k++;
    }
    if (stateCount[3] == 0) {
      return false;
    }

    while (i + k < maxI && j + k < maxJ && image.e(j + k, i + k)) {
      stateCount[4]++;
      k++;
    }
    if (stateCount[4] == 0) {
      return false;
    }

    return isFinderPatternRelaxed(stateCount);
  }

  /**
   * <p>After a horizontal scan finds a potential finder pattern, this method
   * "cross-checks" by scanning down vertically through the center of the possible
   * finder pattern to see if the same proportion is detected.</p>
   *
   * @param startI row where a finder pattern was detected
   * @param centerJ center of the section that appears to cross a finder pattern
   * @param maxCount maximum reasonable number of modules that should be
   *  observed in any reading state, based on the results of the horizontal scan
   * @param originalStateCountTotal The original state count total.
   * @return vertical center of finder pattern, or {@link Float#NaN} if not found
   */
  private float crossCheckVertical(int startI, int centerJ, int maxCount,
                                   int originalStateCountTotal) {
    int maxI = image.i();
    int[] stateCount = getCrossCheckStateCount();

    // Start counting up from center
    int i = startI;
    // Counting up includes startI and counting down starts at startI + 1, so the centre pixel is
    // counted once.
    while (i >= 0 && image.e(centerJ, i)) {
      stateCount[2]++;
      i--;
    }
    if (i < 0) {
      return Float.NaN;
    }
    while (i >= 0 && !image.e(centerJ, i) && stateCount[1] <= maxCount) {
      stateCount[1]++;
      i--;
    }
    // If already too many modules in this state or ran off the edge:
    if (i < 0 || stateCount[1] > maxCount) {
      return Float.NaN;
    }
    while (i >= 0 && image.e(centerJ, i) && stateCount[0] <= maxCount) {
      stateCount[0]++;
      i--;
    }
    if (stateCount[0] > maxCount) {
      return Float.NaN;
    }

    // Now also count down from center
    i = startI + 1;
    while (i < maxI && image.e(centerJ, i)) {
      stateCount[2]++;
      i++;
    }
    // Reaching the bottom edge inside the centre run or the white run rejects the candidate. The
    // outer black runs may end at either edge.
    if (i == maxI) {
      return Float.NaN;
    }
    while (i < maxI && !image.e(centerJ, i) && stateCount[3] < maxCount) {
      stateCount[3]++;
      i++;
    }
    if (i == maxI || stateCount[3] >= maxCount) {
      return Float.NaN;
    }
    while (i < maxI && image.e(centerJ, i) && stateCount[4] < maxCount) {
      stateCount[4]++;
      i++;
    }
    if (stateCount[4] >= maxCount) {
      return Float.NaN;
    }

    // If we found a finder-pattern-like section, but its size is more than 40% different than
    // the original, assume it's a false positive
    int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
    // This is the integer form of |total - original| / original >= 0.4. With an original total of
    // 35, totals that differ by 14 or more are rejected.
    if (5 * Math.abs(stateCountTotal - originalStateCountTotal) >= 2 * originalStateCountTotal) {
      return Float.NaN;
    }

    // i is now just past the lower run, so centerFromEnd yields a row coordinate.
    return isFinderPattern(stateCount) ? centerFromEnd(stateCount, i) : Float.NaN;
  }

  /**
   * <p>Like {@link #crossCheckVertical(int, int, int, int)}, and in fact is basically identical,
   * except it reads horizontally instead of vertically. This is used to cross-cross
   * check a vertical cross check and locate the real center of the finder pattern.</p>
   */
  private float crossCheckHorizontal(int startJ, int centerI, int maxCount,
                                     int originalStateCountTotal) {
    int maxJ = this.image.l();
    int[] stateCount = getCrossCheckStateCount();

    int j;
    for(j = startJ; j >= 0 && this.image.e(j, centerI); --j) {
      ++stateCount[2];
    }

    if (j < 0) {
      return Float.NaN;
    } else {
      for(; j >= 0 && !this.image.e(j, centerI) && stateCount[1] <= maxCount; --j) {
        ++stateCount[1];
      }

      if (j >= 0 && stateCount[1] <= maxCount) {
        for(; j >= 0 && this.image.e(j, centerI) && stateCount[0] <= maxCount; --j) {
          ++stateCount[0];
        }

        if (stateCount[0] > maxCount) {
          return Float.NaN;
        } else {
          for(j = startJ + 1; j < maxJ && this.image.e(j, centerI); ++j) {
            ++stateCount[2];
          }

          if (j == maxJ) {
            return Float.NaN;
          } else {
            for(; j < maxJ && !this.image.e(j, centerI) && stateCount[3] < maxCount; ++j) {
              ++stateCount[3];
            }

            if (j != maxJ && stateCount[3] < maxCount) {
              for(; j < maxJ && this.image.e(j, centerI) && stateCount[4] < maxCount; ++j) {
                ++stateCount[4];
              }

              if (stateCount[4] >= maxCount) {
                return Float.NaN;
              } else {
                int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
                // This limit is tighter than the vertical one: 5 * diff >= original rejects a 20%
                // difference, so an original of 35 fails once the totals differ by 7.
                if (5 * Math.abs(stateCountTotal - originalStateCountTotal) >= originalStateCountTotal) {
                  return Float.NaN;
                } else {
                  return isFinderPattern(stateCount) ? centerFromEnd(stateCount, j) : Float.NaN;
                }
              }
            } else {
              return Float.NaN;
            }
          }
        }
      } else {
        return Float.NaN;
      }
    }
  }

  /**
   * @param stateCount count of black/white/black/white/black pixels just read
   * @return true iff the proportions of the counts is close enough to the 1/1/3/1/1 ratios
   *         used by finder patterns to be considered a match
   */
  protected static boolean isFinderPattern(int[] stateCount) {
    int totalModuleSize = 0;
    for (int i = 0; i < 5; i++) {
      int value = stateCount[i];
      if (value == 0) {
        return false;
      }
      totalModuleSize += value;
    }
    // Fewer than 7 pixels cannot give each of the 7 modules a pixel.
    if (totalModuleSize < 7) {
      return false;
    }
    float moduleSize = totalModuleSize/7.0f;
    float maxVariance = moduleSize / 2.0f;
    // Allow less than 50% variance from 1-1-3-1-1 proportions
    return
        Math.abs(moduleSize - stateCount[0]) < maxVariance
        && Math.abs(moduleSize - stateCount[1]) < maxVariance
        && Math.abs(3.0f * moduleSize - stateCount[2]) < 3.0f * maxVariance
        && Math.abs(moduleSize - stateCount[3]) < maxVariance
        && Math.abs(moduleSize - stateCount[4]) < maxVariance;
  }

  /**
   * Like {@link #isFinderPattern(int[])}, but with a looser tolerance.
   */
  protected static boolean isFinderPatternRelaxed(int[] stateCount) {
	    int totalModuleSize = 0;
	    for (int i = 0; i < 5; i++) {
	      int value = stateCount[i];
	      if (value == 0) {
	        return false;
	      }
	      totalModuleSize += value;
	    }
	    if (totalModuleSize < 7) {
	      return false;
	    }
	    float moduleSize = totalModuleSize/7.0f;

	    // Dividing by 1.333 allows about 0.75 of a module. For a total of 14, the outer runs may
	    // be 1 to 3 and the centre run 2 to 10.
	    float maxVariance = moduleSize/1.333f;


	    // Allow less than 75% variance from 1-1-3-1-1 proportions
	    return
	        Math.abs(moduleSize - stateCount[0]) < maxVariance
	        && Math.abs(moduleSize - stateCount[1]) < maxVariance
	        && Math.abs(3.0f * moduleSize - stateCount[2]) < 3.0f * maxVariance
	        && Math.abs(moduleSize - stateCount[3]) < maxVariance
	        && Math.abs(moduleSize - stateCount[4]) < maxVariance;


	  }

  /**
   * One array serves every cross-check, so each call wipes the previous counts. This is one reason
   * an instance must stay on one thread.
   */
  private int[] getCrossCheckStateCount() {
    clearCounts(crossCheckStateCount);
    return crossCheckStateCount;
  }

  /**
   * <p>This is called when a horizontal scan finds a possible finder pattern. It
   * cross-checks the candidate vertically, horizontally and diagonally and records
   * the resulting center as a possible finder pattern.</p>
   *
   * @param stateCount reading state module counts from horizontal scan
   * @param i row where finder pattern may be found
   * @param j end of possible finder pattern in row
   * @return true if a finder pattern candidate was found this time
   */
  protected final boolean handlePossibleCenter(int[] stateCount, int i, int j) {
    // The horizontal counts are only read here, never changed. maxCount for both cross-checks is
    // the width of the centre run found in the row.
    int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2] + stateCount[3] + stateCount[4];
    int centerJ = (int) centerFromEnd(stateCount, j);
    // The order matters. The vertical check runs at the integer column estimate, the horizontal
    // check at the truncated row it returned, and the diagonal check at both refined values.
    float centerI = crossCheckVertical(i, centerJ, stateCount[2], stateCountTotal);
    if (!Float.isNaN(centerI)) {
        // Re-cross check
      float refinedCenterJ = crossCheckHorizontal(centerJ, (int) centerI, stateCount[2], stateCountTotal);
      if (!Float.isNaN(refinedCenterJ) && crossCheckDiagonal((int) centerI, (int) refinedCenterJ)) {
        // Module size comes from the row total spread over 7 modules, so 21 pixels give 3.
        float estimatedModuleSize = stateCountTotal / 7.0f;
        boolean found = false;
        for (int index = 0; index < possibleCenters.size(); index++) {
          FinderPattern center = possibleCenters.get(index);
          // Look for about the same center and module size:
          if (center.aboutEquals(estimatedModuleSize, centerI, refinedCenterJ)) {
            possibleCenters.set(index, center.combineEstimate(centerI, refinedCenterJ, estimatedModuleSize));
            found = true;
            break;
          }
        }
        if (!found) {
          FinderPattern point = new FinderPattern(refinedCenterJ, centerI, estimatedModuleSize);
          possibleCenters.add(point);
          if (resultPointCallback != null) {
            resultPointCallback.a(point);
          }
        }
        // Returns true for merges as well as for new centres.
        return true;
      }
    }
    return false;
  }

  /**
   * @return number of rows we could safely skip during scanning, based on the first
   *         two finder patterns that have been located. In some cases their position will
   *         allow us to infer that the third pattern must lie below a certain point farther
   *         down in the image. Once two such patterns exist, the finder switches to
   *         checking for consistent sizes instead.
   */
  private int estimateRowSkip() {
      // Needs at least two centres seen twice or more; until then the skip is 0.
      if( possibleCenters.size() <= 1)
          return 0;


      FinderPattern first = null;
      for (FinderPattern center : possibleCenters) {
          if (center.getCount() >= 2) {
              if (first == null) {
                  first = center;
              } else {
                  // We have two confirmed candidates
                  multiple = true;

                  // Setting multiple makes find() switch from row skipping to haveConsistentSizes.
                  // Nothing in this class clears it. The cast applies before the division by 2, so
                  // a difference of 80.4 becomes 80 and the skip is 40.
                  return (int) (Math.abs(first.c() - center.c()) -
                          Math.abs(first.d() - center.d())) / 2;
              }
          }
      }
      return 0;
  }

  /**
   * @return true iff we have found at least 3 finder patterns that have been detected
   *         at least twice each, and, the estimated module size of the
   *         candidates is "pretty similar"
   */
  private boolean haveConsistentSizes() {
      int size = possibleCenters.size();
      float totalModuleSize = 0.0f;
      int count = 0;

      for (FinderPattern center : possibleCenters) {
          if (center.getCount() >= 2) {
              ++count;
              float size2 = center.getEstimatedModuleSize();
              totalModuleSize += size2;
          }
      }

      // Requires at least three centres that were each seen at least twice.
      if( count < 3)
          return false;

      float average = totalModuleSize / (float) size;

      float totalDeviation = 0.0f;
      for (FinderPattern center : possibleCenters) {
          totalDeviation += Math.abs(center.getEstimatedModuleSize() - average);
      }

      // allow at most 5% total deviation
      return totalDeviation <= totalModuleSize * 0.05f;
  }
  /**
   * @return the 3 best {@link FinderPattern}s from our list of candidates. The "best" are
   *         those that have been detected the most times, and whose module
   *         size differs from the average among those patterns the least
   * @throws i_2 if 3 such finder patterns do not exist
   */
  private FinderPattern[] selectBestPatterns() throws i_2 {
    int startSize = possibleCenters.size();
    // With fewer than three candidates the search ends with the exception from i_2.a().
    if (startSize < 3) {
      // Couldn't find enough finder patterns
      throw i_2.a();
    }

    // Filter outlier possibilities while tracking the average module size
    if (startSize > 3) {
      // There are more than 3 finder patterns. Find a cutoff that rejects
      // the farthest.
      float totalModuleSize = 0.0f;
      float square = 0.0f;
      for (FinderPattern center : possibleCenters) {
        float size = center.getEstimatedModuleSize();
        totalModuleSize += size;
        square += size * size;
      }
      float average = totalModuleSize / possibleCenters.size();
      // Population standard deviation, computed as the mean of squares minus the squared mean.
      float stdDev = (float) Math.sqrt(square / possibleCenters.size() - average * average);

      // Sorting furthest-first means outliers are reached and removed before closer sizes.
      Collections.sort(possibleCenters, new FurthestFromAverageComparator(average));

      // The cut-off is never below 20% of the average, so an average of 10 gives a limit of at
      // least 2.
      float limit = Math.max(0.2f * average, stdDev);

      // Removal stops once exactly three remain, even if more candidates lie beyond the limit.
      for (int i = 0; i < possibleCenters.size() && possibleCenters.size() > 3; i++) {
        FinderPattern center = possibleCenters.get(i);
        if (Math.abs(center.getEstimatedModuleSize() - average) > limit) {
          possibleCenters.remove(i);
          // Stepping back keeps the element that shifted into slot i from being skipped.
          i--;
        }
      }
    }

    if (possibleCenters.size() > 3) {
      // Keep only the first three candidates after sorting.
      float totalModuleSize = 0.0f;
      for (FinderPattern possibleCenter : possibleCenters) {
        totalModuleSize += possibleCenter.getEstimatedModuleSize();
      }

      float average = totalModuleSize / (float) possibleCenters.size();

      // Highest hit count first, with ties broken by nearness to the average of the survivors.
      Collections.sort(possibleCenters, new ByHitCountComparator(average));

      // Truncates possibleCenters itself, so later reads of the list see only these three.
      possibleCenters.subList(3, possibleCenters.size()).clear();
    }

    return new FinderPattern[] {
      possibleCenters.get(0),
      possibleCenters.get(1),
      possibleCenters.get(2)
    };
  }

  /**
   * <p>Orders by {@link FinderPattern#getCount()}, highest first, with ties broken by how close
   * {@link FinderPattern#getEstimatedModuleSize()} is to the average.</p>
   */
  private static final class ByHitCountComparator implements Serializable, Comparator<FinderPattern> {

    private final float average;

    private ByHitCountComparator(float average) {
      this.average = average;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      int count1 = center1.getCount();
      int count2 = center2.getCount();

      // The reversed arguments give descending count order.
      int result = Integer.compare(count2, count1);

      if( result == 0) {
          float absAverage1 = Math.abs(center1.getEstimatedModuleSize() - average);
          float absAverage2 = Math.abs(center2.getEstimatedModuleSize() - average);

          return Float.compare(absAverage1, absAverage2);
      }

      return result;
    }
  }
  /**
   * <p>Orders by how far {@link FinderPattern#getEstimatedModuleSize()} is from the average,
   * furthest first.</p>
   */
  private static final class FurthestFromAverageComparator implements Serializable, Comparator<FinderPattern> {

    private final float average;

    private FurthestFromAverageComparator(float average) {
      this.average = average;
    }

    @Override
    public int compare(FinderPattern center1, FinderPattern center2) {
      float absAverage1 = Math.abs(center1.getEstimatedModuleSize() - average);
      float absAverage2 = Math.abs(center2.getEstimatedModuleSize() - average);

      // The reversed arguments make larger distances sort first.
      return Float.compare(absAverage2, absAverage1);
    }
  }
  /**
   * <p>This method attempts to find the three finder patterns in a QR Code.</p>
   *
   * @param hints optional decode hints
   * @return {@link FinderPatternInfo} encapsulating {@link FinderPattern}s found
   * @throws i_2 if fewer than three Finder Patterns can be found
   */
  final FinderPatternInfo find(Map<e_2,?> hints) throws i_2 {
    boolean tryHarder = hints != null && hints.containsKey(e_2.TRY_HARDER);
    int maxI = image.i();
    int maxJ = image.l();
    // The row step grows with image height: 1000 rows give 3000 / 388 = 7. Smaller results, or
    // TRY_HARDER, use 3.
    int iSkip = maxI * 3 / 388;
    if (iSkip < 3 || tryHarder) {
      iSkip = 3;
    }

    boolean done = false;
    int[] stateCount = new int[5];
    int countSize;
    // Scans rows iSkip - 1, 2 * iSkip - 1 and so on. iSkip may change inside the loop.
    for( int i = iSkip -1; i < maxI && !done; i+=iSkip ){
      // Get a row of black/white values
      clearCounts(stateCount);

      countSize = 0;
      // countSize indexes the run being counted. Even indices hold runs where image.e is true, odd
      // indices hold the others.
      for( int j = 0; j < maxJ; j++){
        if(image.e( j, i)){
          // black pixels are stored in even stateCount entries
          if( (countSize & 1) == 1)
            countSize++;

          stateCount[countSize]++;
        }
        else {
          // white pixel
          // leaving black: try finder pattern, otherwise shift the counts
          if ((countSize & 1)== 0){
            // All five runs are complete only when the run at index 4 ends.
            if( countSize == 4){
              // Check here for finder pattern
              if( isFinderPattern(stateCount) && handlePossibleCenter(stateCount, i, j)){
                // a good candidate was found

                if( multiple)  {
                    done = haveConsistentSizes();
                }
                else {
                    int rowSkip = estimateRowSkip();

                    if (rowSkip > stateCount[2]) {
                        // Skip rows between row of lower confirmed center
                        // and top of presumed third confirmed center
                        // but back up a bit to get a full chance of detecting
                        // it, entire width of center of finder pattern
                        i += rowSkip - stateCount[2] - 2;
                        // skip to end of this line
                        j = maxJ - 1;
                    }
                }

                clearCounts(stateCount);
                countSize = 0;
                // After any hit the row step drops to 2 for the rest of the scan.
                iSkip = 2;

              }
              else {    // no finder pattern
                // drop the first two counts and continue
                shiftCounts(stateCount);
                // Keeps the last three runs and starts a new fourth run with the current pixel, so
                // the window slides by two runs.
                countSize = 3;
              }


            }
            else {
              stateCount[++countSize]++;
            }
          }
          else {
            // Counting white pixels still
            stateCount[countSize]++;
          }
        }
      }

      // check end of line for finder pattern
        if (isFinderPattern(stateCount)){
            // The end of the row serves as the end of the last run.
            if (handlePossibleCenter(stateCount, i, maxJ)) {
                iSkip = stateCount[0];
                if( multiple)  {
                    done = haveConsistentSizes();
                }
            }
        }
    }

    FinderPattern[] patternInfo = selectBestPatterns();
    o_2.e(patternInfo);

    return new FinderPatternInfo(patternInfo);
  }

  /**
   * Clear all state count information.
   *
   * @param stateCount count information to be cleared.
   */
  protected final void clearCounts(int[] stateCount) {
      for(int i = 0; i < stateCount.length; ++i)
          stateCount[i] = 0;
  }

  /**
   * Shift the current states to the left and set the new state value of the last pixel.
   *
   * @param stateCount count information to be shifted.
   */
  protected final void shiftCounts(int[] stateCount) {
      stateCount[0] = stateCount[2];
      stateCount[1] = stateCount[3];
      stateCount[2] = stateCount[4];

      // Index 3 starts at 1 for the pixel that ended the old fifth run, and index 4 starts empty.
      stateCount[3] = 1;
      stateCount[4] = 0;
  }

}
