/*
 * Accepts a server certificate either on the caller's earlier decision or by finding an equal
 * certificate in a store file. validate parses the encoded server certificate as X.509, and
 * storeCertificates reads the file first as a list of certificates and, when that fails, as a key
 * store. Any read or parse failure is rethrown as an OpException naming the store.
 */
package GaldeTor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Decides whether a server certificate is accepted: when it is already accepted, or when the
 * cert store (a file of PEM or DER certificates, or a key store) holds the same certificate.
 */
public class CertValidator {

    public static boolean validate(String certStore, String storePassword, byte[] certEncoded, boolean accepted) throws OpException {
        // An accepted certificate skips the store, even when no store is set.
        if (accepted) {
            return true;
        }
        // With no store path or no certificate bytes there is nothing to compare, so the answer is
        // false rather than an error.
        if (certStore == null || certStore.length() == 0 || certEncoded == null) {
            return false;
        }
        try {
            Certificate server = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certEncoded));
            // contains uses Certificate.equals, which compares encoded forms, so only a
            // byte-identical certificate matches.
            return storeCertificates(certStore, storePassword).contains(server);
        } catch (IOException | GeneralSecurityException ex) {
            throw new OpException("CertValidator", "Cannot read cert store " + certStore + ": " + ex.getMessage());
        }
    }

    private static Collection<? extends Certificate> storeCertificates(String certStore, String storePassword) throws IOException, GeneralSecurityException {
        // The stream is closed before the catch block runs; the key store path opens the file
        // anew.
        try (InputStream in = new FileInputStream(certStore)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        } catch (CertificateException ex) {
            // not certificates: a key store
            KeyStore store = KeyStore.getInstance(new File(certStore), storePassword == null ? null : storePassword.toCharArray());
            List<Certificate> certificates = new ArrayList<Certificate>();
            for (String alias : Collections.list(store.aliases())) {
                // Entries without a certificate, such as secret keys, are left out.
                if (store.getCertificate(alias) != null) {
                    certificates.add(store.getCertificate(alias));
                }
            }
            return certificates;
        }
    }
}
