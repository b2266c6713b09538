/*
 * Runs a batch job that merges old changes of each item whose change count meets a threshold. For
 * each item it keeps only changes whose folder version date is more than seven days in the past,
 * sorted by version. It first asks MergeSetFind about just the first and last of these and merges
 * one candidate if there is any. Otherwise, with three or more changes, it looks for candidates
 * across all of them and merges each one. Per-item outcomes go into counters that are logged as a
 * summary once every item has been visited.
 */
package de.braretix.drive.business.change.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import de.braretix.drive.business.change.ChangeMergeService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.change.ChangeWithTree;
import de.braretix.drive.business.change.MergeSetFind;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.DocumentVersionTree;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.item.ItemDAO;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class ChangeMergeServiceImpl implements ChangeMergeService {
  private static final Logger LOG = LoggerFactory.getLogger(ChangeMergeServiceImpl.class);

  /**
   * Serves both as the query threshold for loading items and as the lower bound on old changes
   * still worth merging after the seven-day filter.
   */
  private static final int MINIMUM_NUMBER_OF_CHANGES_TO_CONSIDER = 2;

  private final ItemDAO _itemDAO;
  private final ChangeDAO _changeDAO;
  private final ChangeService _changeService;
  private final MergeSetFind _mergeSetFind;
  private final FolderVersionDAO _folderVersionDAO;
  private final DocumentTreeModificationService _documentTreeModificationService;

  @Autowired
  public ChangeMergeServiceImpl(
      ItemDAO itemDAO,
      ChangeDAO changeDAO,
      ChangeService changeService,
      MergeSetFind mergeSetFind,
      FolderVersionDAO folderVersionDAO,
      DocumentTreeModificationService documentTreeModificationService) {
    _itemDAO = itemDAO;
    _changeDAO = changeDAO;
    _changeService = changeService;
    _mergeSetFind = mergeSetFind;
    _folderVersionDAO = folderVersionDAO;
    _documentTreeModificationService = documentTreeModificationService;
  }

  public void performMergeForAllItems() {
    Stopwatch jobDuration = Stopwatch.createStarted();
    // AtomicInteger holders let the per-item lambda increment counters that must stay effectively
    // final. They are read only once, by logStatistics.
    AtomicInteger errors = new AtomicInteger();
    AtomicInteger skippedDueToPublicVersion = new AtomicInteger();
    AtomicInteger quickMerged = new AtomicInteger();
    AtomicInteger tooLittleToMerge = new AtomicInteger();
    AtomicInteger standardMerge = new AtomicInteger();

    _itemDAO.forEachItemWithAtLeastNChanges(
        MINIMUM_NUMBER_OF_CHANGES_TO_CONSIDER,
        itemId -> {
          Stopwatch mergeDuration = Stopwatch.createStarted();
          try {
            // A missing item yields null and is not skipped: processing continues. Only an item
            // found with new versions not public returns early.
            ItemBO itemBO = _itemDAO.getItems(ImmutableSet.of(itemId)).get(itemId);
            if (itemBO != null && !itemBO.isNewVersionPublic()) {
              skippedDueToPublicVersion.incrementAndGet();
              LOG.debug("{} Skip merge because new versions are not public by default.", itemId);
              return;
            }

            LOG.debug("{} Start merge. Getting a list of changes older than 7 days.", itemId);
            // An item can pass the count query yet have fewer old changes here, because recent
            // ones are filtered out.
            LinkedList<ChangeBO> changeBOs = getAListOfChangesThatAreOlderThan7Days(itemId);
            LOG.debug(
                "{} Found {} changes that are older than 7 days.", itemId, changeBOs.size());
            if (changeBOs.size() < MINIMUM_NUMBER_OF_CHANGES_TO_CONSIDER) {
              tooLittleToMerge.incrementAndGet();
              LOG.debug("{} Abort merge. Less than 2 changes available.", itemId);
              return;
            }

            // Tried first because it needs trees for only two changes. Success counts as a quick
            // merge and skips the full comparison.
            boolean mergedFirstAndLast =
                performMergeFirstAndLast(changeBOs.getFirst(), changeBOs.getLast());
            if (mergedFirstAndLast) {
              LOG.debug("{} was merged quickly.", itemId);
              quickMerged.incrementAndGet();
            } else {
              // With exactly two old changes the full comparison would look at the same pair,
              // which has just failed, so nothing remains to try.
              if (changeBOs.size() <= MINIMUM_NUMBER_OF_CHANGES_TO_CONSIDER) {
                LOG.debug(
                    "Abort merge because < 3 changes and already determined that I can't merge "
                        + "first and last.");
                tooLittleToMerge.incrementAndGet();
                return;
              }

              performMergeWithAllChanges(changeBOs);
              LOG.debug("{} was merged by comparing all changes.", itemId);
              standardMerge.incrementAndGet();
            }
            LOG.debug("{} Merge finished after {}s.", itemId, getElapsedSeconds(mergeDuration));
          } catch (RuntimeException e) {
            // Any runtime failure, including a duplicate key in the indexing below, is counted as
            // an error and the loop moves on to the next item.
            errors.incrementAndGet();
            LOG.error("Error occurred while looking for merge candidates. Continue with next item.", e);
          }
          mergeDuration.reset();
        });
    logStatistics(
        getElapsedSeconds(jobDuration),
        errors,
        skippedDueToPublicVersion,
        quickMerged,
        tooLittleToMerge,
        standardMerge);
  }

  @Nonnull
  private static Long getElapsedSeconds(Stopwatch mergeDuration) {
    return mergeDuration.elapsed(TimeUnit.SECONDS);
  }

  @VisibleForTesting
  void performMergeWithAllChanges(LinkedList<ChangeBO> changeBOs) {
    LinkedList<DocumentVersionTree> documentTrees = getDocumentTreesFromChanges(changeBOs);
    // Unlike the quick path, every candidate found is merged, each source into its target by id.
    ImmutableSet<MergeSetFind.MergeCandidate> mergeCandidates = _mergeSetFind.find(documentTrees);
    mergeCandidates.forEach(
        mergeCandidate ->
            _documentTreeModificationService.merge(
                mergeCandidate.getSource().getId(), mergeCandidate.getTarget().getId()));
  }

  @Nonnull
  private LinkedList<DocumentVersionTree> getDocumentTreesFromChanges(
      List<ChangeBO> changeBOs) {
    return _changeService
        .getAllChangesWithDocumentTree(changeBOs)
        .stream()
        .map(ChangeWithTree::getTree)
        .collect(Collectors.toCollection(LinkedList::new));
  }

  @VisibleForTesting
  boolean performMergeFirstAndLast(ChangeBO first, ChangeBO last) {
    LinkedList<DocumentVersionTree> documentTrees =
        getDocumentTreesFromChanges(ImmutableList.of(first, last));
    // The set's list view keeps iteration order, so this takes the first candidate found. Any
    // further candidates between first and last are left unmerged.
    ImmutableSet<MergeSetFind.MergeCandidate> mergeCandidates = _mergeSetFind.find(documentTrees);
    if (mergeCandidates.isEmpty()) {
      return false;
    }

    LOG.debug("Merge first and last.");
    MergeSetFind.MergeCandidate mergeCandidate = mergeCandidates.asList().get(0);
    _documentTreeModificationService.merge(
        mergeCandidate.getSource().getId(), mergeCandidate.getTarget().getId());
    return true;
  }

  private void logStatistics(
      Long durationInSeconds,
      AtomicInteger errors,
      AtomicInteger skippedDueToPublicVersion,
      AtomicInteger quickMerged,
      AtomicInteger tooLittleToMerge,
      AtomicInteger standardMerge) {
    // Processed items is the sum of the five outcome counters, so every item the loop reaches
    // lands in exactly one of them.
    String statistics =
        "Finished merge job in "
            + durationInSeconds
            + "s"
            + "\nQuickly merged: "
            + quickMerged.get()
            + "\nStandard merge: "
            + standardMerge.get()
            + "\nErrors due to missing data: "
            + errors.get()
            + "\nSkipped due to public version: "
            + skippedDueToPublicVersion.get()
            + "\nToo little to merge: "
            + tooLittleToMerge.get()
            + "\nProcessed items: "
            + (quickMerged.get()
                + standardMerge.get()
                + tooLittleToMerge.get()
                + errors.get()
                + skippedDueToPublicVersion.get());
    LOG.info(statistics);
  }

  @Nonnull
  private LinkedList<ChangeBO> getAListOfChangesThatAreOlderThan7Days(ItemId itemId) {
    ImmutableList<ChangeBO> allChangesForItem = _changeDAO.getAllChangesForItem(itemId);
    // Duplicate document version ids among an item's changes make uniqueIndex throw, so that item
    // ends up in the error count.
    ImmutableMap<DocumentVersionId, ChangeBO> idToChange =
        Maps.uniqueIndex(allChangesForItem, ChangeBO::getDocumentVersionId);

    // Changes whose id has no folder version in the returned map drop out, because the filter
    // below only walks this map's keys.
    ImmutableMap<DocumentVersionId, FolderVersionBO> folderVersionsByIds =
        _folderVersionDAO.getFolderVersionsByIds(idToChange.keySet());

    DateTime sevenDaysAgo = DateTime.now().minusDays(7);
    // isAfter is true when the change date is strictly earlier than now minus seven days. A change
    // dated eight days ago is kept and one dated six days ago is dropped.
    return Maps.filterValues(
            folderVersionsByIds,
            folderVersion -> sevenDaysAgo.isAfter(folderVersion.getChangeDate().toEpochMilli()))
        .keySet()
        .stream()
        .map(idToChange::get)
        .sorted(ChangeBO.VERSION_COMPARATOR)
        .collect(Collectors.toCollection(LinkedList::new));
  }
}
