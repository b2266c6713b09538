/*
 * Creates and checks signed links that let a sync client open a given document version for a given
 * person, and records when the sync app was used. Signing uses an HMAC key kept in ZooKeeper and
 * created on first need. The token issuer is the system domain prefix, read from a second
 * ZooKeeper node, and both nodes are read through caches built in the constructor.
 * getOpenDocumentUri signs a one-day token under a custom URL scheme, and validateAndParseJWT
 * checks such a token against the same key and issuer, then extracts the person and version ids.
 */
package de.braretix.drive.business.sync.impl;

import static org.jose4j.jws.AlgorithmIdentifiers.HMAC_SHA256;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.common.ZookeeperUtil;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.business.sync.FileSyncService;
import de.braretix.drive.business.sync.OpenDocumentTokenContent;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;
import de.braretix.drive.persistence.sync.FileSyncDAO;

import java.security.Key;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.zookeeper.CreateMode;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class FileSyncServiceImpl implements FileSyncService
{

    /**
     * Claim name shared by token creation and parsing; renaming it means tokens already issued no
     * longer parse.
     */
    private static final String PERSON_ID = "pId";

    private static final String VERSION_ID = "vId";

    private static final String ZOOKEEPER_DISCONNECTED_ERROR = "Not connected to zookeeper. Can not create just-filesync URI";

    private static final String SYSTEM_DOMAIN_PREFIX_PATH = "/just/url/systemDomainPrefix";

    private static final String JWT_KEY_PATH = "/just/drive/sync/jwtKey";

    private static final String FILE_SYNC_URL_SCHEME = "just-filesync://";

    private static final Logger LOG = LoggerFactory.getLogger(FileSyncServiceImpl.class);

    /**
     * One day expressed as minutes, 1440. It sets the token expiry and, cast to int, the furthest
     * expiry a token may claim when validated.
     */
    private static final float OPEN_LINK_LIFETIME_MIN = TimeUnit.DAYS.toMinutes(1);

    /**
     * Key length in bytes: 32 bytes, which is 256 bits, the size used for the HMAC-SHA256 signing
     * below.
     */
    private static final int KEY_LEN = 32;

    /**
     * A node cache for the <code>/just/drive/sync/jwtKey</code> node.
     */
    private final NodeCache _jwtKeyCache;

    /**
     * A node cache for the <code>/just/url/systemDomainPrefix</code> node.
     */
    private final NodeCache _systemDomainPrefixCache;

    private final CuratorFramework _zookeeperClient;

    private final PersonService _personService;

    private final FileSyncDAO _fileSyncDAO;

    private final Clock _clock;

    @Autowired
    public FileSyncServiceImpl(final CuratorFramework zookeeperClient, final PersonService personService, final FileSyncDAO fileSyncDAO, final Clock clock)
    {
        _zookeeperClient = zookeeperClient;
        _personService = personService;
        _fileSyncDAO = fileSyncDAO;
        _clock = clock;
        // Both caches are built once here and shared by every later call.
        _jwtKeyCache = ZookeeperUtil.createNodeCache(_zookeeperClient, JWT_KEY_PATH);
        _systemDomainPrefixCache = ZookeeperUtil.createNodeCache(_zookeeperClient, SYSTEM_DOMAIN_PREFIX_PATH);
    }

    /**
     * Returns the JWT signature key for this service. Will automatically create
     * a new key if none is present in zookeeper.
     *
     * @return the JWS signature key or <code>null</code> if the key could not be
     * stored in zookeeper
     */
    @CheckForNull
    private Key getJWTSignatureKey()
    {
        // A null cache is treated as having no ZooKeeper connection, so no key is returned.
        if (_jwtKeyCache == null)
        {
            LOG.warn(ZOOKEEPER_DISCONNECTED_ERROR);
            return null;
        }

        final byte[] keyBytes;
        final ChildData currentData = _jwtKeyCache.getCurrentData();
        // With no cached key yet, 32 random bytes are generated and stored persistently, with
        // parent nodes created as needed, so later reads of the node yield the same key.
        if (currentData == null)
        {
            keyBytes = new byte[KEY_LEN];
            new SecureRandom().nextBytes(keyBytes);

            final ACLBackgroundPathAndBytesable<String> createBuilder = _zookeeperClient.create()
                    .creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT);
            try
            {
                createBuilder.forPath(JWT_KEY_PATH, keyBytes);
            }
            catch (final Exception e)
            {
                LOG.warn("Error storing JWT key in zookeeper", e);
                return null;
            }

            LOG.info("Stored key into zookeeper");
        }
        else
        {
            keyBytes = currentData.getData();

            LOG.debug("Loaded key from zookeeper");
        }

        // The same raw bytes serve as the key for both signing and verification.
        return new HmacKey(keyBytes);
    }

    @CheckForNull
    @Override
    public String getHostURL()
    {
        // A missing prefix value gives null, which makes getOpenDocumentUri return null.
        return ZookeeperUtil.getStringFromNodeCache(SYSTEM_DOMAIN_PREFIX_PATH, _systemDomainPrefixCache).orElse(null);
    }

    @Override
    public String getOpenDocumentUri(final DocumentVersionId versionId, final PersonId personId)
    {
        // Both the key and the host are required; if either is missing, no link is built and null
        // is returned.
        final Key key = getJWTSignatureKey();
        final String hostURL = getHostURL();
        if (key == null || hostURL == null)
        {
            return null;
        }

        // The person is looked up in a one-element batch; an unknown id gives null and no link.
        final PersonBO person = _personService.getPersonsByIds(ImmutableSet.of(personId)).get(personId);
        if (person == null)
        {
            LOG.warn("Can not create just-filesync URI for unknown person {}", personId);
            return null;
        }

        final JwtClaims jwtClaims = new JwtClaims();
        // The token expires 1440 minutes after now. The issuer is the host URL, which validation
        // later expects.
        jwtClaims.setExpirationTimeMinutesInTheFuture(OPEN_LINK_LIFETIME_MIN);
        jwtClaims.setIssuer(hostURL);
        // Ids are stored as strings because validateAndParseJWT reads them back with
        // getStringClaimValue. Name and email travel to the client but are not read during
        // validation.
        jwtClaims.setClaim(VERSION_ID, versionId.getId().toString());
        jwtClaims.setClaim(PERSON_ID, personId.getId() + "");
        jwtClaims.setClaim("pName", person.getFullname());
        jwtClaims.setClaim("pEmail", person.getEmail());

        final JsonWebSignature jsonWebSignature = new JsonWebSignature();
        jsonWebSignature.setPayload(jwtClaims.toJson());
        jsonWebSignature.setKey(key);
        // Uses HS256 with the ZooKeeper key; validation must use the same key bytes, or every
        // earlier link stops verifying.
        jsonWebSignature.setAlgorithmHeaderValue(HMAC_SHA256);

        try
        {
            return FILE_SYNC_URL_SCHEME + jsonWebSignature.getCompactSerialization();
        }
        catch (final JoseException e)
        {
            throw new IllegalStateException("Could not sign just-filesync URL", e);
        }
    }

    @Override
    public OpenDocumentTokenContent validateAndParseJWT(final String jwtToken)
    {
        // Validation requires an expiry at most 1440 minutes ahead, the current host URL as
        // issuer, and a signature made with the stored key.
        final JwtConsumer jwtConsumer = new JwtConsumerBuilder().setRequireExpirationTime()
                .setMaxFutureValidityInMinutes((int) OPEN_LINK_LIFETIME_MIN).setExpectedIssuer(getHostURL())
                .setVerificationKey(getJWTSignatureKey()).build();

        try
        {
            // Failed checks and claims of the wrong type are logged and give null instead of an
            // exception.
            final JwtClaims claims = jwtConsumer.processToClaims(jwtToken);
            return new OpenDocumentTokenContent(PersonId.parse(claims.getStringClaimValue(PERSON_ID)).get(),
                    new DocumentVersionId(claims.getStringClaimValue(VERSION_ID)));
        }
        catch (final InvalidJwtException | MalformedClaimException e)
        {
            LOG.warn("Could not validate or parse JWT token", e);
            return null;
        }
    }

    @Override
    public void markFileSyncUsage(final PersonId personId, final DocumentVersionId versionId)
    {
        // Records the use with the current instant from the injected clock.
        _fileSyncDAO.markSyncappUsed(personId, versionId, _clock.instant());
    }

    @Override
    public FileSyncUsageBO getLastFileSyncUsage(final PersonId personId)
    {
        return _fileSyncDAO.getLastFileSyncUsage(personId);
    }
}
