/*
 * Stand-in for the phone's package manager reading a downloaded APK, which Robolectric does not do:
 * getPackageArchiveInfo parses the file's manifest (package name, versionCode, versionName) and reads
 * the signers of its v1 (jarsigner) signature into signingInfo, or answers null when the file is no
 * APK. Registered in robolectric.properties.
 */
package net.nortavik.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkArchivePackageManager extends ShadowApplicationPackageManager {

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
    Path copy = null;
    try {
      // Robolectric keeps what it parsed per path: a fresh copy reads the file as it is now.
      copy = Files.createTempFile("archive", ".apk");
      Files.copy(Paths.get(archiveFilePath), copy, StandardCopyOption.REPLACE_EXISTING);
      PackageParser.Package parsed = ShadowPackageParser.callParsePackage(copy);
      if (parsed == null) return null;
      PackageInfo info = new PackageInfo();
      info.packageName = parsed.packageName;
      info.setLongVersionCode(parsed.getLongVersionCode());
      info.versionName = parsed.mVersionName;
      info.signingInfo = signingInfo(readSigners(archiveFilePath));
      return info;
    } catch (Throwable notAnApk) {
      return null;
    } finally {
      if (copy != null) copy.toFile().delete();
    }
  }

  /** The installed app's signers are phone state: the start and the tests set them with this. */
  public static SigningInfo signingInfo(Signature[] signers) {
    SigningInfo signingInfo = new SigningInfo();
    ShadowSigningInfo shadow = Shadow.extract(signingInfo);
    shadow.setSignatures(signers);
    return signingInfo;
  }

  /** A jar's signers are known only once every entry has been read through. */
  private static Signature[] readSigners(String path) throws Exception {
    Set<Signature> signers = new LinkedHashSet<>();
    try (JarFile jar = new JarFile(path, true)) {
      byte[] buffer = new byte[8192];
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        try (InputStream input = jar.getInputStream(entry)) {
          while (input.read(buffer) != -1) { }
        }
        CodeSigner[] codeSigners = entry.getCodeSigners();
        if (codeSigners == null) continue;
        for (CodeSigner signer : codeSigners) {
          Certificate certificate = signer.getSignerCertPath().getCertificates().get(0);
          signers.add(new Signature(certificate.getEncoded()));
        }
      }
    }
    return signers.toArray(new Signature[0]);
  }
}
