package com.norrinix.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrinix.ReaperTestHost;
import com.norrinix.ad.AdInfo2;
import com.norrinix.common.utils.DigestUtils;
import com.norrinix.config.ReaperDownloadInfo;
import com.norrinix.config.db.ReaperConfigDB;
import com.norrinix.service.InstallApkService;
import com.norrinix.standin.ReaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** What AdCacheManager does with an apk already on disk, and with a downloaded one. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    private ReaperTestHost host;
    /**
     * 8 KiB of one byte value; its MD5, computed below, is what a matching ad declares.
     */
    private final byte[] apk = new byte[8 * 1024];
    private String apkMd5;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 3);
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) {
            // Lowercase two-digit hex per byte, 32 characters in all; the test assumes the SDK
            // compares against this form.
            sb.append(String.format("%02x", b & 0xff));
        }
        apkMd5 = sb.toString();
        host = ReaperTestHost.start();
        host.server.route("/files/app.apk", hit -> new ReaperServer.Answer(200,
                "application/vnd.android.package-archive", apk));
        host.initSdk();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private AdInfo2 ad(String md5) {
        AdInfo2 ad = new AdInfo2();
        ad.setActionType(AdInfo2.ACTION_DOWNLOAD);
        ad.setAppPackageName("com.acme.app");
        ad.setDownloadUrl(host.server.url() + "/files/app.apk");
        ad.setApkMd5(md5);
        return ad;
    }

    /** Where the download manager keeps the apk of an ad whose md5 is apkMd5. */
    private File apkFile() {
        // The name comes from the declared md5, not from the content. An ad declaring another md5
        // maps to another file.
        return new File(host.app.getExternalFilesDir("reapers"),
                DigestUtils.md5(apkMd5).substring(25) + ".apk");
    }

    private File existing(byte[] content, long ageMs) throws Exception {
        File file = apkFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // Backdating the modification time is how these tests make a file look old.
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    private boolean installerStarted() {
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getIntExtra(InstallApkService.EVENT_ACTION, 0)
                    == InstallApkService.EVENT_NORMAL_INSTALL_APK) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void apkOnDiskIsInstalledOnlyWhenValidAndFresh() throws Exception {
        // Fresh and matching: installed at once, nothing fetched.
        existing(apk, 0);
        AdCacheManager.getInstance().requestDownload(ad(apkMd5), false, false);
        assertTrue(installerStarted());
        // The "/files/" prefix counts any file fetch at all.
        assertEquals(0, host.server.hits("/files/").size());

        // Wrong content: deleted and fetched again.
        byte[] broken = new byte[100];
        // Same file name, wrong bytes: the md5 check must reject it.
        existing(broken, 0);
        AdCacheManager.getInstance().requestDownload(ad(apkMd5), false, false);
        ReaperTestHost.idleUntil("refetch", () -> apkFile().exists() && Arrays.equals(apk,
                Files.readAllBytes(apkFile().toPath())), 5000);
        assertFalse(host.server.hits("/files/app.apk").isEmpty());
    }

    @Test
    public void expiredApkIsFetchedAgain() throws Exception {
        // Two hours old against a 60 s expiry.
        existing(apk, 2 * 60 * 60 * 1000L);
        AdInfo2 ad = ad(apkMd5);
        ad.setCacheExpireSeconds("60");
        AdCacheManager.getInstance().requestDownload(ad, false, false);
        ReaperTestHost.idleUntil("refetch", () -> !host.server.hits("/files/app.apk").isEmpty()
                && apkFile().exists() && apkFile().lastModified()
                > System.currentTimeMillis() - 60_000, 5000);
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
    }

    @Test
    public void downloadedApkWithWrongMd5IsDeleted() throws Exception {
        // A well-formed md5 that the served bytes do not match.
        String otherMd5 = "0123456789abcdef0123456789abcdef";
        AdInfo2 ad = ad(otherMd5);
        AdCacheManager.getInstance().requestDownload(ad, false, false);
        final File file = new File(host.app.getExternalFilesDir("reapers"),
                DigestUtils.md5(otherMd5).substring(25) + ".apk");
        ReaperTestHost.idleUntil("failed", () -> {
            ReaperDownloadInfo info = ReaperConfigDB.getInstance(host.app)
                    .queryDownloadInfo(ad.getUuid());
            // The failure is recorded in the config DB under the ad's uuid.
            return info != null && info.download_state == ReaperDownloadInfo.STATE_DOWNLOAD_FAILED;
        }, 5000);
        assertFalse(host.server.hits("/files/app.apk").isEmpty());
        // The mismatching download is removed and never offered for install.
        assertFalse(file.exists());
        assertFalse(installerStarted());
    }
}
