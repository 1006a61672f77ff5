/*
 * Tests RulebaseUpgrader.upgradeRulebaseBytes on zipped models from EngineTestModel.zip, in which
 * selected archive entries are overridden so that the model looks older. The upgraded bytes are
 * reopened with FilesContainerWithZip or loaded with RulebaseLoader. The checks cover the
 * rewritten product version, the kept OPM version, the query-mapped entity and the model id. A
 * model that is already at this release must come back as the very same array.
 */
package com.oracle.determinations.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.engine.EngineTestModel;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.RulebaseLoader;
import com.oracle.determinations.engine.Version;

import org.junit.jupiter.api.Test;

/**
 * RulebaseUpgrader on a model of an older 12.2 release.
 */
public class RulebaseUpgraderTest
{
    @Test
    public void upgradesAnOlderModelToThisRelease() throws Exception
    {
        // Only version.xml is replaced, with an older product version; the other entries are
        // whatever EngineTestModel.zip supplies.
        byte[] older = EngineTestModel.zip("version.xml",
            "<version product-version=\"12.2.10.0\" region=\"en-US\" build-time=\"2019-01-01T00:00:00Z\" opm-version=\"12.2.10\"/>");

        byte[] upgraded = RulebaseUpgrader.upgradeRulebaseBytes(older);

        FilesContainerWithZip zip = new FilesContainerWithZip(upgraded);
        String version = new String(zip.getFile("version.xml", false), "UTF-8");
        // The product version is rewritten to the compatible version with ".0" appended, while the
        // OPM version stays as written, as the next check shows.
        assertTrue(version.contains("product-version=\"" + Version.COMPATIBLE_VERSION + ".0\""), version);
        Rulebase rb = RulebaseLoader.loadRulebase(upgraded);
        assertEquals("12.2.10", rb.getOPMVersion());
    }

    @Test
    public void anEntityOfAQueryMappingUpgradedFrom12_2_9LoadsExternally() throws Exception
    {
        byte[] older = EngineTestModel.zip("version.xml",
            "<version product-version=\"12.2.9.0\" region=\"en-US\" build-time=\"2018-01-01T00:00:00Z\" opm-version=\"12.2.9\"/>",
            "rulebase-mapping.xml",
            "<opa-connector-mapping endpoint-type=\"Excel\"><adapter-mappings><mapping type=\"Query\">"
            + "<entity-mapping ent-id=\"child\"><attribute-mappings><attribute-mapping attr-id=\"c_age\"/></attribute-mappings></entity-mapping>"
            + "</mapping></adapter-mappings></opa-connector-mapping>");

        // A Query mapping on child in a model of that older release must leave child loadable
        // externally once it is upgraded and loaded.
        Rulebase rb = RulebaseLoader.loadRulebase(RulebaseUpgrader.upgradeRulebaseBytes(older));
        assertTrue(rb.getEntity("child").canLoadExternally());
    }

    @Test
    public void aModelWithOnlyItsMetadataFileKeepsItsId() throws Exception
    {
        // version.xml is given null content, and rulebase.xml gets an older version string, so
        // rulebase.metadata is left to carry the id that must survive.
        byte[] older = EngineTestModel.zip("version.xml", null,
            "rulebase.xml", EngineTestModel.read("rulebase.xml").replace("12.2.17.0", "12.2.2.0"),
            "rulebase.metadata", "<rulebase-metadata build-time=\"2016-01-01T00:00:00Z\" opm-version=\"12.2.2\" id=\"m1\"/>");

        assertEquals("m1", RulebaseLoader.loadRulebase(RulebaseUpgrader.upgradeRulebaseBytes(older)).getID());
    }

    @Test
    public void aModelOfThisReleaseIsReturnedUnchanged() throws Exception
    {
        byte[] current = EngineTestModel.zip();
        // assertSame checks identity, so no copy may be made when nothing needs upgrading.
        assertSame(current, RulebaseUpgrader.upgradeRulebaseBytes(current));
    }
}
