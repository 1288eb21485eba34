/*
 * Checks TLS server chains with the platform's default X509 trust manager, then requires some
 * certificate in the chain to match a SHA-256 public-key pin. Pins are read once in the
 * constructor from assets under pins/<host>/: each subfolder name is a host key, and each file in
 * it is an X.509 certificate whose public key is hashed. At check time the host key is the CN of
 * the first chain certificate. When the API 17 extensions exist, the platform-built trusted chain
 * is checked instead of the chain the peer sent. Client checks and accepted issuers go straight to
 * the default manager.
 */
package com.ralrerix.android.network;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.net.http.X509TrustManagerExtensions;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinningTrustManager implements X509TrustManager {
    /**
     * Case-insensitive match on "cn=". Group 2 captures the value up to the next comma, so
     * "CN=host.test, O=Org" yields "host.test". Only the first match in the subject DN is used.
     */
    private static final Pattern cnPattern = Pattern.compile("(?i)(cn=)([^,]*)");
    private X509TrustManagerExtensions trustExtensions;
    private X509TrustManager defaultTrustManager;
    /**
     * Keys are pin folder names, compared exactly (case-sensitively) with the extracted CN. Values
     * are lists of 32-byte SHA-256 digests of encoded public keys.
     */
    private ConcurrentHashMap<String, List<byte[]>> pinsByHost = new ConcurrentHashMap();

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PinningTrustManager() {
        try {
            // Passing a null KeyStore to init makes the factory use the platform's default trusted
            // CAs.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);

            TrustManager[] managers = factory.getTrustManagers();
            // Only the first X509TrustManager returned is kept. If none is found, both delegates
            // stay null.
            for (TrustManager manager : managers) {
                if (!(manager instanceof X509TrustManager)) {
                    continue;
                }
                defaultTrustManager = (X509TrustManager) manager;
                // X509TrustManagerExtensions exists only from API 17. Below that, trustExtensions
                // stays null and checkServerTrusted takes the plain default-manager branch.
                if (ScreenUtils.isApiLevel17OrAbove()) {
                    trustExtensions = new X509TrustManagerExtensions(
                        (X509TrustManager) manager);
                }
                break;
            }
            // Runs only after the factory succeeded. If either exception is caught, no pins are
            // loaded and the map stays empty.
            loadPins();
        } catch (NoSuchAlgorithmException e) {
            Log.e("PinningTrustManager", e.getMessage(), e);
        } catch (KeyStoreException e) {
            Log.e("PinningTrustManager", e.getMessage(), e);   
        }

    }

    private void loadPins() {
        AssetManager assets = MstrApplication.getInstance().getAssets();

        // Load the pins from assets/pins folder.
        String hosts[] = null;
        try {
            // An IOException here leaves hosts null, which is handled the same as an empty pins
            // folder.
            hosts = assets.list("pins");
        } catch (IOException ex){ }

        if (hosts == null || hosts.length == 0) {
            return;
        }

        for (String host : hosts) {
            // The readme file sits beside the host folders and is not a host.
            if (host.equalsIgnoreCase("readme.txt")) {
                continue;
            }

            // The host gets an entry even if none of its files parse. Once pinning is active, an
            // empty list makes every chain for that CN fail.
            pinsByHost.putIfAbsent(host, new ArrayList<byte[]>());

            String pinPath = "pins" + File.separator + host;
            String certFiles[] = null;
            try {
                certFiles = assets.list(pinPath);
            } catch (IOException ex) { }
            if (certFiles == null || certFiles.length == 0) {
                continue;
            }

            // Each file is parsed, hashed and closed on its own, so one unreadable certificate
            // does not stop the others from loading.
            for (String certFile : certFiles) {
                byte[] sha256 = null;
                InputStream input = null;
                try {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    input = assets.open(pinPath + File.separator + certFile);
                    Certificate certificate = factory.generateCertificate(input);
                    // The hash covers only the encoded public key, exactly as matchesPin computes
                    // it, so a reissued certificate with the same key still matches.
                    sha256 = publicKeyHash(certificate);
                } catch (CertificateException ex) {
                    Log.e("PinningTrustManager", ex.toString());
                } catch (IOException ioex) {
                    Log.e("PinningTrustManager", ioex.toString());
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) { }
                    }
                }
                // Files that failed to parse leave sha256 null and are skipped after their error
                // is logged.
                if (sha256 != null) {
                    pinsByHost.get(host).add(sha256);
                }
            }
        }
    }

    private List<byte[]> getPinsFor(X509Certificate[] chain) {
        // Only the first certificate's subject is read, so the pin set is chosen by the CN the
        // server presents rather than by the host that was dialled.
        String commonName = extractCommonName(chain[0]);
        if (commonName == null) {
            return null;
        } else {
            return pinsByHost.get(commonName);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (defaultTrustManager != null) {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustExtensions != null) {
            List<X509Certificate> trusted =
                trustExtensions.checkServerTrusted(chain, authType, null);
            X509Certificate[] trustedChain = trusted.toArray(
                new X509Certificate[trusted.size()]);
            // Pins are matched against the platform-built chain, so a pinned root or intermediate
            // counts even if the peer did not send it.
            verifyPins(trustedChain);
        } else if (defaultTrustManager != null) {
            defaultTrustManager.checkServerTrusted(chain, authType);
            // Without the extensions, pins can only be matched against the certificates the peer
            // actually sent.
            verifyPins(chain);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (defaultTrustManager != null) {
            return defaultTrustManager.getAcceptedIssuers();
        } else {
            return null;
        }
    }

    private void verifyPins(X509Certificate[] trustedChain) throws CertificateException {
        // With no pins loaded at all, pinning is off and any chain the default manager accepted
        // passes.
        if (pinsByHost.size() == 0) {
            return;
        }

        List<byte[]> pins = getPinsFor(trustedChain);
        // A match on any certificate in the chain, whether leaf, intermediate or root, is enough.
        // If none matches, the handshake fails.
        for (X509Certificate certificate : trustedChain) {
            if (this.matchesPin(certificate, pins)) {
                return;
            }
        }

        throw new CertificateException("Pin verification failed!");
    }

    private boolean matchesPin(X509Certificate certificate, List<byte[]> pins) throws CertificateException {
        // pins is null when the leaf has no CN or no folder matches it, and empty when a folder
        // had no usable certificate. Both cases count as no match.
        if (pins == null || pins.size() == 0) {
            return false;
        }

        byte[] currentPin = publicKeyHash(certificate);
        for (byte[] pin : pins) {
          if (Arrays.equals(pin, currentPin)) {
              return true;
          }
        }

        return false;
    }

    /**
     * NoSuchAlgorithmException is wrapped so that callers only have to handle a
     * CertificateException.
     */
    private byte[] publicKeyHash(Certificate certificate) throws CertificateException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(certificate.getPublicKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    private  String extractCommonName(X509Certificate certificate) {
        String subjectdn = certificate.getSubjectDN().getName();
        Matcher matcher = cnPattern.matcher(subjectdn);
        if (matcher.find()) {
            return matcher.group(2);
        } else {
            return null;
        }
    }
}
