// Stand-in for the maker's client library: a login with a PEM file holding the user's private key
// and certificate.
package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.lowlevel.authority.finder.AuthorityFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class KeyCertFileUserLoginInfo implements UserLoginInfo {
    private final File file;

    /**
     * @throws IOException when the file cannot be read or lacks a private key or a certificate
     */
    public KeyCertFileUserLoginInfo(File file, GeniUserFactory geniUserFactory, AuthorityFinder authorityFinder) throws IOException {
        this.file = file;
        KeyCertUrlUserLoginInfo.checkKeyCertPem(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), file.toString());
    }

    public File getFile() {
        return file;
    }
}
