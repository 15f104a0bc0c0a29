/*
 * Stand-in for the access manager crypto library, which is not available here. Sessions sign
 * with HMAC-SHA256 (javax.crypto) under one key that stays the same across sessions and
 * restarts: the hex value of the system property cam.crypto.key, else the key file named by the
 * system property cam.crypto.keyFile (default ~/.caf/cam-crypto.key), made once with random
 * bytes when it does not exist yet.
 */
package com.norbevia.accman.jcam.crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

public class CAMFactory {

    private static byte[] key;

    private boolean initialized;

    public CAMFactory() {
    }

    public void initialize(byte[] initDocument) throws CAMCryptoException {
        if (initDocument == null || initDocument.length == 0) {
            throw new CAMCryptoException("empty initialize document");
        }
        key();
        initialized = true;
    }

    public void terminate() {
        initialized = false;
    }

    public SigningSession createSigningSession() throws CAMCryptoException {
        checkInitialized();
        return new SigningSession(key());
    }

    public SecureStateSession createSecureStateSession(byte[] passport) throws CAMCryptoException {
        checkInitialized();
        return new SecureStateSession(new SigningSession(key()), passport, null);
    }

    public SecureStateSession createSecureStateSession(byte[] passport, byte[] token) throws CAMCryptoException {
        checkInitialized();
        return new SecureStateSession(new SigningSession(key()), passport, token);
    }

    private void checkInitialized() throws CAMCryptoException {
        if (!initialized) {
            throw new CAMCryptoException("CAM factory not initialized");
        }
    }

    static synchronized byte[] key() throws CAMCryptoException {
        if (key == null) {
            String hex = System.getProperty("cam.crypto.key");
            if (hex != null && !hex.isEmpty()) {
                key = java.util.HexFormat.of().parseHex(hex);
            } else {
                Path file = Paths.get(System.getProperty("cam.crypto.keyFile",
                        System.getProperty("user.home") + "/.caf/cam-crypto.key"));
                try {
                    if (!Files.exists(file)) {
                        byte[] fresh = new byte[32];
                        new SecureRandom().nextBytes(fresh);
                        Files.createDirectories(file.toAbsolutePath().getParent());
                        Files.write(file, fresh);
                    }
                    key = Files.readAllBytes(file);
                } catch (IOException e) {
                    throw new CAMCryptoException("cannot read the key file " + file, e);
                }
            }
        }
        return key;
    }
}
