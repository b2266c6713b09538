/*
 * Verifies a JWT that must be encrypted: it is decrypted with an RSA private key and its signature
 * checked with an RSA public key, both read as Base64 strings from the Spring environment on each
 * call. Parsed keys are cached by their Base64 string in two small Guava loading caches, both
 * using the one RSA KeyFactory. Claims are returned only for a token that passes jose4j's
 * processing; key problems surface as JwtKeyLoadingException and token problems as
 * InvalidJwtException.
 */
package de.braretix.jwtfilter.verifier;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.braretix.jwtfilter.keys.JwtKeyLoadingException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
class AsymmetricallyEncryptedJwtVerifier implements JwtVerifier {
    /**
     * Both properties must be set, or verify throws before touching the caches.
     */
    private static final String ENVIRONMENT_KEY_FOR_JWT_VERIFICATION_KEY = "jwt.publicKey";
    private static final String ENVIRONMENT_KEY_FOR_JWT_DECRYPTION_KEY = "jwt.privateKey";

    private final Environment _environment;
    private final KeyFactory _keyFactory;
    private final LoadingCache<String, PublicKey> _verificationKeyCache;
    private final LoadingCache<String, PrivateKey> _decryptionKeyCache;

    AsymmetricallyEncryptedJwtVerifier(final Environment environment) throws NoSuchAlgorithmException {
        _keyFactory = KeyFactory.getInstance("RSA");
        _environment = environment;
        // Each cache holds at most two parsed keys; once a third distinct string is loaded one
        // entry is evicted and is parsed again if it comes back. Public keys use X.509 encoding,
        // private keys PKCS#8.
        _verificationKeyCache = CacheBuilder.newBuilder()
                .maximumSize(2L)
                .build(new KeyCacheLoader<PublicKey>(key -> {
                    final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
                    return _keyFactory.generatePublic(keySpec);
                }));
        _decryptionKeyCache = CacheBuilder.newBuilder()
                .maximumSize(2L)
                .build(new KeyCacheLoader<PrivateKey>(key -> {
                    final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
                    return _keyFactory.generatePrivate(keySpec);
                }));
    }

    @Nonnull
    @Override
    public JwtClaims verify(final String jwt) throws InvalidJwtException, JwtKeyLoadingException {
        // The properties are read on every call rather than once at construction, so a changed
        // value applies to the next token.
        final String verificationKeyString = _environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_VERIFICATION_KEY);
        final String privateKeyStr = _environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_DECRYPTION_KEY);
        if (verificationKeyString == null || privateKeyStr == null) {
            throw new JwtKeyLoadingException("JWT keys are not set in the environment - might not be set in Zookeeper");
        }
        final PublicKey verificationKey;
        final PrivateKey decryptionKey;
        try {
            verificationKey = _verificationKeyCache.get(verificationKeyString);
            decryptionKey = _decryptionKeyCache.get(privateKeyStr);
        } catch (final ExecutionException e) {
            throw new JwtKeyLoadingException("Unexpected exception while loading JWT keys", e);
        }

        // A consumer is built per call from the current keys; requiring encryption makes a token
        // that is only signed fail with InvalidJwtException.
        final JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setVerificationKey(verificationKey)
                .setDecryptionKey(decryptionKey)
                .setEnableRequireEncryption()
                .build();

        return jwtConsumer.process(jwt).getJwtClaims();
    }

    @ParametersAreNonnullByDefault
    private final static class KeyCacheLoader<T> extends CacheLoader<String, T> {
        private final KeyFactoryFunction<T> _factoryFunc;

        KeyCacheLoader(final KeyFactoryFunction<T> factoryFunc) {
            _factoryFunc = factoryFunc;
        }

        // a failure is not cached: the cache throws it, wrapped in an ExecutionException
        @Override
        public T load(@Nullable final String key) throws JwtKeyLoadingException, GeneralSecurityException {
            if (key == null) {
                throw new JwtKeyLoadingException("Can not load JWT key");
            }
            // Uses the basic Base64 alphabet, so URL-safe characters or line breaks in the
            // property value are rejected.
            final byte[] keyBytes = Base64.getDecoder().decode(key);
            return _factoryFunc.apply(keyBytes);
        }
    }

    /**
     * Lets both caches share KeyCacheLoader while each supplies its own key spec; unlike
     * java.util.function.Function, it may throw GeneralSecurityException.
     */
    private interface KeyFactoryFunction<T> {
        T apply(byte[] key) throws GeneralSecurityException;
    }
}
