/*
 * Exposes two settings read from ZooKeeper through Curator node caches, one per node path, both
 * created in the constructor from the injected framework. Each read asks the cache for its current
 * value instead of keeping a copy from startup, so changes to the nodes show up on the next call.
 * The upload limit falls back to 250 MB when its node yields no string or an empty one. Callers
 * can also register a consumer that receives the recomputed limit whenever the upload node's cache
 * signals a change.
 */
package de.braretix.drive.business.common;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import jakarta.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.unit.DataSize;

@ParametersAreNonnullByDefault
@Service
public class ZookeeperConfigurationService {
  private static final Logger LOG = LoggerFactory.getLogger(ZookeeperConfigurationService.class);
  private static final String RE_INDEX_SEARCH_ON_UPDATE = "/just/config/common/reIndexSearchOnUpdate";
  private static final String UPLOAD_MAX_FILE_SIZE = "/just/drive/uploadMaxFileSize";
  private static final DataSize FALLBACK_UPLOAD_MAX_FILE_SIZE = DataSize.ofMegabytes(250);
  private final NodeCache _reIndexSearchOnUpdate;
  private final NodeCache _uploadMaxFileSize;

  @Autowired
  public ZookeeperConfigurationService(final CuratorFramework framework) {
    this._reIndexSearchOnUpdate = ZookeeperUtil.createNodeCache(framework, RE_INDEX_SEARCH_ON_UPDATE);
    this._uploadMaxFileSize = ZookeeperUtil.createNodeCache(framework, UPLOAD_MAX_FILE_SIZE);
  }

  @PreDestroy
  public void destroy() {
    try {
      this._reIndexSearchOnUpdate.close();
    } catch (IOException e) {
      LOG.warn("Error when closing NodeCache instance.", e);
    }
  }

  public boolean shouldReIndexSearchOnUpdate() {
    return ZookeeperUtil.getBooleanFromNodeCache(RE_INDEX_SEARCH_ON_UPDATE, this._reIndexSearchOnUpdate, true);
  }

  @Nonnull
  public DataSize getUploadMaxFileSize() {
    // Empty strings become null so that map drops them and orElse applies. For example, "" yields
    // the 250 MB fallback and "10MB" parses to ten megabytes. A string DataSize cannot parse
    // throws instead of falling back.
    return ZookeeperUtil.getStringFromNodeCache(UPLOAD_MAX_FILE_SIZE, this._uploadMaxFileSize).map(Strings::emptyToNull)
        .<DataSize>map(DataSize::parse).orElse(FALLBACK_UPLOAD_MAX_FILE_SIZE);
  }

  public void addUploadMaxFileSizeChangeListener(final Consumer<DataSize> changeListener) {
    // The listener ignores event details and re-reads the cache, so after the node is emptied it
    // passes on the fallback.
    this._uploadMaxFileSize.getListenable().addListener((NodeCacheListener)() -> changeListener.accept(getUploadMaxFileSize()));
  }
}
