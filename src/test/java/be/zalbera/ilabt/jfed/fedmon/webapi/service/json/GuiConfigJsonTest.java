package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the GUI config classes that the HTTP jobs do not reach.
 */
public class GuiConfigJsonTest {
    @Test(expected = IllegalStateException.class)
    public void resourceClassRefusesResourcesInBothForms() {
        new ResourceClassBuilder().setId("node")
                .setResources(Collections.singletonList(new ResourceBuilder().setId(5).create()))
                .addResourceBuilder(new ResourceBuilder().setId(6))
                .create();
    }

    /**
     * The client version rules of the GUI config: missing parts are 0, parts compare as numbers, a
     * suffix is ignored, and text that is no version gives no version numbers.
     */
    @Test
    public void clientVersionNumbers() {
        VersionNumbers v = new UserInfoBuilder().setVersionJFed("5.7.3-SNAPSHOT").create().getVersion().getjFedVersionNumbers();
        assertEquals(new VersionNumbers("5.7.3.0"), v);
        assertEquals(new VersionNumbers("5.7.3").hashCode(), v.hashCode());
        assertTrue(v.isGreaterThanOrEqual(new VersionNumbers("5.7")));
        assertTrue(v.isLessThan(new VersionNumbers("5.10")));
        assertFalse(v.isLessThan(new VersionNumbers("5.7.3")));

        assertNull(new UserInfoBuilder().setVersionJFed("unknown").create().getVersion().getjFedVersionNumbers());
        assertNull(new UserInfoBuilder().setUrn("urn:publicid:IDN+example.org+user+me").create().getVersion());
    }
}
