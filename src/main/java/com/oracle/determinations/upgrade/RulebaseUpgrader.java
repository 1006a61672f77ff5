/*
 * Raises a rulebase to a target runtime version. It expands the files into one ExpandedRulebase,
 * runs a fixed chain of per-release upgraders in ascending order, and packs the result back with
 * complete(). Each step runs only when the target is at or above that release and the rulebase's
 * product version matches the release just before it. Each guard rereads the product version after
 * earlier steps may have changed it, so one call can walk a rulebase across several releases. The
 * byte and ByteBuffer entry points wrap a zip in a FilesContainerWithZip, upgrade it, and re-zip
 * only when a different container comes back.
 */
package com.oracle.determinations.upgrade;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.FilesContainerZipWriter;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_0;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_1;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_1;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_10;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_11;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_12;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_13;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_14;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_15;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_16;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_17;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_2;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_3;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_4;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_5;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_6;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_7;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_8;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_9;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_Aug2013;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_Feb2014;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.io.ByteBufferOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RulebaseUpgrader {

  private static final Logger log = LogManager.getLogger(RulebaseUpgrader.class);

  private RulebaseUpgrader() {}

  /**
   * Upgrades the rulebase contained in the given files container to the current version, and
   * returns a container with the upgraded data.
   *
   * @param rulebaseData
   *   The rulebase data which will be upgraded, and which need not have any particular content or
   *   structure.
   * @return A files container with upgraded rulebase data.
   */
  public static FilesContainer upgradeRulebase(FilesContainer rulebaseData) {
    // Uses Version.COMPATIBLE_VERSION as the target, so the chain goes as far as that version
    // allows.
    return upgradeRulebase(rulebaseData, Version.COMPATIBLE_VERSION);
  }

  /**
   * Upgrades the rulebase contained in the given binary zip file to the current version, and
   * returns the upgraded rulebase as a zip binary.
   *
   * @param rulebaseBytes
   *   The rulebase data which will be upgraded.
   * @return The upgraded rulebase data.
   * @throws IOException If the rule data cannot be read/written
   */
  public static byte[] upgradeRulebaseBytes(byte[] rulebaseBytes) throws IOException {
    // Reads the zip bytes into a container so the upgrade chain can work on its files.
    FilesContainer container = new FilesContainerWithZip(rulebaseBytes);
    FilesContainer updatedContainer = upgradeRulebase(container);
    // This is a reference comparison. When complete() hands back the very container that was
    // passed in, the input array is returned as is and no zip is written. Any other result is
    // serialised afresh.
    if (container == updatedContainer) {
      return rulebaseBytes;
    }
    // Writes the upgraded container as a zip into memory and returns the collected bytes.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    FilesContainerZipWriter.zipFilesContainerToStream(updatedContainer, baos);
    return baos.toByteArray();
  }

  /**
   * Same flow as upgradeRulebaseBytes but for a ByteBuffer; on the unchanged path the caller gets
   * back the same buffer object it passed in.
   */
  public static ByteBuffer upgradeRulebaseBuffer(ByteBuffer rulebaseBytes) throws IOException {
    FilesContainer container = new FilesContainerWithZip(rulebaseBytes);
    FilesContainer updatedContainer = upgradeRulebase(container);
    if (container == updatedContainer) {
      return rulebaseBytes;
    }
    // Zips into a ByteBufferOutputStream so the result comes back as a ByteBuffer rather than a
    // byte array.
    ByteBufferOutputStream baos = new ByteBufferOutputStream();
    FilesContainerZipWriter.zipFilesContainerToStream(updatedContainer, baos);
    return baos.toByteBuffer();
  }

  /**
   * Upgrades the rulebase contained in the given files container to the specified version, and
   * returns a container with the upgraded data.
   *
   * @param rulebaseData
   *   The rulebase data which will be upgraded, and which need not have any particular content or
   *   structure.
   * @param targetVersion
   *   The target version (e.g. 12.0)
   * @return A files container with upgraded rulebase data.
   */
  public static FilesContainer upgradeRulebase(FilesContainer rulebaseData, String targetVersion) {
    // Every step below reads and mutates this one shared ExpandedRulebase, and its product version
    // acts as the cursor for the chain.
    ExpandedRulebase rulebase = new ExpandedRulebase(rulebaseData);

    // Every step uses this guard pattern. targetVersion must pass isVersionOrHigher against the
    // release being upgraded to, and the current product version must pass isVersion against the
    // release before it. Because getProductVersion() is reread for each guard, a rulebase at 11.0
    // with a high enough target can pass through Aug2013, Feb2014 and later steps in one call, as
    // long as each step leaves the version the next guard checks for.
    if (VersionUtils.isVersionOrHigher(targetVersion, "11.1")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "11.0")) {
      log.debug("UpgradeRulebase_Aug2013 for runtime " + targetVersion);
      UpgradeRulebase_Aug2013.UpgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "11.2")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "11.1")) {
      log.debug("UpgradeRulebase_Feb2014 for runtime " + targetVersion);
      UpgradeRulebase_Feb2014.UpgradeRulebase(rulebase);
    }

    // From 12.0 on, the steps are no longer logged at debug level.
    if (VersionUtils.isVersionOrHigher(targetVersion, "12.0")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "11.2")) {
      UpgradeRulebase_12_0.UpgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.1")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.0")) {
      UpgradeRulebase_12_1.UpgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.1")) {
      UpgradeRulebase_12_2.UpgradeRulebase(rulebase);
    }

    // The guard compares against 12.2.0 here, and the 12.2 step sets the product version to
    // 12.2.0.0.
    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.1")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.0")) {
      UpgradeRulebase_12_2_1.UpgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.2")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.1")) {
      UpgradeRulebase_12_2_2.UpgradeRulebase(rulebase);
    }
    // Unlike the other steps, this metadata upgrade has no target check. It runs whenever the
    // product version matches 12.2.2 and a rulebase.metadata file exists, whether the rulebase
    // arrived at 12.2.2 or was just raised to it above. It sits before the 12.2.3 step, so it
    // still sees a 12.2.2 rulebase.
    if (VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.2")
        && rulebase.hasFile("rulebase.metadata")) {
      UpgradeRulebase_12_2_2.upgradeMetadata(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.3")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.2")) {
      UpgradeRulebase_12_2_3.UpgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.4")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.3")) {
      UpgradeRulebase_12_2_4.upgradeRulebase(rulebase);
    }

    // Take targetVersion 12.2.5 and a rulebase at 12.2.3. The 12.2.4 step runs, then this one,
    // provided 12.2.4 leaves the version at 12.2.4. The guards from 12.2.6 on fail their target
    // check, so the chain stops here.
    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.5")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.4")) {
      UpgradeRulebase_12_2_5.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.6")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.5")) {
      UpgradeRulebase_12_2_6.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.7")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.6")) {
      UpgradeRulebase_12_2_7.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.8")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.7")) {
      UpgradeRulebase_12_2_8.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.9")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.8")) {
      UpgradeRulebase_12_2_9.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.10")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.9")) {
      UpgradeRulebase_12_2_10.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.11")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.10")) {
      UpgradeRulebase_12_2_11.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.12")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.11")) {
      UpgradeRulebase_12_2_12.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.13")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.12")) {
      UpgradeRulebase_12_2_13.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.14")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.13")) {
      UpgradeRulebase_12_2_14.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.15")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.14")) {
      UpgradeRulebase_12_2_15.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.16")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.15")) {
      UpgradeRulebase_12_2_16.upgradeRulebase(rulebase);
    }

    if (VersionUtils.isVersionOrHigher(targetVersion, "12.2.17")
        && VersionUtils.isVersion(rulebase.getProductVersion(), "12.2.16")) {
      // This is the last step. A rulebase that matches no guard is only passed through complete().
      UpgradeRulebase_12_2_17.upgradeRulebase(rulebase);
    }

    // Builds the resulting FilesContainer from the possibly modified rulebase. The byte and buffer
    // entry points use the identity of this result to decide whether to re-zip.
    return rulebase.complete();
  }

}
