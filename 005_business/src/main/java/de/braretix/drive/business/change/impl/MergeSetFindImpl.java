/*
 * Finds pairs of document version trees that ChangeMergeDetector reports as mergeable, from an
 * ordered list of changes. find handles the short cases itself: fewer than two changes give
 * nothing, a mergeable first and last change give one candidate spanning the whole list, and two
 * unmergeable changes give nothing. Longer lists go through repeated rounds in which candidates
 * are sorted by source version and performSearch bisects the index range, testing the sources at
 * both ends of each range. Rounds repeat until two or fewer candidates remain or a round leaves
 * the count unchanged, and candidates for which sourceIsDifferentFromTarget is false are dropped
 * at the end.
 */
package de.braretix.drive.business.change.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.change.ChangeMergeDetector;
import de.braretix.drive.business.change.MergeSetFind;
import de.braretix.drive.business.document.DocumentVersionTree;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This is the default implementation for finding merge candidates.
 * It uses a divide and conquer algorithm to search for merge candidates.
 */
@ParametersAreNonnullByDefault
@Service
public class MergeSetFindImpl implements MergeSetFind
{
    private static final Logger LOG = LoggerFactory.getLogger(MergeSetFindImpl.class);

    /**
     * Orders candidates by the version number of the source's document version; the target
     * comparator below does the same for the target.
     */
    private static final Comparator<MergeCandidate> MERGE_CANDIDATE_SOURCE_COMPARATOR = Comparator.comparingInt(value -> value.getSource().getDocumentVersion().getVersion());

    private static final Comparator<MergeCandidate> MERGE_CANDIDATE_TARGET_COMPARATOR = Comparator.comparingInt(value -> value.getTarget().getDocumentVersion().getVersion());

    private final ChangeMergeDetector _mergeDetector;

    @Autowired
    public MergeSetFindImpl(final ChangeMergeDetector mergeDetector)
    {
        _mergeDetector = mergeDetector;
    }

    @Override
    @Nonnull
    public ImmutableSet<MergeCandidate> find(final LinkedList<DocumentVersionTree> changes)
    {
        if (changes.size() <= 1)
        {
            LOG.debug("Change size <= 1. Return empty list.");

            return ImmutableSet.of();
        }

        final DocumentVersionTree first = changes.getFirst();
        final DocumentVersionTree last = changes.getLast();
        // Checked before any search: if the outermost pair can merge, one candidate from the first
        // to the last change is returned without looking at the changes in between.
        if (_mergeDetector.canMerge(first, last))
        {
            LOG.debug("Can merge first and last change. Early exit.");

            return ImmutableSet.of(MergeCandidate.of(first, last));
        }

        if (changes.size() == 2)
        {
            LOG.debug("Only two changes that can't be merged.");

            return ImmutableSet.of();
        }

        if (changes.size() > 2)
        {
            return findMergeCandidatesByDivideAndConquer(changes);
        }

        return ImmutableSet.of();
    }

    @Nonnull
    private ImmutableSet<MergeCandidate> findMergeCandidatesByDivideAndConquer(final List<DocumentVersionTree> changes)
    {
        // Shared with performSearch, which adds one per queue pop, so the logged count is the
        // outer rounds plus all inner range checks.
        final AtomicInteger iterations = new AtomicInteger();

        LOG.debug("Start command and conquer for {} changes.", changes.size());
        final Stopwatch stopwatch = Stopwatch.createStarted();
        // Each change becomes a starting candidate through the one-argument MergeCandidate.of.
        final ImmutableSet<MergeCandidate> startMergeCandidates = convertChangeToMergeCandidate(changes);
        ImmutableSet<MergeCandidate> mergeCandidates = startMergeCandidates;
        do
        {
            iterations.incrementAndGet();

            final int mergeCandidatesFromLastIteration = mergeCandidates.size();
            // Sorting by source version each round means the two end points of any index range
            // hold the lowest and highest source versions within it.
            final ImmutableList<MergeCandidate> orderedChanges = mergeCandidates.stream().sorted(MERGE_CANDIDATE_SOURCE_COMPARATOR).collect(
                    ImmutableList.toImmutableList());
            mergeCandidates = performSearch(orderedChanges, iterations);

            // Stops when at most two candidates are left or the round did not change the count,
            // e.g. 8 candidates shrink to 5, then stay at 5 and the loop ends.
            if (mergeCandidates.size() <= 2 || mergeCandidatesFromLastIteration == mergeCandidates.size())
            {
                break;
            }
        } while (true);

        mergeCandidates = mergeCandidates
                .stream()
                // Ensure that only results where the change don't reference themselves.
                .filter(MergeCandidate::sourceIsDifferentFromTarget)
                .collect(ImmutableSet.toImmutableSet());
        LOG.debug("Finished merge find. Found {} merge candidates out of {}. Took {} iterations. Took {}s.",
                mergeCandidates.size(), changes.size(), iterations.get(), stopwatch.elapsed(TimeUnit.SECONDS));

        return mergeCandidates;
    }

    @Nonnull
    private ImmutableSet<MergeCandidate> performSearch(final List<MergeCandidate> mergeCandidates,
            final AtomicInteger iterations)
    {
        final ImmutableSet.Builder<MergeCandidate> results = ImmutableSet.builder();
        // Each queue entry is an inclusive {start, end} pair of indexes into the sorted list; the
        // FIFO order processes ranges breadth-first, wider ones before the narrower ones split
        // from them.
        final Queue<int[]> searchSpaces = new ArrayDeque<>();

        int startSearchIndex = 0;
        int endSearchIndex = mergeCandidates.size() - 1;
        // The first split keeps the center index in both halves, e.g. 5 candidates give center
        // floor(4 / 2) = 2 and ranges {0, 2} and {2, 4}; later splits start the upper half at
        // center + 1.
        int centerOfSearch = indexOfElementBetween(startSearchIndex, endSearchIndex);
        pushOnQueue(searchSpaces, startSearchIndex, centerOfSearch);
        pushOnQueue(searchSpaces, centerOfSearch, endSearchIndex);
        do
        {
            iterations.incrementAndGet();

            final int[] currentSearchSpace = searchSpaces.remove();
            startSearchIndex = currentSearchSpace[0];
            endSearchIndex = currentSearchSpace[1];

            // A range of one index keeps that candidate unchanged in the results.
            if (startSearchIndex == endSearchIndex)
            {
                results.add(mergeCandidates.get(startSearchIndex));
            }
            else
            {
                final MergeCandidate start = mergeCandidates.get(startSearchIndex);
                final MergeCandidate end = mergeCandidates.get(endSearchIndex);
                // Only the sources at the two ends are compared; if they can merge, the whole
                // range becomes one candidate and its inner indexes are not searched further.
                final boolean canMerge = _mergeDetector.canMerge(start.getSource(), end.getSource());
                if (canMerge)
                {
                    // youngest is the source with the lower version of the two ends and oldest the
                    // target with the higher version, so the new candidate spans the range from
                    // its earliest to its latest version.
                    final DocumentVersionTree youngest = getEarliestVersion(start, end);
                    final DocumentVersionTree oldest = getLatestVersion(start, end);
                    results.add(MergeCandidate.of(youngest, oldest));
                }
                else
                {
                    // Not mergeable: the range is split into two disjoint halves, e.g. {0, 2}
                    // becomes {0, 1} and {2, 2}, and {0, 1} becomes {0, 0} and {1, 1}, so ranges
                    // shrink until they merge or hold a single index.
                    centerOfSearch = indexOfElementBetween(startSearchIndex, endSearchIndex);
                    pushOnQueue(searchSpaces, startSearchIndex, centerOfSearch);
                    pushOnQueue(searchSpaces, centerOfSearch + 1, endSearchIndex);
                }
            }
        } while (!searchSpaces.isEmpty());

        return results.build();
    }

    @Nonnull
    private ImmutableSet<MergeCandidate> convertChangeToMergeCandidate(final List<DocumentVersionTree> changes)
    {
        return changes.stream().map(MergeCandidate::of).collect(ImmutableSet.toImmutableSet());
    }

    @Nonnull
    private DocumentVersionTree getLatestVersion(final MergeCandidate first, final MergeCandidate second)
    {
        // On equal target versions Stream.max keeps the first element, so first's target wins;
        // getEarliestVersion likewise keeps first's source on equal source versions.
        return ImmutableList.of(first, second).stream().max(MERGE_CANDIDATE_TARGET_COMPARATOR).map(MergeCandidate::getTarget).orElse(first.getTarget());
    }

    @Nonnull
    private DocumentVersionTree getEarliestVersion(final MergeCandidate first, final MergeCandidate second)
    {
        return ImmutableList.of(first, second).stream().min(MERGE_CANDIDATE_SOURCE_COMPARATOR).map(MergeCandidate::getSource).orElse(second.getSource());
    }

    private static void pushOnQueue(final Queue<int[]> searchSpaces, final int start, final int end)
    {
        final int[] startEnd = new int[] {start, end};
        if (!searchSpaces.contains(startEnd))
        {
            searchSpaces.add(startEnd);
        }
    }

    private int indexOfElementBetween(final int start, final int end)
    {
        // Midpoint rounded down, e.g. start 3 and end 6 give 9 / 2 = 4.5 and index 4.
        final float sum = Float.sum(start, end);
        return Double.valueOf(Math.floor(sum / 2)).intValue();
    }
}
