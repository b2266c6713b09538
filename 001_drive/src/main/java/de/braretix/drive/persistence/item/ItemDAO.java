package de.braretix.drive.persistence.item;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters are non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
public interface ItemDAO {
  /**
   * Setzt die Parent-Items für mehrere Items. Falls eines der angegebenen Items noch nicht in der DB existiert,
   * wird es erstellt.
   */
  void setParents(Map<ItemId, Optional<ItemId>> parentsPerItem);

  /**
   * Setzt die Namen von mehreren Items. Falls eines der angegebenen Items noch nicht in der DB existiert, wird es
   * erstellt.
   */
  void setNames(Map<ItemId, String> names);

  /**
   * Gibt die freien Informationen zu einem Item zurück.
   */
  @CheckForNull
  default ItemBO findItem(ItemId id) {
    // Returns null when no item row exists for the id, because getItems leaves out ids without a
    // row.
    return getItems(Set.of(id)).getOrDefault(id, null);
  }

  /**
   * Gibt die freien Informationen zu einer Menge von Items als Map zurück, die die Item-Ids (keys)
   * auf die ItemBOs (values) abbildet. Die Map enthält dabei nur die Ids, für die ein Item existiert.
   */
  @Nonnull
  ImmutableMap<ItemId, ItemBO> getItems(Set<ItemId> id);

  /**
   * Gibt für eine Menge von Item-Ids die Ids der direkten Kinder zurück.
   * Die Map enthält dabei nur die Ids, für die ein Item existiert.
   */
  @Nonnull
  ImmutableSetMultimap<ItemId, ItemId> getChildren(Set<ItemId> parentIds);

  /**
   * Flags the items as deleted without removing the rows. The implementation first creates rows
   * for ids that do not exist yet.
   */
  void markAsDeleted(Set<ItemId> itemsToDelete);

  /**
   * Erstellt oder aktualisiert ggf. notwendige Felder des Items
   */
  void storeItems(Map<ItemId, ItemCreateModel> itemsToUpdate);

  /**
   * Ruft den Consumer für alle Items auf, die Change-Einträge haben. Liest die Daten dabei häppchenweise pro
   * Datenbankzugriff aus.
   *
   * @param chunkSize
   *          die Anzahl der Datensätze, die auf einmal ausgelesen werden sollen
   * @param itemIdListConsumer
   *          der Consumer, der für alle gefundenen Daten der Reihe nach aufgerufen wird
   * @return die Gesamtanzahl der abgearbeiteten Datensätze
   */
  int forAllItemsWithDocuments(final int chunkSize, final Consumer<List<ItemId>> itemIdListConsumer);

  /**
   * Führt consumer für alle itemIds des Typ type aus, wenn für diese itemId mindestens numberOfChanges
   * Changes vorhanden waren
   */
  void forEachItemOfTypeWithAtLeastNChanges(ItemType type, int numberOfChanges, Consumer<ItemId> consumer);

  /**
   * Ruft consumer für jede Item-Instanz des Typs ItemType.SHARE auf.
   *
   * @return Anzahl der aufgerufenen Items
   */
  int forAllShares(Consumer<ItemBO> shareConsumer);

  /**
   * Gibt alle ids des Typs Share des mandanten zurück
   */
  Set<ItemId> getAllShareIds(TenantId tenantId);

  /**
   * Findet alle Items, die schon länger als deletedForMoreThan gelöscht sind
   */
  @Nonnull
  Set<ItemId> getDeletedItems(Duration deletedForMoreThan);

  /**
   * Gibt alle übergebenen Items zurück, die in der Datenbank als gelöscht markiert sind.
   */
  @Nonnull
  Set<ItemId> filterDeleted(Set<ItemId> ids);

  /**
   * Löscht alle Items von der Datenbank, denen die übergebenen Ids entsprechen.
   */
  void deleteItems(Set<ItemId> itemsToDelete);

  /**
   * Gibt alle übergebenen Items zurück, die keine Kinder haben.
   */
  @Nonnull
  Set<ItemId> filterChildFree(Set<ItemId> items);

  /**
   * Setzt die TenantId nur, wenn sie vorher nicht belegt war.
   */
  void setTenantIdIfNotExists(ItemId id, TenantId tenantId);
}
