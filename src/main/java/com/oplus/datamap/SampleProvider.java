/*
 * Serves a ContentProvider whose only working entry point is call(). call() gates each request on
 * context, memory, a feature switch and the calling uid, resolves which package the request is
 * for, counts the call, and then dispatches on the method string. The handlers check GPS
 * plausibility, check for hook tooling, return Ko security events, or build an attestation
 * certificate pair, each returning a Bundle keyed by sampleResult or generate_result. Per-package
 * counters and a cold-start counter persist through SharedPreferencesUtil, while attestation
 * support is cached in its own preferences file.
 */
package com.oplus.datamap;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.OplusLocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.secstatuschecks.SecurityChecks;
import com.oplus.wrapper.os.SystemProperties;

import app.config.TransferHelper;
import app.config.TransferManager;
import app.prefs2.SharedPreferencesUtil;
import app.sample.SampleManager;
import securityguard.SecurityEventLoader;
import util.CheckUtil;
import util.LogUtil;

import attestation.AttestationCertGenerator;
import attestation.AttestationParams;
import attestation.AttestationSupport;
import attestation.KeyDecoder;

import certificate.CertificateGenerationException;

import feature.FeatureFlags;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SampleProvider extends ContentProvider {

  private static final String TAG = "SampleProvider";
  private static final String SAMPLE_KEY = "sampleResult";

  /**
   * Values written under generate_result by buildAttestCertBundle; NOT_SUPPORT_ATTESTATION is
   * decided before any parameter is read.
   */
  private static final int SUCCESS = 0;
  private static final int ERROR = -1;
  private static final int NOT_SUPPORT_ATTESTATION = -2;
  private static final int FAIL = -3;

  /**
   * Values written under sampleResult by prepareGpsRisk, which also uses 1 for unmapped codes and
   * failures; METHOD_RISK_CHAIN always answers LOC_GRANT_FALSE.
   */
  private static final int LOC_GRANT_FALSE = 0;
  private static final int LOC_GRANT_TRUE = 2;
  private static final int LOC_GRANT_NAN = 3;

  private static final String ATTESTATION_NONCE_KEY = "nonce";
  private static final String ATTESTATION_APPLICATION_KEYALGORITHM_KEY = "applicationKeyAlgorithm";
  private static final String ATTESTATION_APPLICATION_PUBLICKEY_KEY = "applicationPublicKey";
  private static final String ATTESTATION_APPLICATION_KEYALIAS_KEY = "applicationKeyAlias";
  private static final String ATTESTATION_APPLICATION_CUSTOMIZE_DATA_DIGEST_KEY = "applicationCustomizeDataDgst";
  private static final String ATTESTATION_FOR_SESSION_KEY = "forSession";
  private static final String ATTESTATION_CERT_KEY = "attestationCert";
  private static final String ATTESTATION_SIGNING_CERT_KEY = "signingCert";

  /**
   * Method names accepted by call(); any other name logs a warning and returns null.
   */
  private static final String METHOD_RISK_CHAIN = "method_risk_chain";
  private static final String METHOD_SAMPLE_GPS = "method_sample_gps";
  private static final String METHOD_START_SAMPLE = "method_start_sample";
  private static final String METHOD_SAMPLE_KO = "method_sample_ko";
  private static final String METHOD_SAMPLE_HOOK = "method_sample_hook";
  private static final String METHOD_GENERATE_ATTEST_CERT = "generate_attest_cert";

  /**
   * Lets isAttestationAvailable add to failed_count at most once per provider instance, even
   * across threads, so repeated probes in one process count as a single failure.
   */
  private final AtomicBoolean failureUnrecorded = new AtomicBoolean(true);

  /**
   * Builds the reply for generate_attest_cert by running the region check, the cached support
   * check, the parameter check and then certificate generation, stopping at the first that fails.
   */
  private Bundle buildAttestCertBundle(
      final String packageName,
      final Bundle extras) {
    LogUtil.debug(TAG, "Generate attest cert...");
    final Bundle bundle = new Bundle();
    // Outside the domestic area, which is also the default when the property is unset, the bundle
    // is returned with no generate_result at all.
    String region = SystemProperties.get(
        "ro.oplus.image.system_ext.area", "domestic");
    if (!"domestic".equals(region)) {
      LogUtil.error(TAG, "not support region:" + region);
      return bundle;
    }

    if (!isAttestationAvailable()) {
      bundle.putInt("generate_result", NOT_SUPPORT_ATTESTATION);
      LogUtil.warn(TAG, "Device not support attestation!");
      return bundle;
    }
    if (extras == null) {
      bundle.putInt("generate_result", ERROR);
      return bundle;
    }

    final String nonce = extras.getString(ATTESTATION_NONCE_KEY);
    final String applicationKeyAlgorithm = extras.getString(ATTESTATION_APPLICATION_KEYALGORITHM_KEY);
    final String applicationPublicKeyStr = extras.getString(ATTESTATION_APPLICATION_PUBLICKEY_KEY);
    final String applicationKeyAlias = extras.getString(ATTESTATION_APPLICATION_KEYALIAS_KEY);
    final String applicationCustomizeDataDigest = extras.getString(ATTESTATION_APPLICATION_CUSTOMIZE_DATA_DIGEST_KEY);
    boolean isForSession = extras.getBoolean(ATTESTATION_FOR_SESSION_KEY, false);
    // The validity period depends on the calling package and on the forSession flag, which
    // defaults to false when absent.
    final int expiredDays = TransferHelper.getInstance().getExpiredDays(packageName, isForSession);

    // Any absent string gives ERROR; empty strings pass here and are rejected in
    // createAttestation, which leads to FAIL instead.
    if (nonce == null || applicationKeyAlgorithm == null ||
        applicationPublicKeyStr == null || applicationKeyAlias == null ||
        applicationCustomizeDataDigest == null) {
      bundle.putInt("generate_result", ERROR);
      LogUtil.warn(TAG, "Invalid parameters");
      return bundle;
    }

    // Gen X509
    AttestationCertGenerator certGen = createAttestation(
        expiredDays, nonce, applicationKeyAlias, applicationPublicKeyStr,
        applicationKeyAlgorithm, applicationCustomizeDataDigest);

    if (certGen == null) {
      bundle.putInt("generate_result", FAIL);
      LogUtil.warn(TAG, "Failed to generate attestation certificate");
      return bundle;
    }
    X509Certificate attestationCert = certGen.getAttestationCert();
    X509Certificate signingCert = certGen.getSigningCert();

    bundle.putInt("generate_result", SUCCESS);
    bundle.putSerializable(ATTESTATION_CERT_KEY, attestationCert);
    bundle.putSerializable(ATTESTATION_SIGNING_CERT_KEY, signingCert);
    return bundle;
  }

  /**
   * Returns a generator that has already produced its certificates, or null when an input is
   * empty, the key algorithm cannot be decoded or generation throws; buildAttestCertBundle maps
   * null to FAIL.
   */
  private AttestationCertGenerator createAttestation(
      final int expiredDays,
      final String nonce,
      final String applicationKeyAlias,
      final String applicationPublicKeyStr,
      final String applicationKeyAlgorithm,
      final String applicationCustomizeDataDigest) {
    if (nonce.isEmpty() || applicationKeyAlias.isEmpty()
        || applicationCustomizeDataDigest.isEmpty()
        || applicationPublicKeyStr.isEmpty() || applicationKeyAlgorithm.isEmpty()) {
      LogUtil.warn(TAG, "nonce/applicationKeyAlias/applicationCustomizeDataDgst/applicationPublicKeyStr/applicationKeyAlgorithm is empty");
      return null;
    }

    AttestationParams.Builder attestParamsBuilder = new AttestationParams.Builder();
    attestParamsBuilder.setValidityDays(expiredDays);
    attestParamsBuilder.setNonce(nonce);
    try {
      // Any exception from decoding the algorithm string ends the request with null instead of
      // propagating out of call().
      attestParamsBuilder.setKeyFactory(KeyDecoder.decode(applicationKeyAlgorithm));
    } catch (Exception exception) {
      LogUtil.warn(TAG, "setApplicationKeyAlgorithm & restore public key failed. Error message: " + exception.getMessage());
      return null;
    }

    attestParamsBuilder.setApplicationPublicKeyStr(applicationPublicKeyStr);
    attestParamsBuilder.setKeyAlias(applicationKeyAlias);
    attestParamsBuilder.setCustomizeDataDigest(applicationCustomizeDataDigest);
    attestParamsBuilder.setFlags(0);

    AttestationParams attestationParams = attestParamsBuilder.build();
    AttestationCertGenerator certGenerator = new AttestationCertGenerator();
    try {
      certGenerator.generate(attestationParams);
    } catch (CertificateGenerationException e) {
      LogUtil.warn(TAG, "generateX509 failed. Error message: " + e.getMessage());
      return null;
    }

    return certGenerator;
  }

  /**
   * True only when pkg is among the packages the PackageManager lists for uid; a null pkg or a uid
   * with no packages gives false, and for a shared uid any of its package names matches.
   */
  private boolean belongsToUid(Context context, String pkg, int uid) {
    if (pkg == null) {
      return false;
    }
    String[] packages = context.getPackageManager().getPackagesForUid(uid);
    if (packages == null) {
      return false;
    }
    for (String p : packages) {
      if (pkg.equals(p)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Either fine or coarse location granted to pkg is enough.
   */
  private boolean hasLocationPermission(String pkg) {
    PackageManager pm = getContext().getPackageManager();
    return (pm.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, pkg) == PackageManager.PERMISSION_GRANTED
        || pm.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, pkg) == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Caches AttestationSupport.isSupported in the attestation_info preferences: a cached true is
   * trusted forever, a cached false only after three recorded failures. Example: with a cached
   * false and failed_count 2, the support check runs again; if it fails and this instance has not
   * yet recorded a failure, failed_count becomes 3 and later calls return false without checking
   * again.
   */
  private boolean isAttestationAvailable() {
    boolean result = false;
    try {
      SharedPreferences sharedPreferences = getContext().getSharedPreferences("attestation_info",  Context.MODE_PRIVATE);
      LogUtil.debug(TAG, "isAttestationAvailable sp_all: " + sharedPreferences.getAll());
      boolean isSupport = sharedPreferences.getBoolean("isSupportAttestation", false);
      int failedCount = sharedPreferences.getInt("failed_count", 0);
      LogUtil.debug(TAG, "isAttestationAvailable isSupport:" + isSupport + " failedCount:" + failedCount);
      if (sharedPreferences.contains("isSupportAttestation") && (isSupport || failedCount >= 3)) {
        return isSupport;
      }
      boolean isSupported = AttestationSupport.isSupported();
      SharedPreferences.Editor editor = sharedPreferences.edit().putBoolean("isSupportAttestation", isSupported);
      if (isSupported) {
        editor.putInt("failed_count", 0);
      } else {
        if (failureUnrecorded.compareAndSet(true, false)) {
          editor.putInt("failed_count", failedCount + 1);
        }
      }

      editor.apply();
      result = isSupported;
      LogUtil.debug(TAG, "isAttestationAvailable result:" + result);
    } catch (Exception | NoClassDefFoundError e) {
      LogUtil.error(TAG, "isAttestationAvailable error " + e.getMessage());
    }

    return result;
  }

  /**
   * Asks the location manager to verify the caller-supplied Location against the configured speed
   * and maps its return code to a sampleResult.
   */
  private Bundle prepareGpsRisk(Bundle extras, String pkg) {
    Bundle result = new Bundle();
    // 没有位置权限就不采集
    if (!hasLocationPermission(pkg)) {
      LogUtil.debug(TAG, "prepareGpsRisk not granted: " + pkg);
      result.putInt(SAMPLE_KEY, LOC_GRANT_NAN);
      return result;
    }

    int sampleResult = LOC_GRANT_NAN;
    try {
      Location location = extras.getParcelable("location", Location.class);
      OplusLocationManager manager = new OplusLocationManager();
      int speed = TransferHelper.getInstance().getSpeed();
      LogUtil.debug(TAG, "gps speed:" + speed);
      int retCode = manager.gnssLocationVerify(location, speed);
      LogUtil.debug(TAG, "prepareGpsRisk retCode:" + retCode);
      // Mapping: -200 gives 3, -2 gives 2, 0 gives 0, and any other code gives 1.
      if (retCode == -200) {
        sampleResult = LOC_GRANT_NAN;
      } else if (retCode == -2) {
        sampleResult = LOC_GRANT_TRUE;
      } else if (retCode == 0) {
        sampleResult = LOC_GRANT_FALSE;
      } else {
        sampleResult = 1;
      }
    } catch (NoSuchMethodError | Exception | NoClassDefFoundError e) {
      LogUtil.error(TAG, "prepareGpsRisk " + e.getMessage());
      sampleResult = 1;
    }

    // Every result except LOC_GRANT_FALSE, including 1 and 3, adds one to the gps risk counter;
    // for example retCode -2 yields 2 and raises the count.
    if (sampleResult != LOC_GRANT_FALSE) {
      int gpsCount = SharedPreferencesUtil.getRiskInfo(getContext(), "gps");
      SharedPreferencesUtil.putRiskInfo(getContext(), "gps", gpsCount + 1);
    }

    LogUtil.debug(TAG, "prepareGpsRisk:" + sampleResult);
    result.putInt(SAMPLE_KEY, sampleResult);
    return result;
  }

  /**
   * Asks SecurityChecks about this one package and reads the verdict from the JSON object keyed by
   * that package name.
   */
  private Bundle prepareHookAppRisk(String pkg) {
    Bundle result = new Bundle();
    try {
      String resultStr = SecurityChecks.detectHookerPackages(
          Collections.singletonList(pkg));
      JSONObject jsonObject = new JSONObject(resultStr);
      String response = jsonObject.getString(pkg);
      LogUtil.debug(TAG, "prepareHookAppRisk:" + response);
      // Only the exact string frida counts as a hook; any other verdict is false and leaves the
      // hook counter unchanged.
      boolean sampleResult = response.equals("frida");
      result.putBoolean(SAMPLE_KEY, sampleResult);
      if (sampleResult) {
        int hookCount = SharedPreferencesUtil.getRiskInfo(getContext(), "hook");
        SharedPreferencesUtil.putRiskInfo(getContext(), "hook", hookCount + 1);
      }
    } catch (NoSuchMethodError | NoClassDefFoundError | Exception e) {
      LogUtil.error(TAG, "hook app error " + e.getMessage());
      result.putBoolean(SAMPLE_KEY, false);
    }
    return result;
  }

  /**
   * Returns the list from SecurityEventLoader, or an empty list when loading fails in any way.
   */
  private Bundle prepareKoRisk() {
    Bundle result = new Bundle();
    try {
      ArrayList<String> sampleResult = SecurityEventLoader.getInstance().getKoSecurityEvents();
      result.putStringArrayList(SAMPLE_KEY, sampleResult);
    } catch (NoSuchMethodError | NoClassDefFoundError | Exception e) {
      LogUtil.error(TAG, "prepareKoRisk error " + e.getMessage());
      ArrayList<String> sampleResult = new ArrayList<>();
      result.putStringArrayList(SAMPLE_KEY, sampleResult);
    }

    return result;
  }

  /**
   * Writes a fixed banner to the info log; call() runs it on every request that passes the
   * argument check.
   */
  private void logSdkInfo() {
    LogUtil.info(TAG,
        "*******************************************************************");
    LogUtil.info(TAG, "**********  Acme PrivacyBox Sample SDK version:16.1.3");
    LogUtil.info(TAG, "**********  Sample SDK Build Type:release");
    LogUtil.info(TAG, "**********  Sample SDK Build Time:2026-02-05 12:35:41");
    LogUtil.info(TAG, "**********  Copyright (C), 2008-2025, Example Devices Inc.");
    LogUtil.info(TAG,
        "*******************************************************************");
  }

  /**
   * Counts calls per package and method in the risk store and tracks cold starts; for example
   * com.a calling generate_attest_cert with forSession true increments the key
   * com.a#generate_attest_cert#forSession.
   */
  private void recordCall(String pkg, String method, Bundle extras) {
    String key = pkg + "#" + method;
    if (METHOD_GENERATE_ATTEST_CERT.equals(method) && (extras != null)) {
      boolean forSession = extras.getBoolean(ATTESTATION_FOR_SESSION_KEY, false);
      if (forSession) {
        key += "#forSession";
      }
    }
    int callCount = SharedPreferencesUtil.getRiskInfo(getContext(), key);
    SharedPreferencesUtil.putRiskInfo(getContext(), key, callCount + 1);

    // The stored pid marks the last process seen; when the current pid differs, as after a process
    // restart, cold goes up by one and the new pid is saved, so cold counts processes that
    // received at least one call.
    int savedPid = SharedPreferencesUtil.getRiskInfo(getContext(), "cold_pid");
    int pid = android.os.Process.myPid();
    if (pid != savedPid) {
      int oldCold = SharedPreferencesUtil.getRiskInfo(getContext(), "cold");
      LogUtil.debug(TAG,
          "update cold: pid:" + pid + ",saved_pid:" + savedPid
              + ",saved count:" + oldCold);
      SharedPreferencesUtil.putRiskInfo(getContext(), "cold", oldCold + 1);
      SharedPreferencesUtil.putRiskInfo(getContext(), "cold_pid", pid);
    }
  }

  /**
   * The table operations are inert: nothing is stored, and only call() does work.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(
      Uri uri,
      ContentValues values,
      String selection,
      String[] selectionArgs) {
    return 0;
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  /**
   * Nothing is initialised here; call() fetches the context and singletons on each request.
   */
  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Steps run in a fixed order: context and memory checks, feature gate, caller resolution,
   * argument check, counting, availability check, then dispatch; every early exit returns null.
   */
  @Override
  public Bundle call(
      String method,
      String arg,
      Bundle extras) {
    LogUtil.debug(TAG, "caller is " + getCallingPackage()
        + ", method: " + method + ", extras: " + extras + ", arg: " + arg);

    final Context context = getContext();
    if (context == null) {
      LogUtil.error(TAG, "getContext() null.");
      return null;
    }

    if (CheckUtil.isLowMemory(context)) {
      LogUtil.verbose(TAG, "checkLowMemory failed");
      return null;
    }

    try {
      // The gate applies only to devices whose first API level is below 36, and it rejects only
      // when the feature flag is off and the property is 0.
      if (SystemProperties.getInt("ro.product.first_api_level", 0) < 36) {
        boolean supports =
            FeatureFlags.isFeatureEnabled(context.getContentResolver(),
                "com.oplus.securityguard.sample.feature_enable");
        int propertyVal = SystemProperties.getInt("ro.vendor.oplus.security.risk.enable", 0);
        LogUtil.debug(TAG, "sdk feature:" + supports +",property:" + propertyVal);
        if (propertyVal == 0 && !supports) {
          LogUtil.error(TAG, "sdk isFeatureSupport failed");
          return null;
        }
      }
    } catch (NoSuchMethodError | NoClassDefFoundError | Exception e) {
      LogUtil.errorWithThrowable(TAG, e);
    }

    int uid = Binder.getCallingUid();
    // root skips the caller check; the system uid only triggers a config fetch
    if (uid != 0) {
      if (uid == android.os.Process.SYSTEM_UID) {
        TransferHelper.getInstance().fetchRusConfig(context, true);
        return null;
      }
      CheckUtil.checkCallerGranted(context);
      // When arg is not a package of the calling uid it is replaced by the calling package, so
      // counters and results are recorded against the real caller; uid 0 keeps arg as passed.
      if (!belongsToUid(context, arg, uid)) {
        arg = getCallingPackage();
      }
    }

    // Reached when uid 0 passes no argument or the calling package is null.
    if (TextUtils.isEmpty(arg)) {
      LogUtil.error(TAG, "call with wrong args");
      return null;
    }

    logSdkInfo();
    TransferHelper.getInstance().refreshDaily(context);

    // Counting happens before the availability check, so calls are recorded even when the request
    // is then refused.
    recordCall(arg, method, extras);

    // When unavailable, a rules update is triggered and the reply is null; the next call checks
    // again.
    if (!TransferHelper.getInstance().isAvailable()) {
      LogUtil.error(TAG, "sample sdk unavailable");
      TransferManager.getInstance(context).updateRules();
      return null;
    }

    Bundle result = null;
    switch (method) {
      case METHOD_START_SAMPLE: {
        // Serialises start requests on this provider instance; the reply for this method stays
        // null.
        synchronized (this) {
          try {
            SampleManager.getInstance(context).startForCaller(arg);
          } catch (Exception e) {
            LogUtil.error(TAG, "method start sample error: " + e.getMessage());
          }
        }
      }
      break;
      case METHOD_SAMPLE_GPS: {
        result = prepareGpsRisk(extras, arg);
      }
      break;
      case METHOD_SAMPLE_HOOK: {
        result = prepareHookAppRisk(arg);
      }
      break;
      case METHOD_SAMPLE_KO: {
        result = prepareKoRisk();
      }
      break;
      case METHOD_GENERATE_ATTEST_CERT: {
        result = buildAttestCertBundle(arg, extras);
      }
      break;
      case METHOD_RISK_CHAIN: {
        result = new Bundle();
        result.putInt(SAMPLE_KEY, LOC_GRANT_FALSE);
      }
      break;
      default: {
        LogUtil.warn(TAG, "wrong method");
      }
    }

    return result;
  }
}
