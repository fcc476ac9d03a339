package be.zalbera.ilabt.jfed.lowlevel.user;

import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;
import be.zalbera.ilabt.jfed.standin.StandInAggregateManager;
import be.zalbera.ilabt.jfed.util.common.GeniUrn;
import be.zalbera.ilabt.jfed.util.library.KeyUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class PreferencesUserLoginInfoManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keyCertFileLoginIsSavedAndLoadedBackUntilTheFileIsGone() throws Exception {
        KeyStore.PrivateKeyEntry key = StandInAggregateManager.selfSignedKey("alice", "uri:urn:publicid:IDN+example.org+user+alice");
        File pem = folder.newFile("alice.pem");
        Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getPrivateKey().getEncoded())
                + "\n-----END PRIVATE KEY-----\n"
                + KeyUtil.x509certificateToPem((X509Certificate) key.getCertificate())).getBytes(StandardCharsets.UTF_8));
        File prefs = folder.newFile("login.properties");

        PropertiesConfiguration saved = new PropertiesConfiguration(prefs);
        new PreferencesUserLoginInfoManager(saved, null, null).save(new KeyCertFileUserLoginInfo(pem, null, null));
        saved.save();

        PreferencesUserLoginInfoManager manager = new PreferencesUserLoginInfoManager(new PropertiesConfiguration(prefs), null, null);
        assertEquals(pem, ((KeyCertFileUserLoginInfo) manager.load()).getFile());

        Files.delete(pem.toPath());
        try {
            manager.load();
            fail("a stored login whose file is gone must be invalid");
        } catch (InvalidLoginException expected) {
            // expected
        }
    }

    @Test
    public void manualLoginIsSavedButLoadsAsNone() throws Exception {
        PropertiesConfiguration configuration = new PropertiesConfiguration();
        PreferencesUserLoginInfoManager manager = new PreferencesUserLoginInfoManager(configuration, null, null);
        manager.save(new ManualUserLoginInfo(new GeniUrn("urn:publicid:IDN+example.org+user+bob"), null));

        assertEquals("urn:publicid:IDN+example.org+user+bob", configuration.getString("userurn"));
        assertNull(manager.load());
    }
}
